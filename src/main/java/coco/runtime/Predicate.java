/*
 * Describes a contiguous run of int elements within a container domain, with tests and edits on
 * that run. Edits may change the object in place or return a different object, so callers must
 * keep the returned predicate.
 */
package coco.runtime;

public interface Predicate extends Cloneable {
    public abstract int getContainerDomain();
    public abstract int getNumElementsRepresented();
    public abstract int getFirstElementRepresented();
    public abstract int getLastElementRepresented();
    public abstract boolean isDisjointWith(Predicate p);
    public abstract Predicate merge(Predicate p);
    public abstract Predicate expand(int num);
    public abstract Predicate shrink(int num);
    public abstract Predicate shrink(int up, int down);
    public abstract Predicate moveRight(int num);
    public abstract Predicate moveLeft(int num);
    public abstract PredicateIterator iterator();
    public abstract Object clone();
}
