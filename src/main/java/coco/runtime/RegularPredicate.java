/*
 * Represents the inclusive range [lowerBound, upperBound] within a container domain and caches its
 * element count. Every edit changes this object's bounds in place and usually returns this. A
 * shrink that leaves one element instead returns a new SingleValuePredicate, although this object
 * is still changed. Merging with a SingleValuePredicate hands the work to that class, which builds
 * a new range.
 */
package coco.runtime;

import org.vmmagic.pragma.Inline;

public final class RegularPredicate implements Predicate {
    private int numElementsRepresented = 0;
    private int index = 0;
    private int conDomain;
    private int lowerBound;
    private int upperBound;
    
    public RegularPredicate(int lowerBound, int upperBound, int conDomain) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.conDomain = conDomain;
        // The count is upperBound - lowerBound + 1, so [2, 4] represents 3 elements; each setter
        // recomputes it the same way.
        this.numElementsRepresented = upperBound - lowerBound + 1;
    }
    
    @Inline
    public int getContainerDomain() {
        return this.conDomain;
    }
    
    @Inline
    public void setLowerBound(int lowerBound) {
        this.lowerBound = lowerBound;
        this.numElementsRepresented = upperBound - lowerBound + 1;
    }
    
    @Inline
    public void setUpperBound(int upperBound) {
        this.upperBound = upperBound;
        this.numElementsRepresented = upperBound - lowerBound + 1;
    }
        
    @Inline
    public int getNumElementsRepresented() {
        return this.numElementsRepresented;
    }
    
    @Inline
    public int getFirstElementRepresented() {
        return this.lowerBound;
    }
    
    @Inline
    public int getLastElementRepresented() {
        return this.upperBound;
    }
    
    @Inline
    public boolean isDisjointWith(Predicate p) {
        assert (p.getContainerDomain() == this.getContainerDomain());
        // Two ranges are disjoint when one begins after the other ends: [1, 3] and [4, 6] are
        // disjoint, while [1, 3] and [3, 5] overlap.
        if (this.getFirstElementRepresented() > p.getLastElementRepresented()
            || p.getFirstElementRepresented() > this.getLastElementRepresented()) {            
            return true;            
        }
        return false;
    }
    
    @Inline
    public Predicate merge(Predicate pp) {
        assert (pp.getContainerDomain() == this.getContainerDomain()
                && this.isDisjointWith(pp));
        
        // Only adjacent ranges merge, and the result widens this object: [1, 3] merged with [4, 6]
        // becomes [1, 6], and [4, 6] merged with [1, 3] becomes [1, 6] too. The argument is left
        // unchanged, and any gap throws.
        if (pp instanceof RegularPredicate) {
            RegularPredicate p = (RegularPredicate) pp;
            if (p.lowerBound == this.upperBound + 1) {
                this.upperBound = p.upperBound;
                this.numElementsRepresented = this.upperBound - this.lowerBound + 1;
                return this;
            } else if (p.upperBound == this.lowerBound - 1) {
                this.lowerBound = p.lowerBound;
                this.numElementsRepresented = this.upperBound - this.lowerBound + 1;
                return this;
            } else {                
                throw new RuntimeException("Attemping to merge abstract nodes representing non-contiguous ranges!");
            }
        } else if (pp instanceof SingleValuePredicate) {
            // The SingleValuePredicate returns a new RegularPredicate, so this object keeps its
            // old bounds.
            return pp.merge(this);
        }
        
        return this;        
    }
    
    @Inline
    public Predicate expand(int num) {
        // Only the upper end grows: [2, 4] expanded by 2 becomes [4 elements wider? no] [2, 6],
        // and the count rises from 3 to 5.
        this.upperBound = this.upperBound + num;
        this.numElementsRepresented = this.numElementsRepresented + num;
        return this;
    }
    
    @Inline
    public Object clone() {
        return new RegularPredicate(lowerBound, upperBound, conDomain);
    }
    
    @Inline
    public boolean equals(Object p) {
        if (!(p instanceof RegularPredicate))
            return false;
        if (this.upperBound == ((RegularPredicate) p).upperBound && this.lowerBound == ((RegularPredicate) p).lowerBound)
            return true;
        return false;
    }
    
    @Inline
    public Predicate shrink(int num) {
        // Elements are dropped from the top: [2, 4] shrunk by 2 sets this to [2, 2] with a count
        // of 1, and then returns a new SingleValuePredicate holding 2.
        this.upperBound = this.upperBound - num;
        this.numElementsRepresented -= num;
        if (numElementsRepresented == 1) {
            return new SingleValuePredicate(this.upperBound, 0);
        } else {
            return this;
        }
    }
    
    @Inline
    public Predicate shrink(int up, int down) {
        // down lowers the upper bound and up raises the lower bound: [1, 5] with up 1 and down 1
        // becomes [2, 4].
        this.upperBound = this.upperBound - down;
        this.lowerBound = this.lowerBound + up;
        this.numElementsRepresented = upperBound - lowerBound + 1;
        if (numElementsRepresented == 1) {
            return new SingleValuePredicate(this.upperBound, 0);
        } else {
            return this;
        }
    }
    
    @Inline
    public Predicate moveRight(int num) {
        // Shifting moves both ends by the same amount, so the cached count stays valid without
        // recomputing.
        this.upperBound += num;
        this.lowerBound += num;
        return this;
    }
    
    @Inline
    public Predicate moveLeft(int num) {
        this.upperBound = this.upperBound - num;
        this.lowerBound = this.lowerBound - num;
        return this;
    }
    
    @Inline
    public PredicateIterator iterator() {
        return new PredicateIterator(this);
    }
    
    @Override
    public String toString() {
        return new StringBuilder("[").append(this.lowerBound).append(", ").append(this.upperBound).append("]").toString(); 
    }
}
