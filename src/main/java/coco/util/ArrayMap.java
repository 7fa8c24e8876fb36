/*
 * Map that keeps its entries in a small array of SimpleEntry objects and finds keys by linear
 * search, as one member of a MapCombo alongside a HashMap. Each public Map method forwards to
 * activeMap, and the $CoCo methods do the work on this array. Once a put or putAll would take the
 * map past NUM_ENTRIES entries, the combo switches to its hash map and the call is replayed there.
 * When this map becomes active again, setActive calls concretizeCollection, which copies the hash
 * map's entries back into the array and tells the hash map to drop its own data.
 */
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
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.vmmagic.pragma.Inline;

public final class ArrayMap<K,V> extends AbstractMap<K,V> implements OptimizableMap{

	
	/**
	 * Slots 0 to size-1 hold live entries and the rest are null. clear$CoCo and abstractAll set it
	 * to null, and put$CoCo or concretizeCollection rebuild it.
	 */
	protected AbstractMap.SimpleEntry<K, V>[] entries;
	/**
	 * Serves as both the array capacity and the switch threshold, since the array is never grown;
	 * a third distinct key goes to the hash map.
	 */
	protected int NUM_ENTRIES = 2;
	public int size = 0;	
	private int modCount = 0;	// Times Map modified
	private int concreteContainerID = DomainConstant.MAP_ARRAY_MAP;

	private MapCombo combo;
	private Set<Entry<K,V>> entrySet = null;
	private Set<K> keys = null;
	private Collection<V> values = null;
	private static final int DEFAULT_INIT_SIZE = 2;

	/**
	 * The map that holds the entries, as setActive records it. Every public Map method goes
	 * through it.
	 */
	private OptimizableMap activeMap = this;
	public ArrayMap(int initialSize) {
		this(initialSize, null);
	}


	/**
	 * initialSize is not read, so the array always starts with NUM_ENTRIES slots. A given combo
	 * supplies the active container ID and makes its hash map the target of the public methods.
	 * Without one, a new combo is built around this map and activeMap stays this.
	 */
	public ArrayMap(int initialSize, ContainerCombo combo) {
		if(combo != null){
			this.combo = (MapCombo)combo;
			this.concreteContainerID = combo.getActiveCollectionID();
			this.activeMap = ((MapCombo)combo).getHashMap();
		}else{
			this.combo = new MapCombo(this);
		}
		
		
		entries = new SimpleEntry[NUM_ENTRIES];
	}

	public ArrayMap(){
		this(DEFAULT_INIT_SIZE);
	}

	public ArrayMap(ContainerCombo combo){
		this(DEFAULT_INIT_SIZE, combo);
	}


	public void clear() {
		activeMap.clear$CoCo();
	}

	@Inline
	public void clear$CoCo() {
		entries = null;
		size = 0;
		modCount++;
		// The hash map is cleared too only when this map is the active one.
		if(combo != null && this == activeMap)
			combo.getHashMap().clear$CoCo();

	}

	public boolean containsKey(Object key) {
		return activeMap.containsKey$CoCo(key);
	}

	/**
	 * Bounds are checked against size, not the array length, so reading a free slot also throws.
	 */
	private AbstractMap.SimpleEntry<K, V> getEntry(int i){
			if(i >= size)
				throw new RuntimeException("Overflow");
			return entries[i];

	}
	@Inline
	private void putEntry(int i, SimpleEntry e){
		// Callers must raise size first. put$CoCo passes size++, which yields the old size while
		// size already holds the new one, so the check passes.
		if(i >= size){
			throw new RuntimeException("putEntry array bound exception!");
		}
		entries[i] = e;
	}
	@Inline
	public boolean containsKey$CoCo(Object key) {
		for(int i = 0; i < size; i++){
			SimpleEntry entry = getEntry(i);
			if(entry.getKey() == key || entry.getKey() != null && entry.getKey().equals(key)){
				return true;
			}
		}
		return false;
	}



	public boolean containsValue(Object value) {
		return activeMap.containsValue$CoCo(value);
	}

	@Inline
	public boolean containsValue$CoCo(Object value) {
		for(int i = 0; i < size; i++){
			SimpleEntry entry = getEntry(i);
			if(entry.getValue() == value || entry.getValue() != null && entry.getValue().equals(value)){
				return true;
			}
		}
		return false;
	}


	public Set entrySet(){
		return activeMap.entrySet$CoCo();
	}

	@Inline
	public Set entrySet$CoCo(){
		return entrySetInternal();
	}

	public Set entrySetInternal() {
		if (entrySet == null) {
			entrySet = new AbstractSet<Entry<K,V>>() {
				public int size() {
					return size;
				}

				public Iterator<Entry<K, V>> iterator() {
					return ArrayMap.this.iterator(2);
				}

				public void clear() {
					ArrayMap.this.clear$CoCo();
				}

				public boolean contains(Object o) {
					for(int i = 0; i < size; i++){
						// Uses SimpleEntry equality, which compares both key and value, so an
						// entry with the right key but another value does not match.
						if(getEntry(i).equals(o)){
							return true;
						}
					}
					return false;
				}

				// Only an entry matching on both key and value is removed, though the removal
				// itself goes by key.
				public boolean remove(Object o) {
					if(!contains(o))
						return false;
					ArrayMap.this.remove$CoCo(((Entry)o).getKey());
						return true;
				}
			};
		}

		return (entrySet);
	}

	public boolean equals(Object o) {
		if(combo == null){
			return equals$CoCo(o);
		}else{
			return combo.equals(o);
		}
	}

	@Inline
	public boolean equals$CoCo(Object o) {
		return super.equals(o);
	}


	public V get(Object key) {
		return (V)activeMap.get$CoCo(key);
	}


	@Inline
	public Object get$CoCo(Object key) {
		for (int i = 0; i < size; i++) {
			SimpleEntry<K, V> e = getEntry(i);
			if (e.getKey() == key || e.getKey() != null && e.getKey().equals(key)) {
				return e.getValue();
			}

		}
		return null;
	}



	public V put(K key, V value) {
		return (V)activeMap.put$CoCo(key, value);
	}

	@Inline
	public Object put$CoCo(Object key, Object value) {
		// This check runs before the duplicate-key scan. At size 2, 2 + 1 > 2 switches even when
		// the key is already present, and the hash map then takes the update.
		if(size + 1 > NUM_ENTRIES){
			combo.switchContainer(DomainConstant.MAP_HASH_MAP);
			return combo.getHashMap().put$CoCo(key, value);
			
		}
		for(int i =0; i < size; i++){
			SimpleEntry<K, V> e = getEntry(i);
			assert(e != null);
			if(e.getKey() == key || e.getKey() != null && e.getKey().equals(key)){
				return e.setValue((V) value);
			}
		}
		// clear() drops the entry array
		if(this.entries == null){
			this.entries = new SimpleEntry[NUM_ENTRIES];
		}
		SimpleEntry<K,V> e = new SimpleEntry<K,V> ((K) key, (V) value);
		// Appends at the old size. modCount changes here but not when an existing value is
		// replaced.
		putEntry(size++, e);
		this.modCount++;
		return null;
	}


	public int hashCode() {
		if(combo == null)
			return hashCode$CoCo();
		else
			return combo.hashCode();
	}

	@Inline
	public int hashCode$CoCo() {
		return super.hashCode();
	}

	public boolean isEmpty() {
		return activeMap.isEmpty$CoCo();
	}

	@Inline
	public boolean isEmpty$CoCo() {
		if(size == 0)
			return true;
		return false;
	}


	public Set keySet(){
		return activeMap.keySet$CoCo();
	}

	@Inline
	public Set keySet$CoCo() {
		if (keys == null) {
			keys = new AbstractSet<K>() {
				public int size() {
					return size;
				}

				public Iterator<K> iterator() {
					return ArrayMap.this.iterator(0);
				}

				public void clear() {
					ArrayMap.this.clear$CoCo();
				}

				public boolean contains(Object o) {
					return containsKey$CoCo(o);
				}
				// remove$CoCo returns the value, which may be null, so a change in size is what
				// shows that an entry was removed.
				public boolean remove(Object o) {
					int oldsize = ArrayMap.this.size;
					ArrayMap.this.remove$CoCo(o);
					if(oldsize != ArrayMap.this.size)
						return true;
					else 
						return false;

				}
			};
		}
		return keys;
	}


	public void putAll(Map m){
		activeMap.putAll$CoCo(m);
	}

	@SuppressWarnings("unchecked")
	@Inline
	public void putAll$CoCo(Map m) {
		// The sizes are summed without looking for shared keys. With one entry and a two-entry
		// argument, 1 + 2 > 2 switches even if every key already exists.
		if(size + m.size() > NUM_ENTRIES){
			combo.switchContainer(DomainConstant.MAP_HASH_MAP);
			combo.getHashMap().putAll$CoCo(m);
			return;		
		}
		for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
			Entry<K,V> e = (Entry<K,V>) it.next();
			put$CoCo(e.getKey(), e.getValue());
		}
	}

	public V remove(Object o) {
		return (V)activeMap.remove$CoCo(o);
	}


	@Inline
	public Object remove$CoCo(Object o) {
		for(int i =0; i < size; i++){
			SimpleEntry e = getEntry(i);
			if(e.getKey() == o || e.getKey() != null && e.getKey().equals(o)){
				if (size > i + 1){// Not remove the last entry
					// Shifts the tail left by one so live entries stay packed at the front. For
					// example, size 2 and i 0 copies one entry.
					System.arraycopy(entries,i + 1,entries,i,size - i - 1);
				}
				entries[--size] = null;
				this.modCount++;
				return e.getValue();
			}
		}
		return null;
	}

	public int size() {
		return activeMap.size$CoCo();
	}


	@Inline
	public int size$CoCo() {
		return this.size;
	}

	public Collection values() {
		return activeMap.values$CoCo();
	}

	@Inline
	public Collection values$CoCo() {
		if (values == null)
			values = new AbstractCollection<V>() {
				public int size() {
					return size;
				}

				public Iterator<V> iterator() {
					return ArrayMap.this.iterator(1);
				}

				public void clear() {
					ArrayMap.this.clear$CoCo();
				}
			};
		return values;
	}


	<T> Iterator<T> iterator(int type) {
		return new ArrayMapIterator<T>(type);
	}

	// type 0 yields keys, 1 values, anything else whole entries
	private final class ArrayMapIterator<T> implements Iterator<T> {
		int count;
		int type;
		SimpleEntry last;	
		private int knownMod;
		ArrayMapIterator(int type) {
			this.count = size;
			this.knownMod = modCount;
			this.type = type;
		}

		public boolean hasNext() {
			if (count > 0)
				return true;
			else
				return false;
		}

		public T next() {
			if (knownMod != modCount)
				throw new ConcurrentModificationException();
			if (count == 0)
				throw new NoSuchElementException();
			// Decrementing first makes count the index of the returned entry, so entries come from
			// the last slot down to the first.
			count--;
			SimpleEntry e = getEntry(count);
			last = e;
			if (type == 1)
				return (T) e.getValue();
			else if (type == 0)
				return (T) e.getKey();
			return (T) e;
		}

		public void remove() {
			if (knownMod != modCount)
				throw new ConcurrentModificationException();
			if (last == null)
				throw new IllegalStateException();

			// Goes through the public remove, so it reaches whichever map is active. Because
			// iteration runs from the end, removing slot count only shifts slots that were already
			// returned, and the next entry stays at count - 1.
			ArrayMap.this.remove(last.getKey());
			last = null;
			// remove raised modCount by one, so raising knownMod by one keeps the next call to
			// next from throwing.
			knownMod++;
		}
	}


	@Override
	public void concretizeCollection() {
		Statistics.Timer timer = null;
		if(CoCoConfiguration.STAT_ENABLED){
			timer = Statistics.v().getTimer("concretization");
			timer.startTimer();
		}
		
		if(concreteContainerID == this.getContainerTypeID())
			return;
		if(this.entries == null){
			this.entries = new SimpleEntry[NUM_ENTRIES];
		}
		HashMap<K,V> map = combo.getHashMap();
		// size is set before the copy because putEntry rejects any index that is not below size.
		this.size = map.size;
		int index = 0;
		Iterator i = map.entrySetInternal().iterator();
		while(i.hasNext()){
			AbstractMap.SimpleEntry<K, V> e = (SimpleEntry<K, V>) i.next();
			assert(e != null);
			this.putEntry(index++, e);

		}
		this.concreteContainerID = this.getContainerTypeID();
		assert(index == this.size);
		// Tells the hash map that this array now holds the data.
		map.abstractAll(this.getContainerTypeID());
		if(CoCoConfiguration.STAT_ENABLED)
			timer.endTimerAndAccumulate();


	}
	@Override
	public int getContainerTypeID() {
		return DomainConstant.MAP_ARRAY_MAP;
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
		// Only the count changes, which keeps size in step with the container that holds the data.
		size--;
	}
	@Override
	public void putAbstract(Object o, int containerID) {
		size++;

	}
	/**
	 * Records containerID as the holder and drops the array and the cached key and value views.
	 * entrySet stays cached.
	 */
	@Override
	public void abstractAll(int containerID) {
		this.concreteContainerID = containerID;
		this.keys = null;
		this.values = null;
		this.entries = null;
	}

@Override
@Inline 
public void setActive(OptimizableCollection newCollection){
	// When this map is made active, its array is first filled from the hash map, and only then do
	// calls start coming here.
	if(newCollection == this)
		this.concretizeCollection();
	this.activeMap = (OptimizableMap)newCollection;
}

}
