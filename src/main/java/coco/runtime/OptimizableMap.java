/*
 * Declares the operations a map offers to the CoCo runtime: three methods taking a key or an int
 * hashModular, plus a $CoCo-suffixed counterpart of each java.util.Map operation under the same
 * parameters and raw types.
 */
package coco.runtime;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface OptimizableMap extends OptimizableCollection {
    public void removeAbstract(Object key);
    /**
     * The hashModular argument is an int passed alongside the key; nothing here constrains its
     * range.
     */
    public void putAbstract(Object key, int hashModular);
    public void abstractAll(int hashModular);
    
    public void clear$CoCo();
    public boolean containsKey$CoCo(Object key);
    public boolean containsValue$CoCo(Object value);
    public Set entrySet$CoCo();
    public boolean equals$CoCo(Object o);
    public Object get$CoCo(Object key);
    public Object put$CoCo(Object key, Object value);
    public int hashCode$CoCo();
    public boolean isEmpty$CoCo();
    public Set keySet$CoCo();
    public void putAll$CoCo(Map t);
    public Object remove$CoCo(Object key);
    public int size$CoCo();
    public Collection values$CoCo();
}
