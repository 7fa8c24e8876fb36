/*
 * Walks the ints a predicate covers in ascending order: a SingleValuePredicate yields its value
 * once, a RegularPredicate yields every value from its first to its last element. The pos field
 * counts values already returned.
 */
package coco.runtime;

public class PredicateIterator {
    private int pos = 0;
    private int range = 0;
    Predicate p;
    
    /**
     * Package-private, so predicates create it through their iterator() method.
     */
    PredicateIterator(Predicate p) {
        this.p = p;
    }
    
    public boolean hasNext() {
        if (p instanceof SingleValuePredicate && pos > 0) {
            return false;
        } else if (p instanceof RegularPredicate) {
            RegularPredicate rp = (RegularPredicate) p;
            // The bounds are read on every call, so a predicate moved or shrunk mid-walk changes
            // what remains; for [3, 5], hasNext turns false once pos reaches 3.
            if (pos == rp.getLastElementRepresented() - rp.getFirstElementRepresented() + 1) {
                return false;
            }
        }
        return true;
    }
    
    public int next() {
        if (p instanceof SingleValuePredicate) {
            if (pos == 0) {
                pos++;
                return ((SingleValuePredicate) p).value;
            } else {
                throw new RuntimeException("Iterator array out of bound!");
            }
        } else if (p instanceof RegularPredicate) {
            RegularPredicate rp = (RegularPredicate) p;
            int lb = rp.getFirstElementRepresented();
            int rb = rp.getLastElementRepresented();
            if (pos < rb - lb + 1) {
               // For [3, 5], successive calls return 3, 4 and 5, each time as the lower bound plus
               // pos.
               int result = lb + pos;
               pos++;
               return result;
            } else {
                throw new RuntimeException("Iterator array out of bound!");
            }            
        } else {
            return 0;
        }
    }
    
}
