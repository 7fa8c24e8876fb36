/*
 * Keeps a list of at most one element that takes part in a ListCombo, where several list
 * representations share one logical content. The element field holds either the real value or an
 * AbstractNode placeholder saying which other container holds that value. Every read first calls
 * concretizeCollection, which pulls the real value in through the combo and then makes each
 * inactive list abstract again. getConcreteNodes does the reverse: it hands the value out and
 * parks the cached placeholder here. Adds switch the combo to an array-list representation and
 * repeat the add through it, because one slot cannot grow.
 */
package coco.util;

import coco.runtime.AbstractNode;
import coco.runtime.DomainConstant;
import coco.runtime.ListCombo;
import coco.runtime.OptimizableCollection;
import coco.runtime.OptimizableList;
import coco.runtime.Predicate;
import coco.runtime.SingleValuePredicate;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

import org.vmmagic.pragma.Inline;

/**
 * Only index 0 can hold data, so RandomAccess holds trivially, and AbstractList supplies equals
 * and the iterators on top of get and size.
 */
public final class SingletonList<T> extends AbstractList<T> implements
		Serializable, RandomAccess, OptimizableList {
	private static final long serialVersionUID = 3093736618740652951L;
	/**
	 * Logical length, kept apart from element because an abstract placeholder still counts as one
	 * element; it is 1 after construction and drops to 0 on removal or clear.
	 */
	private int size;
	/**
	 * Placeholder built once and reused each time the value moves to another container, so
	 * repeated switches allocate no new nodes.
	 */
	private AbstractNode aNode;
	/**
	 * Coordinator shared by all representations of the same logical list; it is null after the
	 * package-private constructor or after removeCombo.
	 */
	private ListCombo combo = null;
	private Object element;

	/**
	 * Leaves combo null, so clear stays local to this list.
	 */
	SingletonList(T o) {
		element = o;
		size = 1;
	}

	public SingletonList(T o, ListCombo c) {
		super();
		element = o;
		size = 1;
		// A null combo is refused with a RuntimeException.
		if (c == null)
			throw new RuntimeException("SingletonList cannot be ");
		combo = c;
	}

	@Override
	public int size() {
		return size;
	}

    @Override
    public int size$CoCo() {
        return size;
    }
    
	@Override
	public T get(int index) {
		return get$CoCo(index);
	}

	/**
	 * Concretizes first, so a placeholder is never returned; index 0 yields the value and any
	 * other index throws.
	 */
	@Override
	public T get$CoCo(int index) {
		if (element instanceof AbstractNode) {
			concretizeCollection();
		}
		if (index == 0) {
			return (T) element;
		}
		throw new IndexOutOfBoundsException();
	}

	@Override
	public boolean contains(Object o) {
		return contains$CoCo(o);
	}
	public boolean contains$CoCo(Object o) {
		if (element instanceof AbstractNode) {
			concretizeCollection();
		}
		return java.util.Objects.equals(o, element);
	}

	@Override
	public boolean containsAll(Collection c) {
		return containsAll$CoCo(c);
	}
	public boolean containsAll$CoCo(Collection c) {
		if (element instanceof AbstractNode) {
			concretizeCollection();
		}
		// Counts down c.size() and stops at the first element not equal to ours. An empty c
		// returns true at once (pos goes from 0 to -1). For c = [x, x] with element x, pos runs 2,
		// 1, 0, -1 and the result is true.
		Iterator<?> i = c.iterator();
		int pos = c.size();
		do {
			if (--pos < 0)
				return true;
		} while (java.util.Objects.equals(i.next(), element));
		return false;
	}

	@Override
	public int hashCode() {
		if (element instanceof AbstractNode) {
			concretizeCollection();
		}
		// Matches the List.hashCode formula 31*1 + hash(e) for one element, so it agrees with
		// other lists; a null element gives 31.
		return 31 + java.util.Objects.hashCode(element);
	}

	@Override
	public int indexOf(Object o) {
		return indexOf$CoCo(o);
	}
	public int indexOf$CoCo(Object o) {
		if (element instanceof AbstractNode) {
			concretizeCollection();
		}
		return java.util.Objects.equals(o, element) ? 0 : -1;
	}

	@Override
	public int lastIndexOf(Object o) {
		return lastIndexOf$CoCo(o);
	}

	public int lastIndexOf$CoCo(Object o) {
		if (element instanceof AbstractNode) {
			concretizeCollection();
		}
		return java.util.Objects.equals(o, element) ? 0 : -1;
	}

	@Override
	public List<T> subList(int from, int to) {
		return subList$CoCo(from, to);
	}

	@Override
	public List<T> subList$CoCo(int from, int to) {
		// (0,0) and (1,1) give the shared empty list, (0,1) returns this list itself rather than a
		// copy, from > to throws IllegalArgumentException, and anything else throws
		// IndexOutOfBoundsException.
		if (from == to && (to == 0 || to == 1))
			return Collections.EMPTY_LIST;
		else if (from == 0 && to == 1)
			return this;
		else if (from > to)
			throw new IllegalArgumentException();
		else
			throw new IndexOutOfBoundsException();
	}

	@Override
	public Object[] toArray() {
		return toArray$CoCo();
	}
	@Override
	public Object[] toArray$CoCo() {
		if (element instanceof AbstractNode) {
			concretizeCollection();
		}
		return new Object[] { element };
	}

	@Inline
	@Override
	public String toString() {
		if (element instanceof AbstractNode) {
			concretizeCollection();
		}
		return new StringBuilder("[").append(element).append("]").toString();
	}

	@Override
	@Inline
	public void concretizeCollection() {
		assert element instanceof AbstractNode && (size == 1);
		// The node resolves its value through the combo, tagged with this container's type id, and
		// yields a one-element array.
		Object[] objs = ((AbstractNode) element).concretize(combo,
				getContainerTypeID());
		assert objs.length == 1;
		element = objs[0];
		// Now that this list holds the real value, each inactive list turns its single element
		// back into a placeholder that points at this list's type.
		OptimizableCollection[] lists = combo.getInactiveCollections();
		for (int i = 0; i < lists.length; i++) {
			OptimizableList l = (OptimizableList) lists[i];
			l.abstractAll(1, getContainerTypeID());
		}
	}

	@Inline
	@Override
	public int getContainerTypeID() {
		return DomainConstant.LIST_SINGLETON_LIST;
	}

	@Override
	@Inline
	public T set(int index, T element) {
		return set$CoCo(index, element);
	}
	/**
	 * Only index 0 is valid, and only an assert checks it; the old value is returned after
	 * concretizing, so the caller never sees a placeholder.
	 */
	public T set$CoCo(int index, Object element) {
		assert index == 0;
		if (this.element instanceof AbstractNode) {
			concretizeCollection();
		}
		T e = (T) this.element;
		this.element = element;
		return e;
	}

	@Inline
	@Override
	public T remove(int index) {
		return remove$CoCo(index);
	}
	public T remove$CoCo(int index) {
		if (index > 0) {
			throw new RuntimeException("index out of bound");
		}
		Object result = null;
		OptimizableCollection cons[] = combo.getInactiveCollections();
		// With a placeholder here, the real value sits in the inactive list whose type id equals
		// the node's conType. That list removes and returns it, every other list drops its
		// abstract slot, and this list's own removeAbstract lowers size.
		if (element instanceof AbstractNode) {
			int conID = ((AbstractNode) element).getConType();
			for (int i = 0; i < cons.length; i++) {
				OptimizableList l = (OptimizableList) cons[i];
				if (l.getContainerTypeID() == conID) {
					result = l.removeConcrete(index, -1);
				} else {
					l.removeAbstract(index);
				}
			}
			removeAbstract(index);
		} else {
			// removeConcrete leaves size alone, so the decrement below keeps it in step.
			result = removeConcrete(index, -1);
			for (int i = 0; i < cons.length; i++) {
				OptimizableList l = (OptimizableList) cons[i];
				l.removeAbstract(index);
			}
			size--;
		}
		return (T) result;
	}

	@Override
	public Object[] getConcreteNodes(Predicate p, int toConType) {
		// Precondition: the predicate covers exactly element 0. The old value is returned, and
		// this list keeps the placeholder retargeted to toConType.
		int first = p.getFirstElementRepresented();
		assert p.getNumElementsRepresented() == 1 && first == 0;
		Object o = element;

		if (this.aNode == null) {
			Predicate predicate = new SingleValuePredicate(0, 0);
			this.aNode = new AbstractNode(predicate, toConType);
		} else {
			this.aNode.setConType(toConType);
		}
		element = aNode;

		// update its corresponding abstract nodes
		if (combo != null) {
			OptimizableCollection cons[] = combo.getInactiveCollections();
			for (int i = 0; i < cons.length; i++) {
				OptimizableList l = (OptimizableList) cons[i];
				// Lists of the destination type, and this list itself, are skipped; every other
				// placeholder is pointed at the container that now owns the value.
				if (l.getContainerTypeID() != toConType && l != this) {
					l.updateContainerIDforAbstractNode(p, toConType);
				}
			}
		}
		return new Object[] { o };
	}

	@Override
	public void removeAbstract(int index) {
		// When the count reaches 0, the reference is dropped so no stale value or placeholder
		// stays reachable.
		size--;
		assert size >= 0;
		if (size == 0)
			element = null;
	}

	@Override
	public Object removeConcrete(int index, int newIndex) {
		// Leaves size unchanged; callers adjust it themselves.
		assert index == 0 && !(element instanceof AbstractNode);
		Object removed = element;
		element = null;
		return removed;
	}

	@Override
	public void removeAbstractRange(int start, int end) {
		// Subtracts the range length, so removing range (0,1) from one element leaves size 0 and
		// clears the slot.
		size -= (end - start);
		if (size == 0)
			element = null;
	}

	@Override
	public void addAbstract(int activeContainerID) {
		addAbstract(0, activeContainerID);
	}

	@Override
	public void addAbstract(int index, int activeContainerID) {
		// An empty list gets the cached placeholder tagged with the active container's id before
		// the count rises.
		if (size == 0) {
			// still receive concrete add calls. change its type to abstract
			if (aNode == null) {
				Predicate predicate = new SingleValuePredicate(0, 0);
				aNode = new AbstractNode(predicate, activeContainerID);
			}
			element = aNode;
		}
		size++;
	}

	@Override
	public void addAbstract(int start, int end, int activeContainerType) {
		// do nothing
	}

	@Override
	public void abstractAll(int size, int activeContainerID) {
		// The parameter shadows the field; only a reported size of 1 installs the placeholder, and
		// any other value leaves element as it is.
		if (size == 1) {
			if (aNode == null) {
				Predicate predicate = new SingleValuePredicate(0, 0);
				aNode = new AbstractNode(predicate, activeContainerID);
			}
			element = aNode;
		}
	}

	@Override
	@Inline
	public void updateContainerIDforAbstractNode(Predicate p,
			int activeContainerID) {
		// Retargets the placeholder only when the predicate starts at element 0, the single slot
		// this list has.
		if (p.getFirstElementRepresented() == 0) {
			assert element != null && element instanceof AbstractNode;
			((AbstractNode) element).setConType(activeContainerID);
		}
	}

	@Override
	public void setActive(OptimizableCollection c) {
		// do nothing
	}

	@Override
    public void add$CoCo(int index, Object element){
		// A second element cannot fit, so the combo first switches to an array-list representation
		// and the add is then issued through the combo.
		combo.switchContainer(DomainConstant.LIST_ARRAY_LIST);
		combo.add(index, element);
	}
	@Override
    public boolean add$CoCo(Object e){
		combo.switchContainer(DomainConstant.LIST_ARRAY_LIST);
		return combo.add(e);  
	}
	@Override
    public boolean addAll$CoCo(int index, Collection c){
		combo.switchContainer(DomainConstant.LIST_ARRAY_LIST);
		return combo.addAll(index,c);  
	}
	@Override
    public boolean addAll$CoCo(Collection c){
		combo.switchContainer(DomainConstant.LIST_ARRAY_LIST);
		return combo.addAll(c);  
	}
	@Override
	public void clear() {
		// With a combo, the clear goes through it so that every representation is emptied.
		if (combo == null) {
			clear$CoCo();
		} else {
			combo.clear();
		}
	}

	@Override
	@Inline
	public void removeCombo() {
		combo = null;
	}
	

    @Override
    public void shrink(){}
    @Override
    @Inline
    public boolean needToShrink(){
        return false;        
    }
	@Override
	public void clear$CoCo() {
		// The size > 0 guard ends the mutual calls. When the active list clears its inactive
		// lists, this list is already empty and returns at once.
		if(size>0){
			element = null;
			size = 0;
			if (combo != null) {
				OptimizableList active = (OptimizableList) combo
						.getActiveCollection();
				if (this != active) {
					active.clear$CoCo();
				}
				if (combo.getActiveCollection() == this) {
					OptimizableCollection inactiveLists[] = combo
							.getInactiveCollections();
					for (int i = 0; i < inactiveLists.length; i++) {
						OptimizableList l = (OptimizableList) inactiveLists[i];
						if (l != this)
							l.clear$CoCo();
					}
				}
			}
		}
	}

    public boolean isEmpty$CoCo (){
        // Reads only the counter, so no concretization is needed.
        if (size == 0)
            return true;
        return false;
    }

    public Iterator iterator$CoCo(){
        // AbstractList's iterators read through get, so they concretize on the first access.
        return super.iterator();
    }
    public ListIterator listIterator$CoCo(){
        return super.listIterator();
    }
    public ListIterator listIterator$CoCo(int index){
        return super.listIterator(index);
    }

    public boolean remove$CoCo(Object o){
        if (element instanceof AbstractNode) {
            concretizeCollection();
        }
        // Matches by equals, as contains does.
        if (java.util.Objects.equals(o, element)) {
            element = null;
            size = 0;
            // Every inactive list drops its abstract slot 0 to match the now-empty list.
            OptimizableCollection[] cons = combo.getInactiveCollections();
            for (int i = 0; i < cons.length; i++) {
                OptimizableList l = (OptimizableList) cons[i];
                l.removeAbstract(0);
            }

            return true;
        }
        return false;
    }
    public boolean removeAll$CoCo(Collection c){
        if (element instanceof AbstractNode) {
            concretizeCollection();
        }
        // AbstractCollection removes through the iterator, which calls remove(int) and so reaches
        // remove$CoCo and the other lists.
        return super.removeAll(c);
    }
    public boolean retainAll$CoCo(Collection c){
        if (element instanceof AbstractNode) {
            concretizeCollection();
        }
        return super.retainAll(c);
    }
    public Object[] toArray$CoCo(Object[] a){
        if (element instanceof AbstractNode) {
            concretizeCollection();
        }
        // Runs after concretization, so the array gets the real value and not the placeholder.
        return super.toArray(a);
    }

}
