/*
 * Declares the operations a set offers to the CoCo runtime: three methods taking a key or an int
 * hashModular, plus a $CoCo-suffixed counterpart of each java.util.Set operation. SetCombo
 * forwards its own equals, hashCode and size to the $CoCo forms on the active set.
 */
package coco.runtime;

import java.util.Collection;
import java.util.Iterator;

public interface OptimizableSet extends OptimizableCollection {
    public void removeAbstract(Object key);
    public void addAbstract(Object key, int hashModular);
    public void abstractAll(int hashModular);
    
    public boolean add$CoCo(Object o);
    public boolean addAll$CoCo(Collection c);
    public void clear$CoCo();
    public boolean contains$CoCo(Object o);
    public boolean containsAll$CoCo(Collection c);
    public boolean equals$CoCo(Object o);
    public int hashCode$CoCo();
    public boolean isEmpty$CoCo();
    public Iterator iterator$CoCo();
    public boolean remove$CoCo(Object o);
    public boolean removeAll$CoCo(Collection<?> c);
    public boolean retainAll$CoCo(Collection<?> c);
    public int size$CoCo();
    public Object[] toArray$CoCo();
    public <T> T[] toArray$CoCo(T[] a);
}
