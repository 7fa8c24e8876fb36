package coco.util;

import coco.runtime.CoCoConfiguration;
import coco.runtime.ContainerCombo;
import coco.runtime.DomainConstant;
import coco.runtime.MapCombo;
import coco.runtime.OptimizableCollection;
import coco.runtime.OptimizableMap;
import coco.runtime.Predicate;
import coco.runtime.Statistics;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import org.vmmagic.pragma.Inline;

/**
 * Map kept in its own chained hash table of SimpleEntry, container type 3. The storage inherited
 * from java.util.HashMap is never used. While a MapCombo is attached, the entries may sit in the
 * combo's array map (container 4) until a $CoCo method takes them back.
 */
public final class HashMap<K,V> extends java.util.HashMap<K,V> implements OptimizableMap{

	/**
	 * A table slot holds a chain of these, linked through next.
	 */
	static final class HashEntry<K,V> extends SimpleEntry<K,V> {
		HashEntry<K,V> next;

		HashEntry(K key, V value, HashEntry<K,V> next) {
			super(key, value);
			this.next = next;
		}
	}

	private static final int DEFAULT_CAPACITY = 16;
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;

	/**
	 * null while the array map holds the entries.
	 */
	HashEntry<K,V>[] buckets;
	float loadFactor;
	int size = 0;
	private int modCount = 0;	// Times Map modified
	/**
	 * Names the container that holds the entries: 3 while this table does.
	 */
	private int concreteMapID = DomainConstant.MAP_HASH_MAP;
	/**
	 * Iterators with entries still to yield. The entries may not move while one runs, and an
	 * iterator left unfinished keeps them here for good.
	 */
	private int runningIterators = 0;

	private MapCombo combo;
	private Set<Map.Entry<K,V>> entrySet = null;
	private Set<K> keys = null;
	private Collection<V> values = null;

	public HashMap() {
		this(DEFAULT_CAPACITY, DEFAULT_LOAD_FACTOR);
	}

	public HashMap(int initialCapacity, float loadFactor) {
		this.loadFactor = loadFactor;
		buckets = new HashEntry[Math.max(initialCapacity, 1)];
	}

	/**
	 * A given combo is joined whatever ENABLE_MAP_OPT says: its active map holds the entries at
	 * first, and concretizeCollection builds the table. Without one, this map makes its own combo
	 * only while ENABLE_MAP_OPT is on.
	 */
	public HashMap(ContainerCombo combo) {
		this.loadFactor = DEFAULT_LOAD_FACTOR;
		if (combo != null) {
			this.combo = (MapCombo) combo;
			this.concreteMapID = combo.getActiveCollectionID();
		} else {
			buckets = new HashEntry[DEFAULT_CAPACITY];
			if (CoCoConfiguration.ENABLE_MAP_OPT)
				this.combo = new MapCombo(this);
		}
	}

	/**
	 * Routes a public method as HashSet does. With no combo, it goes to this map. While profiling
	 * is needed, doProfiling runs first, with true for reads and false for adds. It then goes to
	 * the map that holds the entries.
	 */
	@Inline
	private OptimizableMap holder(boolean read) {
		if (combo != null && combo.profilingNeeded)
			combo.doProfiling(read);
		// doProfiling may have moved the entries or dropped the combo.
		if (combo == null)
			return this;
		return (OptimizableMap) combo.getActiveCollection();
	}

	public void clear() {
		holder(false).clear$CoCo();
	}

	/**
	 * Needs no entries back, so it empties whatever table there is.
	 */
	@Inline
	public void clear$CoCo() {
		if (buckets != null)
			Arrays.fill(buckets, null);
		size = 0;
		modCount++;
	}

	public boolean containsKey(Object key) {
		return holder(true).containsKey$CoCo(key);
	}

	@Inline
	public boolean containsKey$CoCo(Object key) {
		concretizeAll();
		return getEntry(key) != null;
	}

	public boolean containsValue(Object value) {
		return holder(true).containsValue$CoCo(value);
	}

	@Inline
	public boolean containsValue$CoCo(Object value) {
		concretizeAll();
		for (int i = 0; i < buckets.length; i++)
			for (HashEntry<K,V> e = buckets[i]; e != null; e = e.next)
				if (Objects.equals(value, e.getValue()))
					return true;
		return false;
	}

	public Set entrySet() {
		return holder(true).entrySet$CoCo();
	}

	@Inline
	public Set entrySet$CoCo() {
		concretizeAll();
		return entrySetInternal();
	}

	public Set entrySetInternal() {
		if (entrySet == null) {
			entrySet = new AbstractSet<Map.Entry<K,V>>() {
				public int size() {
					return size$CoCo();
				}

				public Iterator<Map.Entry<K,V>> iterator() {
					return HashMap.this.iterator(2);
				}

				public void clear() {
					clear$CoCo();
				}
			};
		}
		return entrySet;
	}

	public boolean equals(Object o) {
		if (combo == null)
			return equals$CoCo(o);
		else
			return combo.equals(o);
	}

	@Inline
	public boolean equals$CoCo(Object o) {
		concretizeAll();
		return super.equals(o);
	}

	public V get(Object key) {
		return (V) holder(true).get$CoCo(key);
	}

	@Inline
	public Object get$CoCo(Object key) {
		concretizeAll();
		HashEntry<K,V> e = getEntry(key);
		if (e == null)
			return null;
		return e.getValue();
	}

	public V put(K key, V value) {
		return (V) holder(false).put$CoCo(key, value);
	}

	@Inline
	public Object put$CoCo(Object key, Object value) {
		concretizeAll();
		return putInternal(key, value);
	}

	public int hashCode() {
		if (combo == null)
			return hashCode$CoCo();
		else
			return combo.hashCode();
	}

	@Inline
	public int hashCode$CoCo() {
		concretizeAll();
		return super.hashCode();
	}

	public boolean isEmpty() {
		return holder(true).isEmpty$CoCo();
	}

	@Inline
	public boolean isEmpty$CoCo() {
		concretizeAll();
		return size == 0;
	}

	public Set keySet() {
		return holder(true).keySet$CoCo();
	}

	@Inline
	public Set keySet$CoCo() {
		concretizeAll();
		if (keys == null) {
			keys = new AbstractSet<K>() {
				public int size() {
					return size$CoCo();
				}

				public Iterator<K> iterator() {
					return HashMap.this.iterator(0);
				}

				public void clear() {
					clear$CoCo();
				}

				public boolean contains(Object o) {
					return containsKey$CoCo(o);
				}

				public boolean remove(Object o) {
					int oldsize = size$CoCo();
					remove$CoCo(o);
					return oldsize != size;
				}
			};
		}
		return keys;
	}

	public void putAll(Map m) {
		holder(false).putAll$CoCo(m);
	}

	@Inline
	public void putAll$CoCo(Map m) {
		concretizeAll();
		for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			putInternal(e.getKey(), e.getValue());
		}
	}

	public V remove(Object key) {
		return (V) holder(true).remove$CoCo(key);
	}

	@Inline
	public Object remove$CoCo(Object key) {
		concretizeAll();
		int i = indexFor(key, buckets.length);
		for (HashEntry<K,V> e = buckets[i], prev = null; e != null; prev = e, e = e.next) {
			if (Objects.equals(key, e.getKey())) {
				if (prev == null)
					buckets[i] = e.next;
				else
					prev.next = e.next;
				size--;
				modCount++;
				return e.getValue();
			}
		}
		return null;
	}

	public int size() {
		return holder(true).size$CoCo();
	}

	@Inline
	public int size$CoCo() {
		concretizeAll();
		return size;
	}

	public Collection values() {
		return holder(true).values$CoCo();
	}

	@Inline
	public Collection values$CoCo() {
		concretizeAll();
		if (values == null) {
			values = new AbstractCollection<V>() {
				public int size() {
					return size$CoCo();
				}

				public Iterator<V> iterator() {
					return HashMap.this.iterator(1);
				}

				public void clear() {
					clear$CoCo();
				}
			};
		}
		return values;
	}

	private static int indexFor(Object key, int length) {
		// A null key hashes to slot 0.
		return key == null ? 0 : (key.hashCode() & 0x7FFFFFFF) % length;
	}

	private HashEntry<K,V> getEntry(Object key) {
		for (HashEntry<K,V> e = buckets[indexFor(key, buckets.length)]; e != null; e = e.next)
			if (Objects.equals(key, e.getKey()))
				return e;
		return null;
	}

	private Object putInternal(Object key, Object value) {
		HashEntry<K,V> e = getEntry(key);
		if (e != null)
			return e.setValue((V) value);
		int i = indexFor(key, buckets.length);
		buckets[i] = new HashEntry<K,V>((K) key, (V) value, buckets[i]);
		modCount++;
		// Doubles the table once size passes the load factor: 16 slots at 0.75 grow at 13 entries.
		if (++size > buckets.length * loadFactor)
			resize(buckets.length * 2);
		return null;
	}

	private void resize(int capacity) {
		HashEntry<K,V>[] old = buckets;
		buckets = new HashEntry[capacity];
		for (int i = 0; i < old.length; i++) {
			HashEntry<K,V> e = old[i];
			while (e != null) {
				HashEntry<K,V> next = e.next;
				int j = indexFor(e.getKey(), capacity);
				e.next = buckets[j];
				buckets[j] = e;
				e = next;
			}
		}
	}

	<T> Iterator<T> iterator(int type) {
		concretizeAll();
		return new HashMapIterator<T>(type);
	}

	// type 0 yields keys, 1 values, anything else whole entries
	private final class HashMapIterator<T> implements Iterator<T> {
		/**
		 * Entries still to yield; the iterator counts as running until it reaches 0.
		 */
		int count;
		int type;
		int index = 0;
		HashEntry<K,V> cursor;
		HashEntry<K,V> last;
		private int knownMod;

		HashMapIterator(int type) {
			this.count = size;
			this.knownMod = modCount;
			this.type = type;
			if (count > 0)
				runningIterators++;
		}

		public boolean hasNext() {
			return count > 0;
		}

		public T next() {
			if (knownMod != modCount)
				throw new ConcurrentModificationException();
			if (count == 0)
				throw new NoSuchElementException();
			while (cursor == null)
				cursor = buckets[index++];
			last = cursor;
			cursor = cursor.next;
			if (--count == 0)
				runningIterators--;
			if (type == 1)
				return (T) last.getValue();
			else if (type == 0)
				return (T) last.getKey();
			return (T) last;
		}

		public void remove() {
			if (knownMod != modCount)
				throw new ConcurrentModificationException();
			if (last == null)
				throw new IllegalStateException();
			// cursor already points past last, so unlinking last leaves the walk intact.
			remove$CoCo(last.getKey());
			last = null;
			knownMod = modCount;
		}
	}

	/**
	 * Whether the entries may move to the array map now: not while an iterator is running.
	 */
	public boolean canSwitch() {
		return runningIterators == 0;
	}

	@Inline
	private void concretizeAll() {
		// The array map holds the entries, so take them back before touching the table.
		if (concreteMapID != getContainerTypeID())
			concretizeCollection();
	}

	@Override
	public void concretizeCollection() {
		if (combo == null || concreteMapID == getContainerTypeID())
			return;
		Statistics.Timer timer = null;
		if (CoCoConfiguration.STAT_ENABLED) {
			timer = Statistics.v().getTimer("concretization");
			timer.startTimer();
		}
		// Copy the entries held by the combo's array map into the table
		ArrayMap arrayMap = combo.getArrayMap();
		if (buckets == null)
			buckets = new HashEntry[DEFAULT_CAPACITY];
		size = 0;
		Iterator it = arrayMap.entrySetInternal().iterator();
		while (it.hasNext()) {
			SimpleEntry e = (SimpleEntry) it.next();
			putInternal(e.getKey(), e.getValue());
		}
		// Mark the table as holder, then have the array map drop its copy.
		concreteMapID = getContainerTypeID();
		arrayMap.abstractAll(concreteMapID);
		// Detaching the combo sends every later call straight to the table.
		combo = null;
		if (CoCoConfiguration.STAT_ENABLED)
			timer.endTimerAndAccumulate();
	}

	@Override
	public int getContainerTypeID() {
		return DomainConstant.MAP_HASH_MAP;
	}

	@Override
	public Object[] getConcreteNodes(Predicate p, int conType) {
		return null;
	}

	@Override
	public void removeCombo() {
		this.combo = null;
	}

	/**
	 * Adjusts only the count, keeping size in step while another container holds the entries.
	 */
	@Override
	public void removeAbstract(Object o) {
		size--;
	}

	@Override
	public void putAbstract(Object o, int containerID) {
		size++;
	}

	/**
	 * Called once the array map has copied the entries; the table is dropped.
	 */
	@Override
	public void abstractAll(int containerID) {
		this.concreteMapID = containerID;
		this.buckets = null;
	}

	@Override
	public void setActive(OptimizableCollection newCollection) {
		// Nothing to record: holder() asks the combo for its active map, and the $CoCo methods
		// take the entries back when they need them.
	}
}
