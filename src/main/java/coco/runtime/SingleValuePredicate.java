/*
 * Represents a single int element of a container domain, with the same operations as a range.
 * Queries treat it as a range whose first and last element are both the value. Moves change the
 * value in place, while merge and expand build a new RegularPredicate and leave this object as it
 * was. Shrinking is refused because nothing would remain.
 */
package coco.runtime;

import org.vmmagic.pragma.Inline;

public final class SingleValuePredicate implements Predicate {
    /**
     * Package-private so PredicateIterator can read it directly.
     */
    int value;
    private int conDomain;
    
    public SingleValuePredicate(int value, int domain) {
        this.value = value;
        this.conDomain = domain;
    }
    
    @Inline
    public int getValue() {
        return value;
    }
    
    @Inline
    public boolean equals(Object p) {
        if (!(p instanceof SingleValuePredicate))
            return false;
        // Equality looks only at the value, not at the domain.
        if (this.value == ((SingleValuePredicate) p).value)
            return true;
        return false;
    }
        
    @Inline
    public int getContainerDomain() {
        return this.conDomain;
    }
        
    @Inline
    public int getNumElementsRepresented() {
        return 1;
    }
    
    @Inline
    public int getFirstElementRepresented() {
        return this.value;
    }
    
    @Inline
    public int getLastElementRepresented() {
        return this.value;
    }
    
    @Inline
    public boolean isDisjointWith(Predicate p) {
        // Against another single value, only an equal value overlaps. Against a range, a value
        // inside the bounds overlaps: 4 against [3, 7] is not disjoint, and 8 is.
        if (p instanceof SingleValuePredicate) {
            if (((SingleValuePredicate) p).value == this.value) 
                return false;
            return true;
        } else if (p instanceof RegularPredicate) {
            RegularPredicate rp = (RegularPredicate) p;
            if (this.value <= rp.getLastElementRepresented()
                    && this.value >= rp.getFirstElementRepresented()) {
                return false;        
            } else
                return true;
        } else 
            return false;
    }
    
    @Inline
    public Predicate merge(Predicate  p) {
        assert(p.getContainerDomain() == this.getContainerDomain());
        RegularPredicate newP; 
        if (p instanceof SingleValuePredicate){
            int v = ((SingleValuePredicate) p).value;
            // Two single values merge only when they differ by exactly one, and the smaller
            // becomes the lower bound: 6 merged with 5 gives [5, 6], while 5 and 7 throw.
            int diff = v - this.value;
            if (diff == 1 || diff == -1) {
                if (v < this.value) {
                    newP = new RegularPredicate(v, 
                            this.value, p.getContainerDomain());
                } else {
                    newP = new RegularPredicate(this.value, 
                            v, p.getContainerDomain());
                }
            } else {
                throw new RuntimeException("Attemping to merge abstract nodes representing non-contiguous ranges!");
            }           

            return newP;
        } else if (p instanceof RegularPredicate) {
            RegularPredicate rp = (RegularPredicate) p;
            // The value must sit just below or just above the range: 2 with [3, 7] gives [2, 7],
            // and 8 with [3, 7] gives [3, 8].
            if (this.value + 1 == rp.getFirstElementRepresented()) {               
                return new RegularPredicate(this.value, 
                        rp.getLastElementRepresented(), p.getContainerDomain());
            } else if (this.value - 1 == rp.getLastElementRepresented()) {               
                return new RegularPredicate(rp.getFirstElementRepresented(), 
                        this.value, p.getContainerDomain());
            } else {
                throw new RuntimeException("Attemping to merge abstract nodes representing non-contiguous ranges!");
            }
        }
        return null;
    }
    
    @Inline
    public Predicate expand(int num) {
        // The value becomes the lower bound of the new range: 4 expanded by 2 gives [4, 6], which
        // covers 3 elements.
        return new RegularPredicate(value, (value + num), conDomain);
    }
    
    @Inline
    public Predicate shrink(int num) {
        // Both shrink forms throw, since removing anything from one element leaves nothing to
        // represent.
        throw new RuntimeException("SingleValuePredicate cannot be shrinked");
    }
    
    public Predicate shrink(int up, int down) {
        throw new RuntimeException("SingleValuePredicate cannot be shrinked");
    }
    
    @Inline
    public PredicateIterator iterator() {
        return new PredicateIterator(this);
    }
    
    @Inline
    public Predicate moveRight(int num) {
        // Moving changes this object, so anything that shares it sees the new value.
        this.value += num;
        return this;
    }
    
    @Inline
    public Predicate moveLeft(int num) {
        this.value -= num;
        return this;
    }
    
    @Inline
    public Object clone() {
        return new SingleValuePredicate(value, conDomain);
    }
    
    @Override
    public String toString() {
        return new StringBuilder("[").append(this.value).append("]").toString(); 
    }
}
