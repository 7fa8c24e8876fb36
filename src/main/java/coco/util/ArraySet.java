package coco.util;

import coco.runtime.CoCoConfiguration;
import coco.runtime.ContainerCombo;
import coco.runtime.DomainConstant;
import coco.runtime.OptimizableCollection;
import coco.runtime.OptimizableSet;
import coco.runtime.Predicate;
import coco.runtime.SetCombo;
import coco.runtime.Statistics;

import java.lang.reflect.Array;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.vmmagic.pragma.Inline;

/**
 * Set kept in an unordered array and searched linearly, container type 6. With a combo, once an add
 * would reach DEFAULT_INITIAL_CAPACITY elements, the data moves to the combo's hash set (container
 * 5); without one, the array grows. While the hash set holds the data, data is null and the public
 * methods go to the hash set.
 */
public final class ArraySet<T> extends AbstractSet<T> implements OptimizableSet {

	private SetCombo combo;

	int size = 0;

	private T[] data;

	private int modCount = 0;	// Times Set modified

	/**
	 * The combo's active collection. The public methods go through it, so they reach whichever
	 * container is active.
	 */
	private OptimizableSet cache = this;
	/**
	 * 6 while the array holds the data; abstractAll sets it to 5.
	 */
	private int concreteSetID = DomainConstant.SET_ARRAY_SET;

	private static final int DEFAULT_INITIAL_CAPACITY = 3;

	/**
	 * Leaves combo null, so equals and hashCode work from this set's own contents and the array
	 * grows to hold every element.
	 */
	public ArraySet() {
		data = (T[]) new Object[DEFAULT_INITIAL_CAPACITY];
	}

	public ArraySet(ContainerCombo combo){
		this((SetCombo)combo, -1);
	}

	/**
	 * With no combo, one is created. An id of -1 keeps cache pointing at this set; any other id
	 * uses the combo's active collection.
	 */
	public ArraySet(SetCombo combo, int id){
		data = (T[]) new Object[DEFAULT_INITIAL_CAPACITY];
		if(combo == null){
			this.combo = new SetCombo(this, id);
			if(id != -1)
				this.cache = (OptimizableSet) this.combo.getActiveCollection();
		}else{
			this.combo = combo;
			this.concreteSetID = combo.getActiveCollectionID();
			this.cache = (OptimizableSet) combo.getActiveCollection();
		}
	}

	public final void ensureCapacity(int minCapacity) {
		int current = data.length;
		if (minCapacity > current) {
			// Grows to the larger of double and the request: length 3 with a request of 4 gives 6,
			// a request of 10 gives 10.
			Object[] newData = new Object[Math.max(current * 2, minCapacity)];
			System.arraycopy(data, 0, newData, 0, size);
			data = (T[]) newData;
		}
	}

	public Iterator iterator() 
	{
		return cache.iterator$CoCo();
	}

	@Inline
	public final Iterator iterator$CoCo()
	{
		concretizeAll();
		return iteratorInternal();
	}

	/**
	 * Walks from the last slot to the first, so removing the current element shifts only elements
	 * already visited.
	 */
	public final Iterator iteratorInternal()
	{
		return new Iterator() {
			// Count of number of elements left.
			// Field init equivalent to constructor
			int pos = size;

			// To make sure java.util.ConcurrentModificationException thrown
			int knownCount = modCount;
			Object last = null;

			public boolean hasNext() {return pos > 0;}

			public Object next() {
				if (knownCount != modCount)
					throw new ConcurrentModificationException();

				last = data[--pos];
				return last;
			}

			public void remove() {
				if (last == null) {
					throw new NoSuchElementException();
				}
				remove$CoCo(last);
				knownCount = modCount;
			}
		};
	}

	public int size() {
		return cache.size$CoCo();
	}

	@Inline
	public final int size$CoCo() {
		return size;
	}

	public boolean add(Object o)
	{
		return cache.add$CoCo(o);
	}

	@Inline
	public final boolean add$CoCo(Object o)
	{
		// With a combo, because of >=, the array holds at most 2 elements: at size 2, 2 + 1 >= 3
		// switches before the duplicate check runs. Without one, the array grows.
		if(combo != null && size + 1 >= DEFAULT_INITIAL_CAPACITY){
			combo.switchContainer(DomainConstant.SET_HASH_SET);
			return combo.getHashSet().add$CoCo(o);

		}
		concretizeAll();

		if (contains$CoCo(o)) {
			return false;
		}
		ensureCapacity(size + 1);
		data[size++] = (T)o;
		modCount++;
		// The hash set's size mirrors this count, so both containers report the same size.
		if(combo != null){
			combo.getHashSet().size++;
		}
		return true;
	}

	/**
	 * Adds all of the elements in the specified
	 * <tt>Collection</tt> to this <tt>Set</tt> if they're not already present.
	 *
	 */
	public boolean addAll(Collection c) {
		return cache.addAll$CoCo(c);
	}

	/**
	 * Adds all of the elements in the specified
	 * <tt>Collection</tt> to this <tt>Set</tt> if they're not already present.
	 *
	 */
	@Inline
	@SuppressWarnings("unchecked")
	public final boolean addAll$CoCo(Collection c) {
		if (c.isEmpty())
			return false;
		// Same threshold over the total: size 1 plus 2 incoming gives 3 and switches. Each element
		// goes through add$CoCo so duplicates are skipped.
		if(combo != null && size + c.size() >= DEFAULT_INITIAL_CAPACITY){
			combo.switchContainer(DomainConstant.SET_HASH_SET);
			return combo.getHashSet().addAll$CoCo(c);
		}
		concretizeAll();
		Iterator itr = c.iterator();
		boolean modified = false;
		for (int i = c.size(); --i >= 0;) {
			assert itr.hasNext();
			modified |= add$CoCo(itr.next());
		}
		return modified;
	}

	public void clear() {
		clear$CoCo();
		// Also empties the active collection when it is a different container.
		if(combo != null && cache != this){
			cache.clear$CoCo();
		}
	}

	@Inline
	public final void clear$CoCo() {
		size = 0;
		if(data != null)
			Arrays.fill(data, null);
		modCount++;
		if(combo != null)
			combo.getHashSet().size = 0;
	}

	@Override
	public boolean contains(Object o) {
		return cache.contains$CoCo(o);
	}

	@Override
	@Inline
	public final boolean contains$CoCo(Object o) {
		concretizeAll();
		// Checks identity first, so a null element matches a null argument without calling equals.
		for (int i = 0; i < size; i++)
			if (o == data[i] || o != null && o.equals(data[i]))
				return true;
		return false;
	}

	/**
	 * @return true if every element of the specified <tt>Collection</tt>
	 *         is contained in this <tt>Set</tt>
	 *
	 */
	@Override
	public boolean containsAll(Collection c) {
		return cache.containsAll$CoCo(c);
	}

	@Inline
	public final boolean containsAll$CoCo(Collection c){
		concretizeAll();
		Iterator<?> itr = c.iterator();
		for (int pos = c.size(); --pos >= 0;)
			if (!contains$CoCo(itr.next()))
				return false;
		return true;
	}

	/**
	 * Compares the specified Object with this Set for equality,
	 * delegating to the combo when there is one.
	 *
	 */
	@Override
	public boolean equals(Object o) {
		if(combo == null){
			return equals$CoCo(o);
		}else{
			return combo.equals(o);
		}
	}

	@Inline
	public final boolean equals$CoCo(Object o) {
		concretizeAll();
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		if(combo == null)
			return hashCode$CoCo();
		else
			return combo.hashCode();
	}

	@Inline
	public final int hashCode$CoCo() {
		concretizeAll();
		return super.hashCode();
	}

	@Override
	public boolean isEmpty() {
		return cache.isEmpty$CoCo();
	}

	@Override
	@Inline
	public final boolean isEmpty$CoCo() {
		if(size == 0)
			return true;
		return false;
	}

	public boolean remove(Object o) {
		return cache.remove$CoCo(o);
	}

	@Inline
	public final boolean remove$CoCo(Object o) {
		concretizeAll();

		for(int i =0; i < size; i++){
			if(data[i] == o || data[i] != null && data[i].equals(o)){
				// Shifting the tail down keeps elements contiguous in 0..size-1.
				if (size > i + 1){// Not remove the last entry
					System.arraycopy(data,i + 1,data,i,size - i - 1);
				}
				data[--size] = null;
				modCount++;
				if(combo != null){
					combo.getHashSet().size--;
				}
				return true;

			}
		}
		return false;
	}

	/**
	 * Remove any elements in this <tt>Set</tt> contained
	 * in the specified <tt>Collection</tt>.
	 *
	 */
	public boolean removeAll(Collection<?> c) {
		return cache.removeAll$CoCo(c);
	}

	/**
	 * Remove any elements in this <tt>Set</tt> contained
	 * in the specified <tt>Collection</tt>.
	 *
	 */
	@Inline
	@SuppressWarnings("unchecked")
	public final boolean removeAll$CoCo(Collection<?> c) {
		if (c.isEmpty())
			return false;

		concretizeAll();

		int oldsize = size$CoCo();
		int count = c.size();
		// Iterates the smaller side. At size 2 against 5 elements, it walks this set and asks c;
		// otherwise it walks c and removes each element.
		if (oldsize < count) {
			count = oldsize;
			for (Iterator<T> i = iteratorInternal();  count > 0;  --count) {
				if (c.contains(i.next()))
					i.remove();
			}
		}
		else
			for (Iterator<?> i = c.iterator();  count > 0;  --count)
				remove$CoCo(i.next());
		if(oldsize != this.size())
			return true;
		else return false;
	}

	/**
	 * Retains only the elements in this <tt>Set</tt>
	 * that are contained in the specified <tt>Collection</tt>.  In other words,
	 * removes from this <tt>Set</tt> all of its elements that are not contained
	 * in the specified <tt>Collection</tt>.
	 *
	 */
	public boolean retainAll(Collection<?> c) {
		return cache.retainAll$CoCo(c);
	}
	/**
	 * Retains only the elements in this <tt>Set</tt>
	 * that are contained in the specified <tt>Collection</tt>.  In other words,
	 * removes from this <tt>Set</tt> all of its elements that are not contained
	 * in the specified <tt>Collection</tt>.
	 *
	 */
	@Inline
	public final boolean retainAll$CoCo(Collection<?> c) {
		concretizeAll();

		Iterator<T> itr = iterator();

		boolean modified = false;
		// Bounded by the size at the start; the backward iteration leaves unvisited elements in
		// place when one is removed.
		for (int i = size(); --i >= 0;) {
			if (!c.contains(itr.next())) {
				itr.remove();
				modified = true;
			}
		}

		return modified;
	}

	public final Object[] toArray() {
		return cache.toArray$CoCo();
	}

	@Inline
	public final Object[] toArray$CoCo() {
		concretizeAll();

		Object[] newO = new Object[size];
		System.arraycopy(data, 0, newO, 0, size);
		return newO;
	}

	/**
	 * Fill provided array with elements of set;
	 * fill with null if array is larger; extend if too small.
	 *
	 */
	public  <T> T[] toArray(T[] a) {
		return cache.toArray$CoCo(a);
	}

	/**
	 * Fill provided array with elements of set;
	 * fill with null if array is larger; extend if too small.
	 *
	 */
	@Inline
	@SuppressWarnings("unchecked")
	public final  <T> T[] toArray$CoCo(T[] a) {
		concretizeAll();

		if (a.length < size)
			a = (T[]) Array.newInstance(
					a.getClass().getComponentType(), size);
		else if (a.length > size)
			a[size] = null;
		System.arraycopy(data, 0, a, 0, size);
		return a;
	}

	@Override
	public final void concretizeCollection() {
		// Nothing to take back while the array holds the data, or while the active hash set holds
		// it and the public methods reach it through cache.
		if(concreteSetID == this.getContainerTypeID() || cache != this)
			return;
		Statistics.Timer timer = null;
		if(CoCoConfiguration.STAT_ENABLED){
			timer = Statistics.v().getTimer("concretization");
			timer.startTimer();
		}
		// data is not grown here, so the source container must hold no more elements than the
		// array has slots.
		OptimizableSet set = (OptimizableSet)this.combo.getRuntimeCollection(concreteSetID);
		Iterator it =  ((HashSet)set).iteratorInternal();
		if(this.data == null){
			this.data = (T[]) new Object[DEFAULT_INITIAL_CAPACITY];
		}
		
		int index = 0;
		while(it.hasNext()){
			Object o = it.next();
			this.data[index++] = (T)o;
		}

		this.size = index;
		assert(this.combo.getActiveCollection() == this);

		this.concreteSetID = this.getContainerTypeID();

		// Runs after the copy, so the array becomes the only holder of the data.
		this.combo.getHashSet().abstractAll(concreteSetID);

		if(CoCoConfiguration.STAT_ENABLED)
			timer.endTimerAndAccumulate();

	}

	@Inline
	public int getContainerTypeID(){
		return DomainConstant.SET_ARRAY_SET;
	}
	@Override
	public Object[] getConcreteNodes(Predicate p, int conType) {
		return null;
	}
	@Override
	public void removeCombo() {
		this.combo = null;
		
	}
	@Override
	public void removeAbstract(Object o) {
			this.size--;
		
	}
	@Override
	public void addAbstract(Object o, int containerID) {
			this.size++;
		
	}
	@Override
	@Inline
	public void abstractAll(int containerID){
		// 5 marks the hash set as the holder; the public methods now reach it through cache.
		data = null;
		concreteSetID = DomainConstant.SET_HASH_SET;
		modCount++;
	}

	@Inline
	private void concretizeAll() {
		if(concreteSetID != this.getContainerTypeID())
			this.concretizeCollection();


	}

	@Override
	@Inline 
	public void setActive(OptimizableCollection newCollection){
		// Only records the new collection; reloading happens lazily in concretizeAll.
		this.cache = (OptimizableSet)newCollection;
	}

	private void checkValidity(){
		
			// Invariant: this count always equals the hash set's mirrored size.
			assert(size == this.combo.getHashSet().size);
		
	}

}
