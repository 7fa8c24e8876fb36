/*
 * Declares what ListCombo needs from each list container: a $CoCo counterpart of each
 * java.util.List method it forwards. It also declares methods that add, remove, abstract or update
 * regions by index and container type ID, with bodies left to implementing classes.
 * OptimizableCollection adds combo removal, activation and concretization.
 */
package coco.runtime;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public interface OptimizableList extends OptimizableCollection {
  public void removeAbstract(int index);

  public Object removeConcrete(int cIndex, int toComboID);  
  
  public boolean needToShrink();
  
  public void shrink();
  
  public void removeAbstractRange(int firstElement, int lastElementInclusive);
  
  public void addAbstract(int index);
  
  public void addAbstract(int index, int conType);
  
  public void abstractAll(int index, int conType);
  
  public void addAbstract(int index, int conType, int lastElementInclusive);
  
  public void updateContainerIDforAbstractNode(Predicate predicate, int newConType);
  
  /**
   * ListCombo calls each $CoCo method on its active container after any profiling step, passing
   * the caller's arguments unchanged.
   */
  public void add$CoCo(int cindex, Object element);
  
  public boolean add$CoCo(Object element);
  
  public boolean addAll$CoCo(int index, Collection c);
  
  public boolean addAll$CoCo(Collection c);
  
  public void clear$CoCo();

  public boolean contains$CoCo(Object o);
  
  public boolean containsAll$CoCo(Collection c); 
  
  public Object get$CoCo(int index);

  public int indexOf$CoCo(Object elem);
  
  public boolean isEmpty$CoCo();
  
  public Iterator iterator$CoCo();
  
  public int lastIndexOf$CoCo(Object elem);

  public ListIterator listIterator$CoCo();

  public ListIterator listIterator$CoCo(int index);
  
  public Object remove$CoCo(int index);
  
  public boolean remove$CoCo(Object o);
  
  public boolean removeAll$CoCo(Collection c);
  
  public boolean retainAll$CoCo(Collection c);
  
  public Object set$CoCo(int index, Object element);
  
  public int size$CoCo();
  
  public List subList$CoCo(int fromIndex, int toIndex);
  
  public Object[] toArray$CoCo();
  
  public Object[] toArray$CoCo(Object a[]);
}
