/*
 * Doubly linked list that extends java.util.LinkedList but keeps its own chain in first, last and
 * size, overriding the operations it supports. An entry holds either an element or an AbstractNode
 * whose predicate names a contiguous run of positions whose values are held by another container
 * of an attached ListCombo; size counts positions, and aNodes lists those nodes in chain order.
 * With a combo attached, most public methods forward to it and the combo calls back into the $CoCo
 * methods, while changes in position count made here are mirrored into the combo's array list
 * through addAbstract and removeAbstract. Reads that land inside a run concretize it, either whole
 * or by splitting out one position, and concretizeCollection turns every run back into values and
 * detaches the combo.
 */
package coco.util;

import coco.runtime.AbstractNode;
import coco.runtime.CoCoConfiguration;
import coco.runtime.ContainerCombo;
import coco.runtime.DomainConstant;
import coco.runtime.ListCombo;
import coco.runtime.OptimizableCollection;
import coco.runtime.OptimizableList;
import coco.runtime.Predicate;
import coco.runtime.RegularPredicate;
import coco.runtime.SingleValuePredicate;
import coco.runtime.Statistics;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;

import org.vmmagic.pragma.Inline;

public final class LinkedList<T> extends java.util.LinkedList<T> implements 
		List<T>, Deque<T>, Cloneable, Serializable, OptimizableList{

	private static final long serialVersionUID = 876323262645176354L;
	
	/**
	 * One chain link per element or per abstract run, while size counts positions, so a run of 4
	 * positions adds 4 to size but is a single link; doSanityCheck asserts that the positions
	 * along the chain add up to size.
	 */
	transient Entry<T> first;
	transient Entry<T> last;
	transient int size = 0;
	
	/**
	 * Set only by the combo-taking constructors when ENABLE_LINKEDLIST_OPT holds, and cleared by
	 * set, readObject, concretizeCollection and removeCombo; the public methods test it to choose
	 * between forwarding to the combo and running the $CoCo form here.
	 */
	private transient ListCombo combo = null;
	/**
	 * Tracked abstract nodes in the order their entries appear in the chain, with slots
	 * 0..numANodes-1 in use; allocated with LIST_MAX_NUM_ABSTRACT_NODE slots by the combo-taking
	 * constructors and replaced by an array 1.5 times larger when an insert would fill it.
	 */
	private transient AbstractNode[] aNodes = null;
	private int numANodes = 0;
	private transient OptimizableList activeList = this;
	
	/**
	 * Empties the list and detaches it from any combo without touching modCount; clone calls it on
	 * the shallow copy so the copy builds its own chain instead of sharing the original's entries
	 * and node array.
	 */
	public void set() {
		numANodes = 0;
		aNodes = null;
		combo = null;
		size = 0;
		last = null;
		first = null;
	}
		
	/**
	 * One chain link; data is an Object so it can hold either a list element or an AbstractNode
	 * standing for a run of positions.
	 */
	private static final class Entry<T>{
		Entry(Object data){
			this.data = data;
		}

	    Object data;
	    Entry<T> next;
	    Entry<T> previous;
	}
	
	/**
	 * Returns the entry holding position n, which is an abstract entry when n falls inside a run.
	 * The walk starts from the nearer end and counts positions down, stepping over a whole run
	 * whenever that run does not contain the target. Example, entries [a, run 1..3, b] with size
	 * 5: getEntry(1) starts at a, n drops to 0 and the loop stops on the run entry, which covers
	 * 1.
	 */
	final Entry getEntry(int n){
		int target = n;
		
		if(n == 0)
			return first;
		if(n == size - 1)
			return last;
		
		Entry e;
		if(n < (size / 2)){
			e = first;
			while(n > 0){
				Object o = e.data;
				if(o instanceof AbstractNode){
					AbstractNode an = (AbstractNode)o;
					Predicate p =  an.getPredicate();
					if(target >= p.getFirstElementRepresented() && target <= p.getLastElementRepresented()){
						return e;
					}
					else{
						n -= p.getNumElementsRepresented();
					}
				}
				else{
					n--;
				}
				
				e = e.next;
			}
			
		}
		else{
			e = last;
			// Backward walk: n starts one above the target and rises by each entry's position
			// count, so it reaches size exactly when e sits on the target; with the same entries,
			// getEntry(3) passes b (n goes from 4 to 5) and stops on the run entry.
			n++;
			while(n < size) {
				Object o = e.data;
				if(o instanceof AbstractNode){
					AbstractNode an = (AbstractNode)o;
					Predicate p =  an.getPredicate();
					if(target >= p.getFirstElementRepresented() && target <= p.getLastElementRepresented()){
						return e;
					}
					else{
						n += p.getNumElementsRepresented();
					}
				}
				else{
					n++;
				}
				
				e = e.previous;
			}
				
		}
		
		if(e.data instanceof AbstractNode){
			Predicate p = ((AbstractNode)e.data).getPredicate();
			assert(target >= p.getFirstElementRepresented() && target <= p.getLastElementRepresented());	
		}
				
		return e;		
	}
	
	/**
	 * Unlinks a concrete entry with index shifting and mirrors the removal into the combo's array
	 * list; both iterators remove through here.
	 */
	void removeEntry(Entry<T> e, int index) {
		removeConcrete(e, index);
		
		if(combo != null)
			combo.getArrayList().removeAbstract(index);
	}

	/**
	 * Positions 0..size are accepted because inserting at size appends.
	 */
	private void checkBoundsInclusive(int index) {
        if (index < 0 || index > size)
            throw new IndexOutOfBoundsException("Index: " + index +
                                                ", Size:" + size);
    }
	
	/**
	 * Element access needs a position in 0..size-1.
	 */
	private void checkBoundsExclusive(int index) {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException("Index: " + index +
                                                ", Size:" + size);
    }
	
	
	public LinkedList() {
	    
	}
	
	/**
	 * When ENABLE_LINKEDLIST_OPT is off the argument is ignored and the list runs without a combo;
	 * a null argument makes a new ListCombo wrapped around this list.
	 */
	public LinkedList(ContainerCombo c){
		if(CoCoConfiguration.ENABLE_LINKEDLIST_OPT){
			if(c == null){
				this.combo = new ListCombo(this);
			}
			else{
				this.combo = (ListCombo)c;
			}
			
			this.aNodes = new AbstractNode[CoCoConfiguration.LIST_MAX_NUM_ABSTRACT_NODE];
		}
	}
	
	public LinkedList(Collection<? extends T> c){
		if(c.isEmpty())
			return;
				
		addAll$CoCo(c);
	}
	
	/**
	 * An empty source returns before any combo is attached, so such a list keeps combo null and
	 * takes the $CoCo paths.
	 */
	public LinkedList(Collection<? extends T> c, ContainerCombo cc){
		if(c.isEmpty())
			return;
		
		if(CoCoConfiguration.ENABLE_LINKEDLIST_OPT){		
			if(cc == null){
				this.combo = new ListCombo(this);
			}
			else{
				this.combo = (ListCombo)cc;
			}
			
			this.aNodes = new AbstractNode[CoCoConfiguration.LIST_MAX_NUM_ABSTRACT_NODE];
		}
		
		addAll$CoCo(c);
	}
	
	@Override
	public final T getFirst() {
		// getWithoutCheck may concretize or split a run when position 0 lies inside one.
		if(size == 0){
			throw new NoSuchElementException();
		}
		
		return getWithoutCheck(first, 0);		
	}
	
	@Override
	public final T getLast() {
		if(size == 0){
			throw new NoSuchElementException();
		}
		
		return getWithoutCheck(last, size - 1);	
	}
	
	/**
	 * When position 0 lies in a run, the value is taken out of the container that holds the run,
	 * looked up in the combo by the node's container type, and removeAbstract then drops position
	 * 0 from the run here. A plain first entry is unlinked with index shifting and the array list
	 * is told.
	 */
	@Override
	public final T removeFirst(){
		if(size == 0){
			throw new NoSuchElementException();
		}
		
		modCount++;
		
		Object o = first.data;
		
		if(o instanceof AbstractNode){
			int conID = ((AbstractNode)o).getConType();
			o = ((OptimizableList)combo.getRuntimeCollection(conID)).removeConcrete(0, -1);
			assert(!(o instanceof AbstractNode));
			removeAbstract(0);
		}
		else{
			removeConcrete(first, 0);
			if(combo != null)
				combo.getArrayList().removeAbstract(0);
		}				
		
		return (T)o;
	}
	
	
	
	@Override
	public final T removeLast(){
		if(size == 0){
			throw new NoSuchElementException();
		}
		
		modCount++;
		
		Object o = last.data;
		
		// localSize keeps the count from before removal, because removeConcrete lowers size before
		// the array list is told which index went.
		int localSize = size;
		if(o instanceof AbstractNode){
			int conID = ((AbstractNode)o).getConType();
			
			o = ((OptimizableList)combo.getRuntimeCollection(conID)).removeConcrete(localSize -1 , -1);
			assert(!(o instanceof AbstractNode));
			removeAbstract(localSize -1);
		}
		else{
			removeConcrete(last, localSize - 1);
			if(combo != null)
				combo.getArrayList().removeAbstract(localSize -1);
		}
		
		return (T)o;		
	}
	
	@Override
	public final void addFirst(T o){
		// A plain entry goes in front without concretizing anything, since no run needs splitting
		// to add before position 0.
		Entry<T> e = new Entry(o);
		
		modCount++;
		
		if(size == 0){
			last = e;
			first = e;
		}
		else{
			e.next = first;
			first.previous = e;
			first = e;
		}
		
		size++;
		
		// Every abstract node now starts one position later.
		for(int i = 0; i < numANodes; i++)
			aNodes[i].getPredicate().moveRight(1);
		
		if(combo != null){
			combo.getArrayList().addAbstract(0, getContainerTypeID());
		}
	}
	
	@Override
	public final void addLast(T o){
		addLastEntry(new Entry(o));
	}
	
	/**
	 * Appends an entry and mirrors one new position at the end of the combo's array list;
	 * readObject also appends through here while combo is null, so nothing is mirrored then.
	 */
	private final  void addLastEntry(Entry e){
		modCount++;
		
		if(size == 0){
			last = e;
			first = e;
		}
		else{
			if(last == null && size != 0){
				System.err.println(size);
			}
			
			e.previous = last;
			last.next = e;
			
			last = e;
			e.next = null;
		}
		
		size++;
		
		if(combo != null){
			combo.getArrayList().addAbstract(this.getContainerTypeID());
		}
		
		if(CoCoConfiguration.LIST_DEBUGGING_MODE)
			this.doSanityCheck();
	}
	
	@Override
	public final boolean contains(Object o){
		if(combo == null)
			return contains$CoCo(o);
		
		return combo.contains(o);
	}
	
	@Override
	public final boolean contains$CoCo(Object o){
		
		// Every run passed is fully concretized, so a search leaves those entries concrete.
		for (Entry<T> e = first; e != null; e = e.next){
			Object p = e.data;
			if(p instanceof AbstractNode)
				concretizeAll((AbstractNode)p, e);
			
			// concretizeAll put the run's first value into e, so data is read again before
			// comparing.
			p = e.data;
			
			assert(!(p instanceof AbstractNode));			
			if (java.util.Objects.equals(o, p))
				return true;
		}
		
		return false;		
	}
	
	@Override
	public final int size(){
		return size;
	}
	
	@Override
	public final int size$CoCo(){
		return size;
	}
	
	@Override
	public final boolean add(T o){
		if(combo == null)
			return add$CoCo(o);
		
		return combo.add(o);		
	}
	
	@Override
	public final boolean add$CoCo(Object o){
		addLastEntry(new Entry(o));
		return true;
	}
	
	@Override
	public final boolean remove(Object o){
		if(this.combo == null){
			return remove$CoCo(o);
		}
		else{
			return combo.remove(o);
		}
	}
		
	/**
	 * Walks from the front concretizing each run it meets, so index stays equal to the position of
	 * e, and removes the first entry equal to o under Objects.equals, which also matches null.
	 */
	@Override
	public final boolean remove$CoCo(Object o){
		Entry e = first;
		
		int index = 0;

		while(e != null){
			Object p = e.data;
			if(p instanceof AbstractNode)
				concretizeAll((AbstractNode)p, e);
			
			assert(!(e.data instanceof AbstractNode));
			
			if(java.util.Objects.equals(o, e.data)){
				removeConcrete(e, index);
				if(combo != null)
					combo.getArrayList().removeAbstract(index);
				
				return true;
			}
			
			e = e.next;
			index++;						
		}
		
		return false;
	}
	
	@Override
	public final boolean addAll(Collection<? extends T> c){
		// An empty source returns false before routing, so the combo never sees it.
		if(c.size() == 0)
			return false;
		
		if(combo == null){
			return addAll$CoCo(c);
		}
		
		return combo.addAll(c);
	}
	
	@Override
	public final boolean addAll$CoCo(Collection c){
		return addAll$CoCo(size, c);
	}
	
	@Override
	public final boolean addAll(int index, Collection<? extends T> c){
		if(c.size() == 0)
			return false;
		
		if(combo == null){
			return addAll$CoCo(index, c);
		}
		
		return combo.addAll(index, c);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public final boolean addAll$CoCo(int index, Collection c){
		checkBoundsInclusive(index);
		
		// An optimizable source is concretized before its size and iterator are read.
		if(c instanceof OptimizableCollection)
			((OptimizableCollection)c).concretizeCollection();	
		
		int csize = c.size();
		
		if(csize == 0){
			return false;
		}
		
		final Iterator<? extends T> itr = c.iterator();
		
		Entry<T> after = null;
		Entry<T> before = null;
		
		if (index != size) {
			// Called only for its side effect: if index lies in a run, that run is concretized or
			// split so getEntry returns a plain entry.
			getWithoutCheck(index);
			after = getEntry(index);	
			assert(!(after.data instanceof AbstractNode));
			before = after.previous;
		}
		else{
			before = last;
		}
		
		Entry<T> e = new Entry<T>(itr.next());
		e.previous = before;
		Entry<T> prev = e;
		Entry<T> firstNew = e;
		
		for (int pos = 1; pos < csize; pos++) {
			e = new Entry(itr.next());
			e.previous = prev;
			prev.next = e;
			prev = e;
		}
				
		modCount++;
		size += csize;
		
		// Abstract nodes behind the new chain move right by its length.
		for(int i = 0; i < numANodes; i++){
			Predicate p = aNodes[i].getPredicate();
			if(p.getFirstElementRepresented() > index)
				p.moveRight(csize);
		}
		
		prev.next = after;
		if (after != null)
			after.previous = e;
		else
			last = e;
		
		if (before != null)
			before.next = firstNew;
		else
			first = firstNew;
		
		
		if(combo != null)
			combo.getArrayList().addAbstract(index, index + csize - 1, getContainerTypeID());
		
		if(CoCoConfiguration.LIST_DEBUGGING_MODE)
			this.doSanityCheck();
		
		return true;
	}
	
	@Override
	public final void clear(){
		if(combo != null)
			combo.clear();
		else
			clear$CoCo();
	}
	
	/**
	 * Empties the chain and the node table only when there is something to clear, so clearing an
	 * empty list leaves modCount alone; the array list is cleared only when the combo's active
	 * collection is this list.
	 */
	@Override
	public final void clear$CoCo(){
		if(this.size > 0){
			modCount++;
			
			this.first =null;
			this.last = null;
			
			// aNodes is only allocated when the optimisation is enabled
			if(this.aNodes != null)
				Arrays.fill(this.aNodes, 0, this.numANodes, null);
					
			this.numANodes = 0;
			this.size = 0;
			
			if(combo != null && combo.getActiveCollection() == this){
				combo.getArrayList().clear$CoCo();
			}
		}
	}
	
	@Override
	public final T get(int index) {
		if(combo == null){
			return get$CoCo(index);
		}
		else{
			return (T)combo.get(index);
		}
	}
	
	@Override
	public final T get$CoCo(int index){
		checkBoundsExclusive(index);
		return getWithoutCheck(index);
	}
	
	@Override
	public final T set(int index, T o) {
		if(combo == null){
			return (T)set$CoCo(index, o);
		}
		else{
			return (T)combo.set(index, o);
		}
	}
	
	@Override
	public final Object set$CoCo(int index, Object o) {
		checkBoundsExclusive(index);
			
		Entry<T> e = getEntry(index);
			
		Object old = e.data;
		
		if(old instanceof AbstractNode){
			old = getWithoutCheck(e, index);
		}
		
		//after concretisation, everything must be the same as before
		e = getEntry(index);
		e.data = o;
	    
	    return old;
	}
	
	@Override
	public final void add(int index, T o){
		if(combo == null)
			add$CoCo(index, o);
		else
			combo.add(index, o);
	}
	
	@Override
	public final void add$CoCo(int index, Object o){
		checkBoundsInclusive(index);
		
		if(CoCoConfiguration.LIST_DEBUGGING_MODE)
			this.doSanityCheck();
		
		Entry<T> e = new Entry<T>(o);
		
		if(index < size){
			modCount++;
			
			Entry<T> after = getEntry(index);
			if(after.data instanceof AbstractNode){
				getWithoutCheck(after, index);
				after = getEntry(index);
				assert(!(after.data instanceof AbstractNode));
			}
			
			e.next = after;
			e.previous = after.previous;
			
			if (after.previous == null)
				first = e;
			else
				after.previous.next = e;
			
			after.previous = e;
			size++;
			
			//shift the abstract nodes behind the new element
			for(int i = 0; i < numANodes; i++){
				AbstractNode an = aNodes[i];
				Predicate p = an.getPredicate();
				
				if(p.getFirstElementRepresented() > index){
					p.moveRight(1);
				}
			}
			
			if(combo != null)
				combo.getArrayList().addAbstract(index, getContainerTypeID());
			
		}
		else
			addLastEntry(e);
		
		if(CoCoConfiguration.LIST_DEBUGGING_MODE)
			this.doSanityCheck();
	}
	
	@Override
	public final T remove(int index){
		if(combo == null)
			return (T)remove$CoCo(index);
		else
			return (T)combo.remove(index);
	}
	
	/**
	 * Same split as removeFirst: a position inside a run is taken from the container that holds it
	 * and removeAbstract shortens the run here, while a plain entry is unlinked with index
	 * shifting and mirrored into the array list.
	 */
	@Override
	public final Object remove$CoCo(int index){
		if(CoCoConfiguration.LIST_DEBUGGING_MODE)
			this.doSanityCheck();
		
		checkBoundsExclusive(index);		
		
		Entry<T> e = getEntry(index);
		
		Object o = e.data;
		
		if(o instanceof AbstractNode){	
			int conID =  ((AbstractNode)o).getConType();
			
			o = ((OptimizableList)combo.getRuntimeCollection(conID)).removeConcrete(index, -1);
			
			removeAbstract(index);
		}
		else{
			removeConcrete(e, index);
				
			if(combo != null){
				combo.getArrayList().removeAbstract(index);
			}
		}		
		
		if(CoCoConfiguration.LIST_DEBUGGING_MODE)
			this.doSanityCheck();
		
		return o;		
	}

	
	@Override
	public final int indexOf(Object o){
		if(combo == null){
			return indexOf$CoCo(o);
		}
		else{
			return combo.indexOf(o);
		}
	}
	
	/**
	 * index counts one per entry and each run met is resolved at index, the position e is taken to
	 * hold; a plain entry is compared directly. Returns -1 when nothing matches.
	 */
	@Override
	public final int indexOf$CoCo(Object o) {
		int index = 0;
		for (Entry<T> e = first; e != null; e = e.next){
			Object p = e.data;
			
			if(p instanceof AbstractNode){
				p = getWithoutCheck(e, index);
			}
			
			if (java.util.Objects.equals(o, p))
				return index;
			index++;
		}
		return -1;
	}
	
	@Override
	public final int lastIndexOf(Object o){
		if(combo == null)
			return lastIndexOf$CoCo(o);
		else
			return combo.lastIndexOf(o);
	}
	
	@Override
	public final int lastIndexOf$CoCo(Object o) {
		// Counts down from size - 1, one per entry, so a run met here is resolved at index, its
		// last position at that point.
		int index = size - 1;
		
		for (Entry<T> e = last; e != null; e = e.previous) {
			Object p = e.data;
			// Concretizing leaves e at the start of the run, so the walk goes on from the entry that
			// now holds index.
			if(p instanceof AbstractNode){
				p = getWithoutCheck(e, index);
				e = getEntry(index);
			}
			
			if (java.util.Objects.equals(o, p))
				return index;
			index--;
		}
		return -1;
	}	
	
	@Override
	public final ListIterator<T> listIterator(int index){
		if(combo == null){
			return listIterator$CoCo(index);
		}
		else{
			return combo.listIterator(index);
		}
	}
	
	/**
	 * The whole list is concretized and detached from the combo first, because the iterator reads
	 * entry data directly.
	 */
	@Override
	public final ListIterator<T> listIterator$CoCo(int index){
		checkBoundsInclusive(index);
		this.concretizeCollection();
		
		return new LinkedListItr<>(index);		
	}
	
	
	@Override
	public final Object clone(){
		System.err.println("Clone detected!");
		// super.clone copies every field, so the copy is first emptied and detached from the combo
		// and then takes this list's elements.
		LinkedList<T> clone = (LinkedList<T>)super.clone();
		clone.set();
		for(Object o : this)
			clone.add$CoCo(o);
		return clone;
	}
	
	/**
	 * Concretizing first means each entry holds one value, so data can be copied one per position.
	 */
	@Override
	public final Object[] toArray(){
		this.concretizeCollection();
		
		Object[] array = new Object[size];
		
		Entry<T> e = first;
		for (int i = 0; i < size; i++) {
			array[i] = e.data;
			e = e.next;
		}
		
		return array;		
	}
	
	@Override
	public final Object[] toArray$CoCo(){
		throw new RuntimeException("this method will never be reached!");		
	}
	
	@Override
	public final Object[] toArray(Object[] a){
		if(combo == null){
			return toArray$CoCo(a);
		}
		else{
			return combo.toArray(a);
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public final Object[] toArray$CoCo(Object[] a){
		this.concretizeCollection();
		
		// Standard toArray(T[]) rule: a shorter array is replaced by a new one of the same
		// component type and length size, and a longer one gets null just after the last element.
		// Example: length 5 and size 3 sets a[3] to null and leaves a[4] as it was.
		if (a.length < size)
			a = (Object[])Array.newInstance(a.getClass().getComponentType(), size);
		else if (a.length > size)
			a[size] = null;
		
		Entry<T> e = first;
		for (int i = 0; i < size; i++) {
			a[i] = e.data;
			e = e.next;
		}
		
		return a;		
	}
	
	@Override
	public final boolean offer(T value){
		return add(value);
	}
	
	@Override
	public final T element(){
		return getFirst();
	}
	
	/**
	 * peek, poll, peekLast and pollLast return null on an empty list, while element, remove, pop
	 * and the getFirst and removeFirst family throw NoSuchElementException.
	 */
	@Override
	public final T peek(){
		if(size == 0)
			return null;
		return getFirst();
	}
	
	@Override
	public final T poll(){		
		if(size == 0)
			return null;		

		return removeFirst();
	}
	
	@Override
	public final T remove(){
		return removeFirst();
	}
	
	/**
	 * The stream holds the default fields, then size, then each value in order; concretizing first
	 * turns runs into values when a combo is attached.
	 */
	private final void writeObject(ObjectOutputStream s) throws IOException{
		this.concretizeCollection();
		
		// Write out any hidden serialization magic
        s.defaultWriteObject();

        // Write out size
        s.writeInt(size);

        // Write out all elements in the proper order.
        for (Entry<T> e = first; e != null; e = e.next){
            s.writeObject(e.data);
        }		
	}
	
	/**
	 * Transient fields come back empty, so appending size values through addLastEntry rebuilds the
	 * chain with combo null, and the list then runs on the $CoCo paths.
	 */
	private final void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException{
		// Read in any hidden serialization magic
        s.defaultReadObject();
        
        int i = s.readInt();

        while (--i >= 0){
            addLastEntry(new Entry<T>(s.readObject()));
        }
        
        combo = null;
	}
	
	/**
	 * Cursor sitting between previous and next, with position the index of next. It reads entry
	 * data directly, which is why listIterator$CoCo concretizes the list before making one.
	 * knownMod follows the iterator's own changes: removeEntry raises modCount once through
	 * removeConcrete and add raises it once, and both raise knownMod to match.
	 */
	private final class LinkedListItr<I> implements ListIterator<I> {
		private int knownMod;
		private Entry<I> next;
		private Entry<I> previous;
		private Entry<I> lastReturned;
		private int position;
		
		LinkedListItr(int index){
			knownMod = modCount;
			if(index == size){
				next = null;
				previous = (Entry<I>)last;
			}
			else{
				next = (Entry<I>)getEntry(index);
				previous = next.previous;
			}
			position = index;
		}
			
		private void checkMod(){
			if(knownMod != modCount)
				throw new ConcurrentModificationException();
		}

		
		@Override
		public int nextIndex(){
			return position;
		}
		
		@Override
		public int previousIndex(){
			return position-1;
		}
		
		@Override
		public boolean hasNext() {
			if(next != null)
				return true;
			return false;
		}
	
		@Override
		public boolean hasPrevious(){
			if(previous != null)
				return true;
			return false;
		}
	
		@Override
		public I next() {
			checkMod();
			
			if(next == null)
	            throw new NoSuchElementException();
            position++;
            lastReturned = previous = next;
            next = lastReturned.next;
            return (I)lastReturned.data;
		}
	
		@Override
		public I previous(){
			checkMod();
			
			if(previous == null)
	            throw new NoSuchElementException();
			position--;
			lastReturned = next = previous;
			previous = lastReturned.previous;
			return (I)lastReturned.data;
		}
	
		/**
		 * After next(), lastReturned equals previous and sits at position - 1, so position drops
		 * first and then names it; after previous() it equals next and already sits at position.
		 * Example: next() from position 2 moves to 3, and remove() brings position back to 2 and
		 * removes index 2.
		 */
		@Override
		public void remove() {
			checkMod();
			if(lastReturned == null)
		            throw new IllegalStateException();
		        if(lastReturned == previous)
		            position--;
		        next = lastReturned.next;
		        previous = lastReturned.previous;
		        
		        removeEntry((Entry<T>)lastReturned, position);
		        knownMod++;
		        lastReturned = null;			
		}
	
		/**
		 * Links the new entry between previous and next, leaving the cursor after it. The array
		 * list is told of the new position at the current index before size and position advance.
		 */
		@Override
		public void add(I o){
			checkMod();
			
			modCount++;
			knownMod++;
			if(combo != null)
				combo.getArrayList().addAbstract(position, getContainerTypeID());
			size++;
			position++;
			
			Entry<I> e = new Entry<I>(o);
			e.previous = previous;
			e.next = next;
			
			if(previous != null)
				previous.next = e;
			else
				first = (Entry<T>)e;
			
			if(next != null)
				next.previous = e;
			else
				last = (Entry<T>)e;
			
			previous = e;
			lastReturned = null;			
		}
	
		/**
		 * Writes into the last returned entry without touching modCount, since positions do not
		 * change, and nothing is mirrored into the combo.
		 */
		@Override
		public void set(I o){
			checkMod();
			 
			if(lastReturned == null)
	            throw new IllegalStateException();
			 
	        lastReturned.data = o;	
		}
		
	}
	
	/**
	 * Concretizes first, then walks from last through previous, with position the index of the
	 * entry next() will return. After next() position is one below the returned entry, so remove
	 * passes position + 1: with size 3 the first next() returns index 2 and leaves position at 1,
	 * and remove deletes index 2.
	 */
	@Override
	public final Iterator<T> descendingIterator(){
        concretizeCollection();
		return new Iterator<T>(){
			private int knownMod;
			private Entry<T> next;
			private Entry<T> lastReturned;
			private int position;
			
			{
				knownMod = modCount;
				next = last;
				position = LinkedList.this.size() - 1;
			}
			
			private void checkMod(){
				if(knownMod != modCount)
					throw new ConcurrentModificationException();
			}
	
			@Override
			public boolean hasNext() {
				if(next != null)
					return true;
				return false;
			}
	
			@Override
			public T next() {
				checkMod();
				
				if(next == null)
		            throw new NoSuchElementException();
	            position--;
	            lastReturned = next;
	            next = lastReturned.previous;
	            return (T)lastReturned.data;
			}
	
			@Override
			public void remove() {
				checkMod();
				
				if(lastReturned == null)
			            throw new IllegalStateException();
			        
			        removeEntry(lastReturned, position + 1);
			        lastReturned = null;
			        knownMod++;
			}			
		};
	}
		
	@Override
	public final boolean offerFirst(T value){
		addFirst(value);
		return true;
	}
	
	@Override
	public final boolean offerLast(T value){
		return add(value);
	}
	
	@Override
	public final T peekFirst(){
		return peek();
	}
	
	@Override
	public final T peekLast(){
		if(size == 0)
			return null;
		return getLast();
	}
	
	@Override
	public final T pollFirst(){
		return poll();
	}
	
	@Override
	public final T pollLast(){
		if(size == 0)
			return null;
		return removeLast();
	}
	
	@Override
	public final T pop(){
		return removeFirst();
	}
	
	@Override
	public final void push(T value){
		addFirst(value);
	}
		
	@Override
	public final boolean removeFirstOccurrence(Object o){
		return remove(o);
	}
	
	/**
	 * Walks backward with index the position of e. When e is a run, index is its last position;
	 * getWithoutCheck resolves that position and rewrites the chain, so e is re-found as the entry
	 * before the last one visited, or as last when none was visited, and now holds index. The
	 * matching entry goes through removeEntry, which mirrors the removal.
	 */
	@Override
	public final boolean removeLastOccurrence(Object o){
		Entry e = last;
		
	
		int index = size;
		Entry next = null;
		while(e != null){
			Object p = e.data;
			index--;
			if(p instanceof AbstractNode){
				p = getWithoutCheck(index);
				
				if(next == null){
					e = last;
				}
				else{
					e = next.previous;
				}
			}
	
			if(java.util.Objects.equals(o, p)){
				removeEntry(e, index);
				return true;
			}
			
			next = e;			
			e = e.previous;			
		}
		
		return false;
	}
		
	/**
	 * Replaces a run by its values in place: the node leaves the node table, its entry takes the
	 * first value, new entries after it take the rest, the old successor is relinked to the last
	 * of them, and that last entry is returned. Size is unchanged since it already counted the
	 * run's positions. Example: a run yielding [x, y, z] turns its entry into x, adds y and z
	 * after it and returns the z entry.
	 */
	private final Entry concretizeAll(AbstractNode an, Entry<T> entry){
		Statistics.Timer timer = null;
		if(CoCoConfiguration.STAT_ENABLED){
			timer = Statistics.v().getTimer("concretization");
			timer.startTimer();
		}
		
		Object[] elements = an.concretize(combo, this.getContainerTypeID());
		
		assert(elements.length > 0);
		
		int i = -1;
		AbstractNode n;
	
		// The node is found by equals and removed from the table by shifting the later slots left
		// one.
		for(i = 0; i < numANodes; i++){
			n = aNodes[i];	
			if(n.equals(an)){	
				break;
			}
		}
		
		assert(i != -1);
				
		int l = numANodes - i - 1;
		if(l > 0)
			System.arraycopy(aNodes, i+1, aNodes, i, l);	
		aNodes[--numANodes] = null;
				
		entry.data = elements[0];
		Entry after = entry.next;
		for(int j = 1; j < elements.length; j++){
			Entry<T> e = new Entry<T>(elements[j]);	
			e.next = entry.next;
			entry.next = e;
			e.previous = entry;
			entry = e;
		}
		
		if(after != null)
			after.previous = entry;
		else
			this.last = entry;
		
		if(CoCoConfiguration.LIST_DEBUGGING_MODE)
			this.doSanityCheck();
		
		if(CoCoConfiguration.STAT_ENABLED)
			timer.endTimerAndAccumulate();
		
		return entry;
	}
	
	/**
	 * Resolves the single position i inside a run without concretizing the rest. The run is split
	 * by a one-position predicate, the piece equal to it is concretized to one value, and the
	 * other pieces stay abstract. The old node's table slot is removed when no pieces remain,
	 * reused by the one remaining piece, or turned into two slots for pieces on both sides,
	 * growing the array by 1.5 when full. The chain is rewritten with entry and up to two new
	 * entries carrying the pieces in returned order, the value in slot num.
	 */
	private final T splitAndConcretize(AbstractNode an, int i, Entry<T> entry){
		Statistics.Timer timer = null;
		if(CoCoConfiguration.STAT_ENABLED){
			timer = Statistics.v().getTimer("concretization");
			timer.startTimer();
		}
		
		SingleValuePredicate sp = new SingleValuePredicate(i, an.getPredicate().getContainerDomain());
		
		AbstractNode[] nodes = an.splitContiguousRegion(sp);
	
		assert (nodes != null);
		
		Object[] elements = null;
		int num = 0;
		for(int j = 0; j < nodes.length; j++){
			AbstractNode n = nodes[j];
			if(n.getPredicate().equals(sp)){
				elements = n.concretize(combo, getContainerTypeID());
				assert(elements.length == 1);
				num = j;
				break;
			}
		}
		
		// pos is the table slot of an; if several slots are equal the last one wins, and 0 stays
		// when none matches.
		int pos = 0;
		
		for(int j = 0; j < numANodes; j++){
			AbstractNode n = aNodes[j];
			if(n.equals(an))
				pos = j;
		}
		
		if(nodes.length == 1){
			if(pos != numANodes)
				System.arraycopy(aNodes, pos + 1, aNodes, pos, numANodes - pos -1);
			aNodes[--numANodes] = null;
		}
		else if(nodes.length == 2){	
			aNodes[pos] = nodes[1-num];
		}
		else if(nodes.length == 3){
			int newL = numANodes + 1;
			
			if(newL == aNodes.length){
				//run time for ensure capacity
				AbstractNode[] arr = new AbstractNode[(int)(newL*1.5)];				
				System.arraycopy(aNodes, 0, arr, 0, pos);
				System.arraycopy(aNodes, pos + 1, arr, pos + 2, numANodes - pos -1);
				aNodes = arr;
			}
			else{
				System.arraycopy(aNodes, pos+1, aNodes, pos+2, numANodes - pos -1);
			}
		
			aNodes[pos] = nodes[0];
			aNodes[pos+1] = nodes[2];
			++numANodes;
		}		
		
		Object result = elements[0];		
		
		Entry after = entry.next;
		
		// Example: if a run 4..9 comes back for i = 6 as pieces 4..5, 6 and 7..9, num is 1, so
		// entry keeps 4..5, a new entry holds the value and another holds 7..9, matching the two
		// table slots set above.
		if(num == 0){
			entry.data = result;			
			for(int j = 1; j < nodes.length; j++){
				Entry<T> e = new Entry<T>(nodes[j]);			
				
				e.next = entry.next;
				e.previous = entry;
				
				entry.next = e;
				entry = e;			
			}
			
			if(after != null){
				after.previous = entry;
			}
			else{
				last = entry;
			}
		}
		else if(num == 1){
			entry.data = nodes[0];
			Entry<T> e = new Entry<T>(result);
			e.next = entry.next;
			e.previous = entry;
			entry.next = e;
			
			if(nodes.length == 3){
				Entry<T> e2 = new Entry<T>(nodes[2]);
				e2.next = e.next;
				e2.previous = e;
				e.next = e2;
				
				if(after != null){
					after.previous = e2;
				}
				else{
					last = e2; 
				}				
			}
			else{
				if(after != null){
					after.previous = e;
				}
				else{
					last = e;
				}								
			}
		}
		else if(num == 2){
			entry.data = nodes[0];
			
			Entry<T> e = new Entry<T>(nodes[1]);
			e.next = entry.next;
			e.previous = entry;
			entry.next = e;
			
			Entry<T> e2 = new Entry<T>(result);
			e2.next = e.next;
			e2.previous = e;
			e.next = e2;
			
			if(after != null){
				after.previous = e2;
			}
			else{
				last = e2;
			}			
		}
		
		if(CoCoConfiguration.LIST_DEBUGGING_MODE)
			this.doSanityCheck();
		
		if(CoCoConfiguration.STAT_ENABLED)
			timer.endTimerAndAccumulate();
		
		return (T)result;
	}
	
	/**
	 * Returns the value at index given the entry that holds it; a plain entry just gives its data.
	 * Inside a run, unless the mode is concretize-all or the node count has reached its limit,
	 * only that position is split out; otherwise the whole run is concretized and the value is
	 * found by walking from the nearer end of the new entries. Example: a run 10..19 with index 17
	 * has offset 7, not below 10 / 2, so the walk goes back 19 - 17 = 2 steps from the last new
	 * entry.
	 */
	@Inline
	private final T getWithoutCheck(Entry entry, int index){
		Object o = entry.data;
		if(o instanceof AbstractNode){
			AbstractNode an = (AbstractNode)o;
			// The predicate is read before concretizing, so its bounds still describe the run
			// after the node has left the table.
			Predicate pred = an.getPredicate();
			
			int offset = index - pred.getFirstElementRepresented();
										
			if(CoCoConfiguration.LIST_CONCRETIZATION_MODE != DomainConstant.LIST_MODE_CONCRETIZE_ALL
					&& numANodes < CoCoConfiguration.LIST_MAX_NUM_ABSTRACT_NODE){ 
				return (T) splitAndConcretize(an, index, entry);
			}
			
			Entry end = concretizeAll(an, entry);
			Entry start = entry;
			Entry curr = null;
			
			if(offset < (pred.getNumElementsRepresented()/2)){
				curr = start;				 	
				for(int j = 0; j < offset; j++){
					curr = start.next;
					start = curr;					
				}				
			}
			else{
				curr = end;
				offset = pred.getLastElementRepresented() - index;
				for(int j = 0; j < offset; j++){
					curr = end.previous;
					end = curr;
				}
			}
			
			o = curr.data;
						
			assert(!(o instanceof AbstractNode));
								
			return (T)o;		
		}
		
		if(CoCoConfiguration.LIST_DEBUGGING_MODE)
			this.doSanityCheck();
		
		return (T)o;
	}
	
	
	@Inline
	private final T getWithoutCheck(int index){
		Entry entry = getEntry(index);
		if(CoCoConfiguration.LIST_DEBUGGING_MODE)
			this.doSanityCheck();
		return getWithoutCheck(entry, index);
	}
				
	/**
	 * Turns every run back into values, empties the node table, tells the array list to treat all
	 * size positions as abstract, and detaches the combo, after which the public methods take the
	 * $CoCo paths. Without a combo, or with no runs, it does nothing, and in the second case the
	 * combo stays attached.
	 */
	@Override
	public final void concretizeCollection() {
		if(this.combo == null || numANodes == 0){
			return;
		}
		
		combo.switchContainer(this.getContainerTypeID());
		
		for(Entry<T> e = first; e != null;){
			Object o = e.data;
			
			// next is saved before concretizing because concretizeAll inserts the run's other
			// values after e; they are already values and are skipped.
			Entry next = e.next;
			if(o instanceof AbstractNode){
				concretizeAll((AbstractNode)o, e);	
			}
			
			e = next;
		}
		
		this.numANodes = 0;
		Arrays.fill(aNodes, null);
		
		if(combo != null){
			combo.getArrayList().abstractAll(size, this.getContainerTypeID());
		}
		
		combo = null;
	}	
	
	@Override
	public final int getContainerTypeID(){
		return DomainConstant.LIST_LINKED_LIST;
	}
	
	/**
	 * Collects the values at the positions of p, which must all be plain entries, and marks those
	 * positions as held by toConType: their entries are replaced by one abstract entry for p,
	 * merged with abstract neighbours, with positions unchanged. Example: p covering 3..5 returns
	 * three values and leaves one entry for 3..5.
	 */
	@Override
	public final Object[] getConcreteNodes(Predicate p, int toConType) {
		if(CoCoConfiguration.LIST_DEBUGGING_MODE){
			this.doSanityCheck();
			if(this.size() != combo.getRuntimeCollection(toConType).size$CoCo()){
				System.err.println("size: " + this.size() + "  newsize: " + combo.getRuntimeCollection(toConType).size$CoCo());	
			}
		}
				
		int length = p.getNumElementsRepresented();
		Object[] obj = new Object[length];
							
		Entry start = getEntry(p.getFirstElementRepresented());
		Entry e = start;
		assert(!(e.data instanceof AbstractNode));
		obj[0] = e.data;
		
		for(int j = 1; j < obj.length; j++){
			e = e.next;
			assert(e != null);
			assert(!(e.data instanceof AbstractNode));
			obj[j] = e.data;
		}
		
		addAbstractNode(start.previous, e.next, p, toConType, false);

		if(CoCoConfiguration.LIST_DEBUGGING_MODE)
			this.doSanityCheck(toConType);

		return obj;
	}
		
	/**
	 * Marks positions pStart..pEnd as held by container conType by placing one abstract entry
	 * between pre and post; whatever lay between them is dropped. An abstract neighbour on either
	 * side is merged, so two abstract entries never end up adjacent. With insertOrReplace the
	 * positions are new, so every later node moves right by their count; without it no index
	 * changes.
	 */
	private final void addAbstractNode(Entry pre, Entry post, int pStart, int pEnd, int conType, boolean insertOrReplace){
		
		AbstractNode node = null;
		int length = pEnd - pStart +1;
		// numExtraElements counts how many nodes the table gains: 1 for a new node, 0 after
		// merging into an abstract pre, and -1 when the post node is merged as well, which then
		// drops its slot.
		int numExtraElements = 1;
		
		boolean noNeedToAdd = false;
		int i = 0;
		// Finds the first tracked node whose run ends at or after pStart, and i becomes the slot
		// for a new node. If that node already covers pStart, the insertion lands inside it and its
		// run just grows.
		for(; i < numANodes; i++){
			AbstractNode an = aNodes[i];
			Predicate predicate = an.getPredicate();
			
			int fir = predicate.getFirstElementRepresented();
			int la = predicate.getLastElementRepresented();
			
			if(pStart <= la){
				if(pStart >= fir){
					//check whether the existing aNode contain our predicate.
					noNeedToAdd = true;
					assert(insertOrReplace);
					// expand and shrink may hand back the same predicate or a new one, so
					// setPredicate is called only when the reference changed.
					Predicate newP = predicate.expand(length);
					if(predicate != newP){
						aNodes[i].setPredicate(newP);	
					}
					i++;
				}
				break;
			}
		}
		
		if(insertOrReplace){
			//adjust right side
			for(int j = i; j < this.numANodes; j++){
				aNodes[j].getPredicate().moveRight(length);
			}
		}
		
		if(!noNeedToAdd){
			Entry en;
			if(pre != null){
				Object o = pre.data;
				if(o instanceof AbstractNode){
					AbstractNode an = (AbstractNode)o;
					Predicate preP = an.getPredicate();
					assert(preP.getLastElementRepresented() + 1 == pStart);
					Predicate newP = preP.expand(length);
					if(newP != preP){
						an.setPredicate(newP);
					}
					
					en = pre;
					pre.next = post;
					if(post != null)
						post.previous = pre;
					else
						this.last = pre;
					
					numExtraElements--;
				}
				else{
					Predicate p = new RegularPredicate(pStart, pEnd, 0);				
					
					node = new AbstractNode(p, conType);
					
					Entry e = new Entry(node);
					e.next = post;
					pre.next = e;
					e.previous = pre;
					if(post != null){
						post.previous = e;
					}
					else{
						this.last = e;
					}					
					en = e;
				}
			}
			else{
				Predicate p = new RegularPredicate(pStart, pEnd, 0);				
								
				node = new AbstractNode(p, conType);
				
				Entry e = new Entry(node);
				e.next = post;
				this.first = e;
				e.previous = null;
				
				if(post != null){
					post.previous = e;
				}
				else{
					this.last = e;
				}
				
				en = e;
			}
			
			AbstractNode enNode = (AbstractNode)en.data;
			Predicate pp = enNode.getPredicate();
			// Example, replacing position 3 between runs 0..2 and 4..6: the search stops at i = 1,
			// pre grows to cover 3 and then post's run, numExtraElements goes 1, 0, -1, and slot 1
			// is dropped, leaving one node for the whole range.
			if(post != null){
				Object o = post.data;
				if(o instanceof AbstractNode){
					assert(o == aNodes[i]);
					AbstractNode an = (AbstractNode)o;
					Predicate postP = an.getPredicate();
					assert(pp.getLastElementRepresented() + 1 == postP.getFirstElementRepresented());
					Predicate newP = pp.expand(postP.getNumElementsRepresented());
					if(newP != pp){
						((AbstractNode)en.data).setPredicate(newP);
					}
					
					en.next = post.next;
					
					if(post.next != null){
						post.next.previous = en;
					}
					else{
						this.last = en;
					}
					if(--numExtraElements == 0)
						aNodes[i] = enNode;
				}
			}
				
			// Applies the count: the first node goes into an empty table, a new node is inserted
			// at slot i (growing the array by 1.5 when it would fill), or, when both neighbours
			// merged, the post node's slot i is dropped.
			if(numExtraElements != 0){
				if(numANodes == 0){
					assert(numExtraElements == 1);
					assert(node != null);
					aNodes[0] = node;
					numANodes++;
				}
				else if(numExtraElements == 1){
					int newL = numANodes + 1;
					if(newL >= aNodes.length){
						//run time for ensure capacity
						AbstractNode[] arr = new AbstractNode[(int)(newL*1.5)];	
						if(i > 0)
							System.arraycopy(aNodes, 0, arr, 0, i);
						System.arraycopy(aNodes, i, arr, i + 1, numANodes - i);
						assert(node != null);
						arr[i] = node;					
						aNodes = arr;
					}
					else{
						System.arraycopy(aNodes, i, aNodes, i + 1, numANodes - i);
						assert node != null;
						aNodes[i] = node;
					}
										
					numANodes++;
				}
				else{
					assert(i > 0);
					int l = numANodes - i - 1;
					if(l > 0)
						System.arraycopy(aNodes, i+1, aNodes, i, l);
					aNodes[--numANodes] = null;
				}
			}
		}
		
		if(!insertOrReplace && CoCoConfiguration.LIST_DEBUGGING_MODE)
			this.doSanityCheck(conType);
	}
	
	/**
	 * Same steps as the index-range form, but the run arrives as a predicate that a new node uses
	 * as is, and the slot search keys on the run's last position instead of its first.
	 */
	private final void addAbstractNode(Entry pre, Entry post, Predicate p, int conType, boolean insertOrReplace){
		
		AbstractNode node = null;
		int length = p.getNumElementsRepresented();
		int numExtraElements = 1;
		
		boolean noNeedToAdd = false;
		int pLast = p.getLastElementRepresented();
		int i = 0;
		for(; i < numANodes; i++){
			AbstractNode an = aNodes[i];
			Predicate predicate = an.getPredicate();
			
			int fir = predicate.getFirstElementRepresented();
			int la = predicate.getLastElementRepresented();
			
			if(pLast <= la){
				if(pLast >= fir){
					//check whether the existing aNode contain our predicate.
					noNeedToAdd = true;
					assert(insertOrReplace);
					Predicate newP = predicate.expand(p.getNumElementsRepresented());
					if(predicate != newP){
						aNodes[i].setPredicate(newP);	
					}
					i++;
				}
				break;
			}
		}
		
		if(insertOrReplace){
			//adjust right side
			for(int j = i; j < this.numANodes; j++){
				aNodes[j].getPredicate().moveRight(p.getNumElementsRepresented());
			}
		}
		
		if(!noNeedToAdd){
			Entry en;
			if(pre != null){
				Object o = pre.data;
				if(o instanceof AbstractNode){
					AbstractNode an = (AbstractNode)o;
					Predicate preP = an.getPredicate();
					assert(preP.getLastElementRepresented() + 1 == p.getFirstElementRepresented());
					Predicate newP = preP.expand(length);
					if(newP != preP){
						an.setPredicate(newP);
					}
					
					en = pre;
					pre.next = post;
					if(post != null)
						post.previous = pre;
					else
						this.last = pre;
					
					numExtraElements--;
				}
				else{
					node = new AbstractNode(p, conType);
					
					Entry e = new Entry(node);
					e.next = post;
					pre.next = e;
					e.previous = pre;
					if(post != null){
						post.previous = e;
					}
					else{
						this.last = e;
					}					
					en = e;
				}
			}
			else{
				node = new AbstractNode(p, conType);
				
				Entry e = new Entry(node);
				e.next = post;
				this.first = e;
				e.previous = null;
				
				if(post != null){
					post.previous = e;
				}
				else{
					this.last = e;
				}
				
				en = e;
			}
			
			AbstractNode enNode = (AbstractNode)en.data;
			Predicate pp = enNode.getPredicate();
			if(post != null){
				Object o = post.data;
				if(o instanceof AbstractNode){
					assert(o == aNodes[i]);
					AbstractNode an = (AbstractNode)o;
					Predicate postP = an.getPredicate();
					assert(pp.getLastElementRepresented() + 1 == postP.getFirstElementRepresented());
					Predicate newP = pp.expand(postP.getNumElementsRepresented());
					if(newP != pp){
						((AbstractNode)en.data).setPredicate(newP);
					}
					
					en.next = post.next;
					
					if(post.next != null){
						post.next.previous = en;
					}
					else{
						this.last = en;
					}
					if(--numExtraElements == 0)
						aNodes[i] = enNode;
				}
			}
				
			if(numExtraElements != 0){
				if(numANodes == 0){
					assert(numExtraElements == 1);
				
					assert(node != null);
					aNodes[0] = node;
					numANodes++;
				}
				else if(numExtraElements == 1){
					int newL = numANodes + 1;
					if(newL >= aNodes.length){
						//run time for ensure capacity
						AbstractNode[] arr = new AbstractNode[(int)(newL*1.5)];	
						if(i > 0)
							System.arraycopy(aNodes, 0, arr, 0, i);
						System.arraycopy(aNodes, i, arr, i + 1, numANodes - i);
						arr[i] = node;					
						aNodes = arr;
					}
					else{
						System.arraycopy(aNodes, i, aNodes, i + 1, numANodes - i);
						aNodes[i] = node;
					}
										
					numANodes++;
				}
				else{
					assert(i > 0);
					int l = numANodes - i - 1;
					if(l > 0)
						System.arraycopy(aNodes, i+1, aNodes, i, l);
					aNodes[--numANodes] = null;
				}
			}
		}
		
		if(!insertOrReplace && CoCoConfiguration.LIST_DEBUGGING_MODE)
			this.doSanityCheck();
	}
	
	/**
	 * Drops position index from the run holding it, as after removeFirst or remove$CoCo takes that
	 * value from its container. At the end of the list the last node shrinks by one or, covering
	 * only that position, its entry is unlinked and leaves the table; elsewhere
	 * removeAbstractRange does the work. The last entry must be abstract when index is size - 1.
	 */
	@Override
	public final void removeAbstract(int index) {
		if(CoCoConfiguration.LIST_DEBUGGING_MODE)
			this.doSanityCheck();
		
		if(index == size - 1){
			AbstractNode n = aNodes[numANodes-1];
			Predicate p = n.getPredicate();
			
			assert(last.data == n);
			
			if(p.getNumElementsRepresented() == 1){
				aNodes[--numANodes] = null;
				Entry e = last.previous;
				if(e != null)
					e.next = null;
				last = e;
				if(last == null){
					first = null;
					assert(size == 1);
				}
			}
			else{
				Predicate newP = p.shrink(1);
				if(newP != p){
					n.setPredicate(newP);
				}
			}
			size--;			
		}
		else{
			removeAbstractRange(index, index + 1);
		}
		
		if(CoCoConfiguration.LIST_DEBUGGING_MODE)
			this.doSanityCheck(DomainConstant.LIST_ARRAY_LIST);
	}
	
	/**
	 * Unlinks a concrete entry. A non-negative index also moves left every tracked node starting
	 * at or after index.
	 */
	public final Object removeConcrete(Entry e, int index){
		Object o = e.data;
		
		modCount++;
		
		assert(!(o instanceof AbstractNode));
		
		Entry pre = e.previous;
		Entry post = e.next;
				
		if(pre != null)
			pre.next = post;
		else
			first = post;
		
		if(post != null)
			post.previous = pre;
		else
		    last = pre;
		
		// An index of -1 leaves the table alone. Otherwise every node from the first one starting
		// at or after index gets moveLeft(1): with runs 5..7 and 10..12 and a removal at 8, the
		// search stops at the second run. When no node qualifies the loop ends at numANodes and
		// nothing moves.
		if(index != -1){
			int i = -1;
			Predicate p = null;
			for(i = 0; i < numANodes; i++){
				AbstractNode an = aNodes[i];
				p = an.getPredicate();
				if(index <= p.getFirstElementRepresented()){
					break;
				}
			}
			
			for(int j = i; j < numANodes; j++){
				AbstractNode an = aNodes[j];
				an.getPredicate().moveLeft(1);
			}
		}
		
		size--;
		
		if(CoCoConfiguration.LIST_DEBUGGING_MODE)
			this.doSanityCheck();
		
		return o;
	}
	
	/**
	 * newIndex is not used; the entry at index is unlinked with index shifting.
	 */
	@Override
	public final Object removeConcrete(int index, int newIndex) {

		Entry e = getEntry(index);
		
		return removeConcrete(e, index);
			
	}
	
	/**
	 * Removes positions start..end-1, which must lie in one run. A regular run removed whole loses
	 * its entry, a partly removed one shrinks and i moves past it, and any other predicate covers
	 * one position, whose entry is unlinked. Nodes from i on then move left by the count and size
	 * drops by it. Example: with a regular run 2..4 and a run 8..9, removing 3..3 shrinks the
	 * first by one and moves the second left one.
	 */
	@Override
	public final void removeAbstractRange(int start, int end){
		if(CoCoConfiguration.LIST_DEBUGGING_MODE)
			this.doSanityCheck();
		
		int i = -1;
		Predicate p = null;
		for(i = 0 ; i < numANodes; i++){
			AbstractNode an = aNodes[i];
			p = an.getPredicate();
			if((end-1) <= p.getLastElementRepresented()){
				if(start >= p.getFirstElementRepresented())
					break;
			}
		}
		
		int length = end - start;
				
		assert(i > -1 && i < numANodes);
		
		if(p instanceof RegularPredicate){
			if(p.getNumElementsRepresented() == length){				
				Entry en = getEntry(end);
				Entry pre = getEntry(start);
				assert(en != pre);
				assert(pre != null);
				
				en.previous = pre.previous;
				if(pre.previous != null){
					pre.previous.next = en;
				}
				else{
					first = en;
				}
				
				assert(numANodes >= i + 1);
				
				if(numANodes > (i+1)){
					System.arraycopy(aNodes, i + 1, aNodes, i, numANodes -i - 1);	
	
				}
				numANodes--;
			}
			else{
				Predicate pp = p.shrink(length);
				if(pp != p){
					aNodes[i].setPredicate(pp);
				}
				i++;
			}
		}
		else{
			assert(length == 1);
			Entry en = getEntry(end);
			
			Entry pre = en.previous;
			
			assert(pre != null);
			
			en.previous = pre.previous;
			if(pre.previous != null)
				pre.previous.next = en;
			else
				first = en;
			
			System.arraycopy(aNodes, i + 1,  aNodes, i, numANodes - i - 1);
			numANodes--;
		}
		
		for(int j = i; j < numANodes ; j++){
			AbstractNode an = aNodes[j];
			p = an.getPredicate();
			p.moveLeft(length);
		}
		
		size -= length;
		
		if(CoCoConfiguration.LIST_DEBUGGING_MODE)
			this.doSanityCheck();
	}
	
	/**
	 * Appends one position held by container activeContainerID. Example: with size 10 and a last
	 * run 5..9, the search finds no node ending at or after 10, pre is that run and grows to cover
	 * 10, and size becomes 11.
	 */
	@Override
	public final void addAbstract(int activeContainerID){
		addAbstractNode(last, null, size, size, activeContainerID, true);
		size++;
		
		if(CoCoConfiguration.LIST_DEBUGGING_MODE)
			this.doSanityCheck(activeContainerID);
	}
	
	/**
	 * At size the position joins the end; otherwise the entry now at index is passed as pre and
	 * its successor as post.
	 */
	@Override
	public final void addAbstract(int index, int activeContainerID){
		if(CoCoConfiguration.LIST_DEBUGGING_MODE)
			this.doSanityCheck();
		
		if(index == size){
			addAbstractNode(last, null, size, size, activeContainerID, true);
		}
		else{
			Entry e = getEntry(index);
			addAbstractNode(e, e.next, index, index, activeContainerID, true);
		}
		
		size++;
		
		if(CoCoConfiguration.LIST_DEBUGGING_MODE)
			this.doSanityCheck(activeContainerID);
	}
	
	/**
	 * Range form of the above: positions start..end are placed the same way, and size grows by end
	 * - start + 1.
	 */
	@Override
	public final void addAbstract(int start, int end, int activeContainerID){
		if(CoCoConfiguration.LIST_DEBUGGING_MODE)
			this.doSanityCheck();
				
		assert(end >= start);
		if(start == size){
			addAbstractNode(last, null, start, end, activeContainerID, true);
		}
		else{
			Entry e = getEntry(start);
			addAbstractNode(e, e.next, start, end, activeContainerID, true);
		}
				
		size += (end - start + 1);
		
		if(CoCoConfiguration.LIST_DEBUGGING_MODE)
			this.doSanityCheck(activeContainerID);
	}
	
	/**
	 * Makes the chain a single entry for positions 0..size-1 held by activeContainerID; this.size
	 * and the node table are left as they are.
	 */
	@Override
	public void abstractAll(int size, int activeContainerID){
		AbstractNode node = new AbstractNode(new RegularPredicate(0, size - 1, 0), activeContainerID);
		Entry e = new Entry(node);
		last = e;
		first = e;
	}
	
	/**
	 * Only for a list whose position 0 is abstract and whose predicate covers just 0: the first
	 * node's container type changes when its run covers one position.
	 */
	@Override
	public final void updateContainerIDforAbstractNode(Predicate p, int activeContainerID){
		assert(p.getNumElementsRepresented() == 1 && p.getFirstElementRepresented() == 0);
		Object o = first.data;
		assert(o instanceof AbstractNode);
		AbstractNode an = (AbstractNode)o;
		
		if(an.getPredicate().getNumElementsRepresented() == 1)
			an.setConType(activeContainerID);
	}

	@Override
	public final boolean containsAll(Collection c){
		if(combo == null){
			return containsAll$CoCo(c);
		}
		else{
			return combo.containsAll(c);
		}
	}
	
	/**
	 * Both sides are concretized, then each element of c is looked up; an empty c gives true. The
	 * loop counts c.size() elements instead of calling hasNext.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final boolean containsAll$CoCo(Collection c) {
		
		this.concretizeCollection();
		
		if(c instanceof OptimizableCollection)
			((OptimizableCollection)c).concretizeCollection();
		
		Iterator<?> itr = c.iterator();
        int pos = c.size();
        
        while (--pos >= 0) {
        	if(!contains$CoCo(itr.next()))
        		return false;
        }
        
        return true;
	}
	
	@Override
	public final boolean isEmpty(){
		if(combo == null){
			return isEmpty$CoCo();
		}
		else{
			return combo.isEmpty();
		}		
	}
	
	@Override
	public final boolean isEmpty$CoCo(){
		if(size$CoCo() == 0)
			return true;
		return false;
	}

	@Override
	public final Iterator iterator() {
		if(combo == null){
			return iterator$CoCo();
		}
		else{
			return combo.iterator();
		}
	}
	
	/**
	 * Starts at position 0 without concretizing first.
	 */
	@Override
	public final Iterator iterator$CoCo() {
		return new LinkedListItr(0);
	}
	
	@Override
	public final ListIterator listIterator(){
		if(combo == null){
			return listIterator$CoCo();
		}
		else{
			return combo.listIterator();
		}
	}
	
	@Override
	public final ListIterator listIterator$CoCo(){
		return new LinkedListItr(0);
	}
	
	/**
	 * The inherited spliterator reads the storage of java.util.LinkedList, which stays empty; this
	 * one walks iterator().
	 */
	@Override
	public final Spliterator<T> spliterator(){
		return Spliterators.spliterator(this, Spliterator.ORDERED);
	}
	
	@Override
	public final boolean removeAll(Collection c){
		if(combo == null){
			return removeAll$CoCo(c);
		}
		else{
			return combo.removeAll(c);
		}
	}
	
	/**
	 * Goes through iterator(), which is the combo's when one is attached, and removes each element
	 * contained in c; the loop runs size() times, a count fixed before any removal.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final boolean removeAll$CoCo(Collection c){
		if(c.isEmpty())
			return false;
		
		if(c instanceof OptimizableCollection)
			((OptimizableCollection)c).concretizeCollection();
		
		Iterator itr = iterator();
        boolean modified = false;
        int pos = size();
        
        while (--pos >= 0) {
            if (c.contains(itr.next())) {
                itr.remove();
                modified = true;
            }
        }
        return modified;
	}
	
	@Override
	public final boolean retainAll(Collection c){
		if(combo == null){
			return retainAll$CoCo(c);
		}
		else{
			return combo.retainAll(c);
		}
	}
	
	/**
	 * Like removeAll$CoCo with the test reversed, so an empty c removes every element and returns
	 * true for a non-empty list.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final boolean retainAll$CoCo(Collection c){
		if(c instanceof OptimizableCollection)
			((OptimizableCollection)c).concretizeCollection();
		
		final Iterator itr = iterator();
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
	
	@Override
	public final List subList(int from, int to){
		if(combo == null){
			return subList$CoCo(from, to);
		}
		else{
			return combo.subList(from, to);
		}
	}
	
	/**
	 * Concretizes and detaches first, then checks fromIndex > toIndex before the bounds, so an
	 * inverted range gives IllegalArgumentException even when also out of range; the result is a
	 * coco.util.SubList view over this list.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final List subList$CoCo(int fromIndex, int toIndex) {
        concretizeCollection();
        
        if(fromIndex > toIndex)
            throw new IllegalArgumentException(fromIndex + " > " + toIndex);
		
        if(fromIndex >= 0 && toIndex <= size())
            return new coco.util.SubList(this, fromIndex, toIndex);
		
        throw new IndexOutOfBoundsException();
	}

	@Override
	@Inline
	public final boolean needToShrink(){
		return false;
	}
	
	@Override
	public final void shrink(){
		
	}

	
	/**
	 * Cleans up and detaches the combo without concretizing, so it needs an attached combo and
	 * leaves any runs in the chain as they are.
	 */
	@Override
	public final void removeCombo(){
		this.combo.cleanUp();
		this.combo = null;
	}

    /**
     * Debug check: walks the chain asserting each run starts at the running position count and
     * matches the next aNodes slot by identity, that links agree both ways and end at last, and
     * that the total equals size. It also prints the container type to standard error on every
     * call.
     */
    private final void doSanityCheck(){
    	int count = 0;
    	Entry e = first;
    	int totalAbstracted = 0;
    	int numOfAbstractNode = 0;

    	System.err.println(getContainerTypeID() + ","); 

    	while(e != null){
    		Object o = e.data;
    		
    		if(o instanceof AbstractNode){
    			Predicate p = ((AbstractNode)o).getPredicate();
    			     	   			
    			assert(count == p.getFirstElementRepresented());
    			assert(p.getFirstElementRepresented() >= 0 && p.getLastElementRepresented() >= p.getFirstElementRepresented());
    			
    			count += p.getNumElementsRepresented();
    			   	   			
    			assert(o == aNodes[numOfAbstractNode]);
    			assert(p == aNodes[numOfAbstractNode++].getPredicate());
    		}
    		else{
    			count++;
    		}
    		
    		if(e.next == null){
    			assert(this.last == e);
    		}
    		else
    			assert(e.next.previous == e);
    		
    		e = e.next;
    	}

    	assert(count == size);
    }
    
    /**
     * Also asserts that the combo's container of type cont reports the same size as this list.
     */
    private final void doSanityCheck(int cont){
    	assert(this.size() == combo.getRuntimeCollection(cont).size$CoCo());
    	 doSanityCheck();
    }

	@Override
	public final void setActive(OptimizableCollection newCollection) {
		this.activeList = (OptimizableList)newCollection;	
	}

}
