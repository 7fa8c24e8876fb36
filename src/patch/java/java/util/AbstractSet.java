/*
 * Set equality, hashing and bulk removal built on size, iterator, contains and remove. equals
 * needs the same size and containment of every element, and the hash is the sum of element hashes.
 */
package java.util;

public abstract class AbstractSet<E> extends AbstractCollection<E> implements Set<E> {
    protected AbstractSet() {}   
    
    public boolean equals(Object o) {
	if (o == this) {
		return true;
	} else if (!(o instanceof Set) || ((Set)o).size() != size()) {
            return false;
	} else {
	    return containsAll((Collection)o);
	}
    }

    public int hashCode() {
	Iterator<E> itr = iterator();
	int hash = 0;
	for (int pos = size(); --pos >= 0;) {
	    hash += Objects.hashCode(itr.next());
	}
	return hash;
    }

    public boolean removeAll(Collection<?> c) {
	boolean modified = false;
	int oldsize = size();
	int count = c.size();
	// Walks whichever side is smaller: it iterates this set and removes the elements found in c,
	// or else iterates c and calls remove for each. The result is true when the size changed.
	if (oldsize < count) {
	    count = oldsize;
	    for (Iterator<E> i = iterator(); count > 0; count--) {
		if (c.contains(i.next())) {
		    i.remove();
                }
	    }
	} else {
	    for (Iterator<?> i = c.iterator(); count > 0; count--) {
		remove(i.next());
            }
	}
	if (oldsize != size()) {
            modified = true;
        }
	return modified;
    }    
}
