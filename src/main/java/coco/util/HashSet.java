/*
 * A set that keeps its elements as keys of a coco.util.HashMap, each mapped to "", and counts them
 * in its own size field. It leaves the storage inherited from java.util.HashSet empty. When it
 * belongs to a SetCombo, each public operation may first record the call through doProfiling. It
 * is then sent either to the combo's ArraySet held in cache, or to the matching $CoCo method on
 * the map when cache is null. Each $CoCo method first runs concretizeAll, which copies the array
 * set's elements into the map when another container type holds them, then detaches the combo. The
 * combo drives the opposite switch through abstractAll, addAbstract, removeAbstract and setActive.
 */
package coco.util;

import coco.runtime.CoCoConfiguration;
import coco.runtime.ContainerCombo;
import coco.runtime.DomainConstant;
import coco.runtime.OptimizableCollection;
import coco.runtime.OptimizableSet;
import coco.runtime.Predicate;
import coco.runtime.SetCombo;
import coco.runtime.Statistics;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Iterator;

import org.vmmagic.pragma.Inline;

public final class HashSet<T> extends java.util.HashSet<T> implements
		OptimizableSet {
	private static final long serialVersionUID = -5024744406713321676L;

	/**
	 * Holds the elements as keys. It is null while the combo's array set holds them. It is
	 * transient because writeObject and readObject write and rebuild it by hand.
	 */
	private transient HashMap<T, String> map;
	/**
	 * The combo's array set that public calls are forwarded to; null means calls go to the map.
	 */
	private ArraySet cache = null;
	/**
	 * Type ID of the collection now holding the elements. When it differs from SET_HASH_SET, the
	 * next $CoCo call rebuilds the map.
	 */
	private int concreteSetID = DomainConstant.SET_HASH_SET;

	/**
	 * Element count kept apart from the map. While the array set holds the elements, only
	 * addAbstract and removeAbstract change it.
	 */
	int size;
	private SetCombo combo;
	private boolean iteratorActive = false;

	public HashSet() {
		this(11, (float) 0.75);
	}

	public HashSet(ContainerCombo combo) {
		this((SetCombo) combo, -1);
	}

	public HashSet(SetCombo combo, int id) {
		this(11, (float) 0.75, combo, id);
	}

	public HashSet(int initialCapacity) {
		this(initialCapacity, (float) 0.75);
	}

	public HashSet(int initialCapacity, ContainerCombo combo) {
		this(initialCapacity, (SetCombo) combo, -1);
	}

	public HashSet(int initialCapacity, SetCombo combo, int id) {
		this(initialCapacity, (float) 0.75, combo, id);
	}

	/**
	 * Sets that come through this constructor always build the map and never get a combo, whatever
	 * ENABLE_SET_OPT says.
	 */
	public HashSet(int initialCapacity, float loadFactor) {
		map = init(initialCapacity, loadFactor);
	}

	public HashSet(int initialCapacity, float loadFactor, ContainerCombo combo) {
		this(initialCapacity, loadFactor, (SetCombo) combo, -1);
	}

	public HashSet(int initialCapacity, float loadFactor, SetCombo combo,
			int id) {
		// With an id other than -1, or a zero capacity and a given combo whose active collection
		// holds the elements, map stays null until concretizeCollection builds it.
		if (id == -1 && (initialCapacity != 0 || combo == null
				|| combo.getActiveCollectionID() == getContainerTypeID()))
			map = init(initialCapacity, loadFactor);

		// A given combo is joined whatever ENABLE_SET_OPT says; the flag decides only whether a
		// set without one gets its own.
		if (combo != null || CoCoConfiguration.ENABLE_SET_OPT) {
			// A combo made here wraps this set; a cache is taken only when an id other than -1 is
			// passed.
			if (combo == null) {
				// Create combo here
				this.combo = new SetCombo(this, id);
				if (id != -1)
					cache = this.combo.getArraySet();
			} else {
				this.combo = combo;
				// Taking the combo's active ID means that, if another type is active, the first
				// $CoCo call concretizes.
				concreteSetID = combo.getActiveCollectionID();
				cache = combo.getArraySet();
			}
		}
	}

	public HashSet(Collection<? extends T> c) {
		// Capacity is twice the element count but at least 11: 20 elements give 40, 3 give 11.
		this(Math.max(2 * c.size(), 11));
		if (c.isEmpty())
			return;
		addAll$CoCo(c);
	}

	public HashSet(Collection<? extends T> c, ContainerCombo combo) {
		this(c, (SetCombo) combo, -1);
	}

	public HashSet(Collection<? extends T> c, SetCombo combo, int id) {
		// Unlike the constructor above, this goes through addAll, so it may be recorded and land
		// in the combo's array set.
		this(Math.max(2 * c.size(), 11), combo, id);
		addAll(c);
	}

	@Override
	public boolean add(T o) {
		// With no combo, work on the map. When profiling is not needed, go straight to the combo's
		// array set, or to the map while no array set holds the elements. Otherwise record the call
		// first; adding operations pass false and the others pass true.
		if (combo == null)
			return add$CoCo(o);
		else if (combo.profilingNeeded == false) {
			if (cache == null)
				return add$CoCo(o);
			return cache.add$CoCo(o);
		} else {
			combo.doProfiling(false);
			if (cache == null)
				return add$CoCo(o);
			else
				return cache.add$CoCo(o);
		}
	}

	public boolean add$CoCo(Object o) {
		this.concretizeAll();
		// put$CoCo returns null only for a new key, since every stored value is the non-null "". A
		// duplicate leaves size unchanged and returns false.
		if (map.put$CoCo(o, "") == null) {
			size++;
			return true;
		} else
			return false;
	}

	/**
	 * Empties the map and, when a combo is attached, its array set as well.
	 */
	public void clear() {
		clear$CoCo();
		if (combo != null) {
			if (cache != null)
				cache.clear$CoCo();
		}
	}

	public void clear$CoCo() {
		size = 0;
		if (map != null)
			map.clear();
	}

	public Object clone() {
		this.concretizeAll();
		HashSet o = (HashSet) super.clone();
		// super.clone copies the reference to map, so the copy gets a map of its own.
		o.map = init(map.buckets.length, map.loadFactor);
		o.map.putAll(map);
		o.size = size;
		return o;
	}

	public boolean contains(Object o) {
		if (combo == null)
			return contains$CoCo(o);
		else if (combo.profilingNeeded == false) {
			if (cache == null)
				return contains$CoCo(o);
			return cache.contains$CoCo(o);
		} else {
			combo.doProfiling(true);
			if (cache == null)
				return contains$CoCo(o);
			else
				return cache.contains$CoCo(o);
		}
	}

	public boolean contains$CoCo(Object o) {
		this.concretizeAll();
		return map.containsKey(o);
	}

	/**
	 * Reads only the counter and does not concretize, so it relies on addAbstract and
	 * removeAbstract to keep size current.
	 */
	public boolean isEmpty() {
		if (size == 0)
			return true;
		else
			return false;
	}

	public boolean isEmpty$CoCo() {
		if (size == 0)
			return true;
		else
			return false;
	}

	public Iterator<T> iterator() {
		if (combo == null)
			return iterator$CoCo();
		else if (combo.profilingNeeded == false) {
			if (cache == null)
				return iterator$CoCo();
			return cache.iterator$CoCo();
		} else {
			combo.doProfiling(true);
			if (cache == null)
				return iterator$CoCo();
			else
				return cache.iterator$CoCo();
		}
	}

	/**
	 * Raw map iterator whose remove does not touch size; callers must correct the counter
	 * themselves.
	 */
	public Iterator<T> iteratorInternal() {
		return map.iterator(0);
	}

	public Iterator<T> iterator$CoCo() {
		this.concretizeAll();
		// Removal through the map's iterator bypasses the size counter, so this one counts it.
		final Iterator<T> it = iteratorInternal();
		return new Iterator<T>() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public T next() {
				return it.next();
			}

			public void remove() {
				it.remove();
				size--;
			}
		};
	}

	/**
	 * Checks only when no combo is attached, because otherwise the map may be null or stale.
	 */
	public void checkValidity() {
		if (combo == null) {
			assert size == map.size();
		}
	}

	public boolean remove(Object o) {
		if (combo == null)
			return remove$CoCo(o);
		else if (combo.profilingNeeded == false) {
			if (cache == null)
				return remove$CoCo(o);
			else
				return cache.remove$CoCo(o);
		} else {
			combo.doProfiling(true);
			if (cache == null)
				return remove$CoCo(o);
			else
				return cache.remove$CoCo(o);
		}
	}

	public boolean remove$CoCo(Object o) {
		this.concretizeAll();
		// Even after concretizing, the map can be absent; an absent map is treated as holding
		// nothing.
		if (map == null)
			return false;
		if (map.remove(o) != null) {
			size--;
			return true;
		} else
			return false;
	}

	public int size() {
		return size;
	}

	public int size$CoCo() {
		return size;
	}

	/**
	 * Factory for the backing map; capacity and load factor are passed through unchanged.
	 */
	HashMap init(int capacity, float load) {
		return new HashMap(capacity, load);
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
		// Concretizes first so that the map holds every element before it is written.
		this.concretizeAll();
		// Write out element count, and any hidden stuff
		s.defaultWriteObject();

		Iterator<T> it = map.iterator(0);

		// Write out array length, load factor and size
		s.writeInt(map.buckets.length);
		s.writeFloat(map.loadFactor);
		s.writeInt(map.size);

		// Write out all elements
		while (it.hasNext())
			s.writeObject(it.next());
	}

	private void readObject(ObjectInputStream s) throws IOException,
			ClassNotFoundException {
		// Read in element count and any hidden stuff
		s.defaultReadObject();

		// Java evaluates arguments left to right, so the bucket count is read before the load
		// factor, matching the write order.
		map = init(s.readInt(), s.readFloat());

		// Reads exactly as many elements as writeObject recorded from map.size.
		for (int remaining = s.readInt(); remaining > 0; remaining--) {
			T element = (T) s.readObject();

			map.put(element, "");
		}
		this.size = map.size;
	}

	@Inline
	private void concretizeAll() {
		if (concreteSetID != getContainerTypeID()) {
			concretizeCollection();
		} else {
			assert map != null;
		}
	}

	public boolean addAll(Collection c) {
		if (combo == null)
			return addAll$CoCo(c);
		else if (combo.profilingNeeded == false) {
			if (cache == null)
				return addAll$CoCo(c);
			else
				return cache.addAll$CoCo(c);
		} else {
			// Like add, an adding operation passes false to the profiler.
			combo.doProfiling(false);
			if (cache == null)
				return addAll$CoCo(c);
			else
				return cache.addAll$CoCo(c);
		}
	}

	public boolean addAll$CoCo(Collection c) {
		// An empty argument returns false before any concretization.
		if (c.size() == 0)
			return false;
		this.concretizeAll();
		Iterator itr = c.iterator();
		boolean modified = false;
		int pos = c.size();
		// Loops c.size() times rather than testing hasNext. Adding [a, a] to an empty set yields
		// true then false, so it returns true and size becomes 1.
		while (--pos >= 0) {
			assert itr.hasNext();
			modified |= add$CoCo(itr.next());
		}
		return modified;
	}

	public boolean containsAll(Collection c) {
		if (combo == null)
			return containsAll$CoCo(c);
		else if (combo.profilingNeeded == false) {
			if (cache == null)
				return containsAll$CoCo(c);
			else
				return cache.containsAll$CoCo(c);
		} else {
			combo.doProfiling(true);
			if (cache == null)
				return containsAll$CoCo(c);
			else
				return cache.containsAll$CoCo(c);
		}
	}

	public boolean containsAll$CoCo(Collection c) {
		this.concretizeAll();
		// Concretizes an optimizable argument too, so that its iterator reads real storage.
		if (c instanceof OptimizableCollection)
			((OptimizableCollection) c).concretizeCollection();
		Iterator<?> itr = c.iterator();
		int pos = c.size();
		// Stops at the first missing element; an empty argument returns true.
		while (--pos >= 0)
			if (!contains$CoCo(itr.next()))
				return false;
		return true;
	}

	public boolean equals(Object o) {
		if (combo == null)
			return equals$CoCo(o);
		else
			return combo.equals(o);
	}

	public boolean equals$CoCo(Object o) {
		this.concretizeAll();
		// AbstractSet.equals compares size() and calls containsAll, both of which this class
		// overrides.
		return super.equals(o);
	}

	public int hashCode() {
		if (combo == null)
			return hashCode$CoCo();
		else
			return combo.hashCode();
	}

	public int hashCode$CoCo() {
		// AbstractSet.hashCode sums element hashes through iterator(), which this class overrides.
		return super.hashCode();
	}

	public boolean removeAll(Collection c) {
		if (combo == null)
			return removeAll$CoCo(c);
		else if (combo.profilingNeeded == false) {
			if (cache == null)
				return removeAll$CoCo(c);
			else
				return cache.removeAll$CoCo(c);
		} else {
			combo.doProfiling(true);
			if (cache == null)
				return removeAll$CoCo(c);
			else
				return cache.removeAll$CoCo(c);
		}
	}

	public boolean removeAll$CoCo(Collection<?> c) {
		if (c.isEmpty())
			return false;
		if (c instanceof OptimizableCollection)
			((OptimizableCollection) c).concretizeCollection();
		this.concretizeAll();
		int oldsize = size();
		int count = c.size();
		// Walks the smaller side. For a set of 3 and an argument of 10, it scans the 3 elements
		// and asks c.contains for each. Otherwise it removes each of c's elements.
		if (oldsize < count) {
			Iterator<?> i = iteratorInternal();
			for (count = oldsize; count > 0; count--) {
				if (c.contains(i.next()))
					i.remove();
			}
		} else {
			Iterator<?> i = c.iterator();
			for (; count > 0; count--) {
				remove$CoCo(i.next());
			}
		}
		// Recounts from the map, because removals through the raw map iterator skip the counter.
		size = map.size;
		if (oldsize != size())
			return true;
		else
			return false;
	}

	public boolean retainAll(Collection<?> c) {
		if (combo == null)
			return retainAll$CoCo(c);
		else if (combo.profilingNeeded == false) {
			if (cache == null)
				return retainAll$CoCo(c);
			else
				return cache.retainAll$CoCo(c);
		} else {
			combo.doProfiling(true);
			if (cache == null)
				return retainAll$CoCo(c);
			else
				return cache.retainAll$CoCo(c);
		}
	}

	public boolean retainAll$CoCo(Collection<?> c) {
		this.concretizeAll();
		// Iterates size() elements through the public iterator(). When this yields the
		// iterator$CoCo wrapper, each remove keeps size in step.
		Iterator<?> itr = iterator();
		boolean modified = false;
		int pos = size();
		while (--pos >= 0) {
			if (!c.contains(itr.next())) {
				itr.remove();
				modified = true;
			}
		}
		return modified;
	}

	public Object[] toArray() {
		if (combo == null)
			return toArray$CoCo();
		else if (combo.profilingNeeded == false) {
			if (cache == null)
				return toArray$CoCo();
			else
				return cache.toArray$CoCo();
		} else {
			combo.doProfiling(true);
			if (cache == null)
				return toArray$CoCo();
			else
				return cache.toArray$CoCo();
		}
	}

	public Object[] toArray$CoCo() {
		this.concretizeAll();
		// java.util.HashSet's own toArray reads its inherited map, which stays empty.
		return map.keySet().toArray();
	}

	public <T> T[] toArray(T[] a) {
		if (combo == null)
			return toArray$CoCo(a);
		else if (combo.profilingNeeded == false) {
			if (cache == null)
				return toArray$CoCo(a);
			else
				return (T[]) cache.toArray$CoCo(a);
		} else {
			combo.doProfiling(true);
			if (cache == null)
				return toArray$CoCo(a);
			else
				return (T[]) cache.toArray$CoCo(a);
		}
	}

	public <T> T[] toArray$CoCo(T[] a) {
		this.concretizeAll();
		// Reads the map's key set; the inherited storage is empty.
		return (T[]) map.keySet().toArray(a);
	}

	public boolean canSwitch() {
		// Needs a non-null map.
		return map.canSwitch();

	}

	@Override
	public void removeAbstract(Object element) {
		// Counts a removal made in the array set; the element itself is ignored.
		size--;
	}

	@Override
	public void addAbstract(Object element, int activeCollectionID) {
		// Records which type is active and counts the element held there, so the next $CoCo call
		// concretizes.
		concreteSetID = activeCollectionID;
		size++;
	}

	@Override
	public void abstractAll(int activeCollectionID) {
		concreteSetID = activeCollectionID;
		// Drops the map; from now on, public calls go to the combo's array set through cache.
		map = null;
		assert activeCollectionID != getContainerTypeID();
		cache = combo.getArraySet();
	}

	@Override
	public void concretizeCollection() {
		// Without a combo there is no array set to pull elements from.
		if (combo == null)
			return;
		if (concreteSetID == getContainerTypeID())
			return;
		Statistics.Timer timer = null;
		if (CoCoConfiguration.STAT_ENABLED) {
			timer = Statistics.v().getTimer("concretization");
			timer.startTimer();
		}
		// Move the elements held by the combo's array set into the map
		ArraySet set = combo.getArraySet();
		java.util.Iterator<T> it = set.iteratorInternal();
		if (map == null)
			map = init(Math.max(2 * set.size$CoCo(), 11), (float) 0.75);
		while (it.hasNext())
			map.put(it.next(), "");
		// Recount from the map, so size matches the elements taken in.
		size = map.size;
		// After marking itself as the holder, it tells the array set it is no longer active, then
		// detaches from the combo so later calls go straight to the map.
		concreteSetID = getContainerTypeID();
		set.abstractAll(concreteSetID);
		combo = null;
		cache = null;
		if (CoCoConfiguration.STAT_ENABLED) {
			timer.endTimerAndAccumulate();
		}
	}

	@Override
	public int getContainerTypeID() {
		return DomainConstant.SET_HASH_SET;
	}

	@Override
	public Object[] getConcreteNodes(Predicate pred, int operationID) {
		// Always returns null.
		return null;
	}

	@Override
	public void removeCombo() {
		// After this, every public call takes the map path.
		combo = null;
		cache = null;

	}
	@Override
	public void setActive(OptimizableCollection newCollection) {
		// When this set is the new active one, cache is cleared so calls reach the map. Otherwise
		// the new collection must be an ArraySet, or the cast throws ClassCastException.
		if(newCollection ==this)
			cache = null;
		else
			cache = (ArraySet) newCollection;
		
	}
}
