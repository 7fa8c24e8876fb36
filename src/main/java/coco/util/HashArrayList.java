/*
 * Keeps a list's elements in the combo's shared ArrayList and mirrors them as keys of a HashMap,
 * so contains and containsAll are hash lookups while index-based operations go straight to the
 * backing list. The index is built lazily: every $CoCo operation except size$CoCo and clear$CoCo
 * first calls concretizeAll, which on its first call fills the map from the backing list. Mutating
 * operations change the backing list first, then adjust the map, dropping a key only once no copy
 * of that element remains. The optimization hooks from OptimizableList are mostly no-ops, and the
 * plain list operations overridden here throw, so callers must use the $CoCo forms.
 */
package coco.util;

import coco.runtime.CoCoConfiguration;
import coco.runtime.DomainConstant;
import coco.runtime.ListCombo;
import coco.runtime.OptimizableCollection;
import coco.runtime.OptimizableList;
import coco.runtime.Predicate;
import coco.runtime.Statistics;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * List backed by the combo's array list, with a hash index of its elements
 * for fast membership tests. Only the $CoCo variants of the list operations
 * may be called; the plain ones throw.
 */
public final class HashArrayList<T> extends AbstractList<T> implements
		OptimizableList {

	/**
	 * The owning combo; it is used in the constructor to fetch the shared backing list and is set
	 * to null by removeCombo.
	 */
	private ListCombo combo = null;

	private int containerTypeID = DomainConstant.LIST_HASH_ARRAY_LIST;

	/**
	 * Keys are the list's elements and every value is null, so membership is tested with
	 * containsKey. Each distinct element is one key, however many times the list holds it, and
	 * the key goes only when the last copy leaves the list.
	 */
	private java.util.HashMap<T, ?> map;

	/**
	 * False until concretizeAll first runs; after that the map is kept in step by each mutating
	 * $CoCo call rather than rebuilt.
	 */
	private boolean activated = false;

	/**
	 * The combo's ArrayList, shared rather than created here, so the elements live there and this
	 * class holds only the index.
	 */
	private ArrayList backList;
	
	/**
	 * Needs a non-null combo, checked only by assert. The map starts empty even if the backing
	 * list already holds elements; it is filled on the first $CoCo call that goes through
	 * concretizeAll.
	 */
	public HashArrayList(ListCombo combo) {
		assert combo != null;
		this.combo = combo;
		this.map = new java.util.HashMap<T, Object>();
		this.backList = combo.getArrayList();
	}

	/**
	 * Lets the backing list concretize itself, then puts each element by position into the map;
	 * duplicates collapse to one key, and running it again only re-puts the same keys.
	 */
	@Override
	public final void concretizeCollection() {
		backList.concretizeCollection();
		for (int i = 0; i < backList.size$CoCo(); i++) {
			Object o = backList.get$CoCo(i);
			this.map.put((T) o, null);
		}
	}

	/**
	 * @see coco.runtime.OptimizableList#getContainerTypeID()
	 */
	@Override
	public final int getContainerTypeID() {
		// Never reassigned, so always LIST_HASH_ARRAY_LIST.
		return containerTypeID;
	}

	/**
	 * Delegates to the backing list, where the elements are stored.
	 */
	@Override
	public final Object[] getConcreteNodes(Predicate p, int conType) {
		return backList.getConcreteNodes(p, conType);
	}
	
	/**
	 * Only drops the combo reference; the backing list and the map are kept.
	 */
	@Override
	public final void removeCombo() {
		combo = null;
		return;
	}

	/**
	 * Does nothing, as do setActive, the removeAbstract and addAbstract hooks, abstractAll and
	 * updateContainerIDforAbstractNode below.
	 */
	@Override
	public final void shrink() {
		return;
	}

	@Override
	public final void setActive(OptimizableCollection newCollection) {

	}

	@Override
	public final void removeAbstractRange(int start, int end) {
		return;
	}

	@Override
	public final void removeAbstract(int index) {
		return;
	}

	/**
	 * Throws on any call.
	 */
	@Override
	public final Object removeConcrete(int index, int newIndex) {
		throw new RuntimeException("We should not reach here");
	}

	@Override
	public final boolean needToShrink() {
		// Always false, matching shrink doing nothing.
		return false;
	}

	@Override
	public final void addAbstract(int activeContainerID) {
		return;
	}

	@Override
	public final void addAbstract(int index, int activeContainerID) {
		return;
	}

	@Override
	public final void addAbstract(int start, int end, int activeContainerID) {
		return;
	}

	@Override
	public final void abstractAll(int size, int activeContainerID) {
		return;
	}

	@Override
	public final void updateContainerIDforAbstractNode(Predicate p,
			int activeContainerID) {
		return;
	}

	@Override
	public final void add(int index, Object o) {
		throw new RuntimeException("Control flow should not reach here!");
	}

	/**
	 * The element is indexed after insertion; inserting a value already present puts the same key
	 * again, leaving the map unchanged.
	 */
	@Override
	public final void add$CoCo(int index, Object o) {
		concretizeAll();
		this.backList.add$CoCo(index, o);
		this.map.put((T) o, null);
		return;
	}

	@Override
	public final boolean add(Object o) {
		throw new RuntimeException("Control flow should not reach here!");
	}

	/**
	 * Returns the backing list's result, but the element is indexed whatever that result is.
	 */
	@Override
	public final boolean add$CoCo(Object o) {
		concretizeAll();
		boolean b = this.backList.add$CoCo(o);
		this.map.put((T) o, null);
		return b;
	}

	@Override
	public final boolean addAll(int index, Collection c) {
		throw new RuntimeException("Control flow should not reach here!");
	}

	/**
	 * Indexes every element of c after the backing insertion; an empty c leaves the map unchanged.
	 */
	@Override
	public final boolean addAll$CoCo(int index, Collection c) {
		concretizeAll();
		boolean b = this.backList.addAll$CoCo(index, c);
		Iterator e = c.iterator();
		while (e.hasNext()) {
			Object o = e.next();
			this.map.put((T) o, null);
		}
		return b;
	}

	@Override
	public final boolean addAll(Collection c) {
		throw new RuntimeException("Control flow should not reach here!");
	}

	@Override
	public final boolean addAll$CoCo(Collection c) {
		concretizeAll();
		boolean b = this.backList.addAll$CoCo(c);
		Iterator e = c.iterator();
		while (e.hasNext()) {
			Object o = e.next();
			this.map.put((T) o, null);
		}
		return b;
	}

	@Override
	public final void clear() {
		throw new RuntimeException("Control flow should not reach here!");
	}

	/**
	 * Skips concretizeAll: both the map and the list are emptied, so a later first build from the
	 * empty list still yields an empty map.
	 */
	@Override
	public final void clear$CoCo() {
		if (this.map != null)
			this.map.clear();
		this.backList.clear$CoCo();
		return;
	}

	@Override
	public final boolean contains(Object o) {
		throw new RuntimeException("Control flow should not reach here!");
	}

	/**
	 * A hash lookup on the map, not a scan of the list; the first call may first pay for building
	 * the index.
	 */
	@Override
	public final boolean contains$CoCo(Object o) {
		concretizeAll();
		return this.map.containsKey(o);
	}

	@Override
	public final boolean containsAll(Collection c) {
		throw new RuntimeException("Control flow should not reach here!");
	}

	/**
	 * Stops at the first element of c missing from the map; an empty c returns true.
	 */
	@Override
	public final boolean containsAll$CoCo(Collection c) {
		concretizeAll();
		Iterator it = c.iterator();
		while (it.hasNext())
			if (!this.map.containsKey(it.next()))
				return false;
		return true;
	}

	@Override
	public final T get(int index) {
		throw new RuntimeException("Control flow should not reach here!");
	}

	@Override
	public final Object get$CoCo(int index) {
		// concretizeAll here only builds the index; the element itself comes from the backing
		// list.
		concretizeAll();
		return this.backList.get$CoCo(index);
	}

	@Override
	public final int indexOf(Object o) {
		throw new RuntimeException("Control flow should not reach here!");
	}

	/**
	 * Position lookups scan the backing list, since the map keeps no positions.
	 */
	@Override
	public final int indexOf$CoCo(Object o) {
		concretizeAll();
		return this.backList.indexOf$CoCo(o);
	}

	@Override
	public final boolean isEmpty() {
		throw new RuntimeException("Control flow should not reach here!");
	}

	@Override
	public final boolean isEmpty$CoCo() {
		concretizeAll();
		return this.backList.isEmpty$CoCo();
	}

	@Override
	public final Iterator iterator() {
		throw new RuntimeException("Control flow should not reach here!");
	}

	@Override
	public final Iterator iterator$CoCo() {
		concretizeAll();
		return this.backList.iterator$CoCo();
	}

	@Override
	public final int lastIndexOf(Object o) {
		throw new RuntimeException("Control flow should not reach here!");
	}

	@Override
	public final int lastIndexOf$CoCo(Object o) {
		concretizeAll();
		return this.backList.lastIndexOf$CoCo(o);
	}

	@Override
	public final ListIterator listIterator() {
		throw new RuntimeException("Control flow should not reach here!");
	}

	@Override
	public final ListIterator listIterator$CoCo() {
		concretizeAll();
		return this.backList.listIterator$CoCo();
	}

	@Override
	public ListIterator listIterator(int index) {
		throw new RuntimeException("Control flow should not reach here!");
	}

	@Override
	public final ListIterator listIterator$CoCo(int index) {
		concretizeAll();
		return this.backList.listIterator$CoCo(index);
	}

	@Override
	public final T remove(int index) {
		throw new RuntimeException("Control flow should not reach here!");
	}

	/**
	 * For example, with [a, b, a], removing index 0 returns a, but a still occurs at index 1, so
	 * its key stays.
	 */
	@Override
	public final Object remove$CoCo(int index) {
		concretizeAll();
		Object o = this.backList.remove$CoCo(index);
		if (!this.backList.contains$CoCo(o))
			this.map.remove(o);
		return o;
	}

	@Override
	public final boolean remove(Object o) {
		throw new RuntimeException("Control flow should not reach here!");
	}

	/**
	 * Elements absent from the map return false without touching the backing list.
	 */
	@Override
	public final boolean remove$CoCo(Object o) {
		concretizeAll();
		// map values are always null, so test the key rather than remove()'s result
		if (this.map.containsKey(o)) {
			boolean b = this.backList.remove$CoCo(o);
			if (!this.backList.contains$CoCo(o))
				this.map.remove(o);
			return b;
		} else
			return false;
	}

	@Override
	public final boolean removeAll(Collection c) {
		throw new RuntimeException("Control flow should not reach here!");
	}

	@Override
	public final boolean removeAll$CoCo(Collection c) {
		concretizeAll();
		boolean ret = false;
		Iterator it = c.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			// Only elements found in the index are removed, every copy of them, and the result is
			// true if at least one was.
			if (this.map.containsKey(o)) {
				this.map.remove(o);
				while (this.backList.remove$CoCo(o));
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public final boolean retainAll(Collection c) {
		throw new RuntimeException("Control flow should not reach here!");
	}

	/**
	 * Walks the backing list and removes through its iterator, dropping the key of each element
	 * not in c. Every copy of such an element fails c.contains, so none survives and removing its
	 * key keeps the map in step; for [a, b, a] and c = {b}, both a go and only key b remains. The
	 * test uses c.contains, so its cost depends on c.
	 */
	@Override
	public final boolean retainAll$CoCo(Collection c) {
		concretizeAll();
		boolean modified = false;
		for (Iterator it = this.backList.iterator$CoCo(); it.hasNext();) {
			Object o = it.next();
			if (!c.contains(o)) {
				it.remove();
				map.remove(o);
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public final Object set(int index, Object o) {
		throw new RuntimeException("Control flow should not reach here!");
	}

	@Override
	public final Object set$CoCo(int index, Object o) {
		concretizeAll();
		Object e = this.backList.set$CoCo(index, o);
		// The old element is unindexed, if no copy of it remains, before the new one is indexed. For
		// example, set$CoCo(0, x) where slot 0 already holds x leaves x indexed.
		if (!this.backList.contains$CoCo(e))
			this.map.remove(e);
		this.map.put((T) o, null);
		return e;
	}

	@Override
	public final int size() {
		throw new RuntimeException("Control flow should not reach here!");
	}

	/**
	 * Reads the size straight from the backing list without calling concretizeAll, so it never
	 * triggers building the index.
	 */
	@Override
	public final int size$CoCo() {
		return this.backList.size$CoCo();
	}

	@Override
	public final List subList$CoCo(int fromIndex, int toIndex) {
		// The sublist comes straight from the backing list.
		concretizeAll();
		return this.backList.subList$CoCo(fromIndex, toIndex);
	}

	@Override
	public final Object[] toArray() {
		throw new RuntimeException("Control flow should not reach here!");
	}

	@Override
	public final Object[] toArray$CoCo() {
		// The array is produced by the backing list, not from the map.
		concretizeAll();
		return this.backList.toArray$CoCo();
	}

	@Override
	public final Object[] toArray(Object[] a) {
		throw new RuntimeException("Control flow should not reach here!");
	}

	@Override
	public final Object[] toArray$CoCo(Object[] a) {
		concretizeAll();
		return this.backList.toArray$CoCo(a);
	}

	// Builds the hash index from the backing list on first use.
	private final void concretizeAll() {
		// Only the first call builds; afterwards each mutating method maintains the map itself.
		if (!this.activated) {
			Statistics.Timer timer = null;

			// The same flag guards endTimerAndAccumulate below, so timer is non-null whenever it
			// is used.
			if (CoCoConfiguration.STAT_ENABLED) {
				timer = Statistics.v().getTimer("concretization");
				timer.startTimer();
			}

			// The flag is set before the build, so the build runs at most once per instance.
			this.activated = true;
			concretizeCollection();

			if (CoCoConfiguration.STAT_ENABLED)
				timer.endTimerAndAccumulate();
		}
		return;
	}


}
