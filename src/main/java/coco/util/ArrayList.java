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
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.vmmagic.pragma.Inline;

/**
 * List kept in its own array, container type 0. Nothing reads the storage inherited from
 * java.util.ArrayList. While a combo also holds a LinkedList, a slot may hold an AbstractNode in
 * place of an element: the node's predicate names the positions of its run and its conType the
 * container that holds them, as in LinkedList's entries.
 */
public final class ArrayList<T> extends java.util.ArrayList<T> implements OptimizableList{

	private static final long serialVersionUID = 8683452581122892189L;

	private static final int DEFAULT_CAPACITY = 10;

	/**
	 * Slots 0..size-1 hold elements or the abstract node whose run covers them.
	 */
	private transient Object[] data;
	private transient int size = 0;

	private transient ListCombo combo = null;
	/**
	 * Abstract nodes currently held in slots, in list order; slots from numANodes on are null.
	 */
	private transient AbstractNode[] aNodes = null;
	private transient int numANodes = 0;

	public ArrayList() {
		data = new Object[DEFAULT_CAPACITY];
	}

	/**
	 * A null c gives the list a combo of its own while the optimisation is enabled; a given c is
	 * joined whatever the flag, as ListCombo does for a LinkedList's partner.
	 */
	public ArrayList(ContainerCombo c){
		this();
		if(c != null){
			this.combo = (ListCombo)c;
		}
		else if(CoCoConfiguration.ENABLE_ARRAYLIST_OPT){
			this.combo = new ListCombo(this);
		}

		this.aNodes = new AbstractNode[CoCoConfiguration.LIST_MAX_NUM_ABSTRACT_NODE];
	}

	private void checkBoundsInclusive(int index) {
		if (index < 0 || index > size)
			throw new IndexOutOfBoundsException("Index: " + index +
												", Size:" + size);
	}

	private void checkBoundsExclusive(int index) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("Index: " + index +
												", Size:" + size);
	}

	/**
	 * The combo's LinkedList, which records every insertion and removal made here; null without
	 * one.
	 */
	private LinkedList linkedList(){
		if(combo == null)
			return null;
		return combo.getLinkedList();
	}

	@Override
	public final void ensureCapacity(int minCapacity) {
		int current = data.length;
		if(minCapacity > current){
			data = Arrays.copyOf(data, Math.max(current + (current >> 1), minCapacity));
		}
	}

	/**
	 * Opens k empty slots at index, moving the rest up.
	 */
	private void openSlots(int index, int k){
		ensureCapacity(size + k);
		System.arraycopy(data, index, data, index + k, size - index);
		size += k;
	}

	/**
	 * Closes k slots at index, moving the rest down.
	 */
	private void closeSlots(int index, int k){
		System.arraycopy(data, index + k, data, index, size - index - k);
		Arrays.fill(data, size - k, size, null);
		size -= k;
	}

	private AbstractNode nodeAt(int index){
		Object o = data[index];
		if(o instanceof AbstractNode)
			return (AbstractNode)o;
		return null;
	}

	private int nodeIndex(AbstractNode an){
		for(int i = 0; i < numANodes; i++){
			if(aNodes[i] == an)
				return i;
		}
		return -1;
	}

	private void insertNode(int i, AbstractNode an){
		if(numANodes == aNodes.length){
			aNodes = Arrays.copyOf(aNodes, (int)(numANodes * 1.5) + 1);
		}
		System.arraycopy(aNodes, i, aNodes, i + 1, numANodes - i);
		aNodes[i] = an;
		numANodes++;
	}

	private void removeNode(int i){
		System.arraycopy(aNodes, i + 1, aNodes, i, numANodes - i - 1);
		aNodes[--numANodes] = null;
	}

	/**
	 * Moves every node whose run starts at or after position from by delta positions.
	 */
	private void moveNodes(int from, int delta){
		for(int i = 0; i < numANodes; i++){
			Predicate p = aNodes[i].getPredicate();
			if(p.getFirstElementRepresented() >= from){
				if(delta > 0)
					p.moveRight(delta);
				else
					p.moveLeft(-delta);
			}
		}
	}

	private void grow(AbstractNode an, int k){
		Predicate p = an.getPredicate();
		Predicate newP = p.expand(k);
		if(newP != p)
			an.setPredicate(newP);
	}

	/**
	 * Marks positions start..end as held by container conType. With insert the positions are new
	 * and every later run moves up; without it they replace concrete slots. A neighbouring run of
	 * the same container takes them in, so two such runs never stand side by side.
	 */
	private void abstractRange(int start, int end, int conType, boolean insert){
		int k = end - start + 1;
		if(insert){
			openSlots(start, k);
			moveNodes(start, k);
		}

		AbstractNode left = start > 0 ? nodeAt(start - 1) : null;
		AbstractNode right = end + 1 < size ? nodeAt(end + 1) : null;
		AbstractNode node;

		if(left != null && left.getConType() == conType){
			// Also the case of new positions inside a run, which then covers both neighbours.
			node = left;
			grow(left, k);
			if(right != null && right != left && right.getConType() == conType){
				int rk = right.getPredicate().getNumElementsRepresented();
				grow(left, rk);
				Arrays.fill(data, end + 1, end + 1 + rk, left);
				removeNode(nodeIndex(right));
			}
		}
		else if(right != null && right.getConType() == conType){
			node = right;
			right.getPredicate().moveLeft(k);
			grow(right, k);
		}
		else{
			node = new AbstractNode(new RegularPredicate(start, end, 0), conType);
			int i = 0;
			while(i < numANodes && aNodes[i].getPredicate().getFirstElementRepresented() < start)
				i++;
			insertNode(i, node);
		}

		Arrays.fill(data, start, end + 1, node);
	}

	/**
	 * Drops the abstract position index from the run that covers it.
	 */
	private void dropAbstract(int index){
		AbstractNode an = nodeAt(index);
		assert(an != null);
		Predicate p = an.getPredicate();

		closeSlots(index, 1);

		if(p.getNumElementsRepresented() == 1){
			removeNode(nodeIndex(an));
		}
		else{
			Predicate newP = p.shrink(1);
			if(newP != p)
				an.setPredicate(newP);
		}

		moveNodes(index + 1, -1);
	}

	/**
	 * Takes back every element of an's run from the container that holds it.
	 */
	private final void concretizeAll(AbstractNode an){
		Statistics.Timer timer = null;
		if(CoCoConfiguration.STAT_ENABLED){
			timer = Statistics.v().getTimer("concretization");
			timer.startTimer();
		}

		int first = an.getPredicate().getFirstElementRepresented();
		Object[] nodes = an.concretize(combo, getContainerTypeID());
		assert(nodes.length == an.getPredicate().getNumElementsRepresented());

		System.arraycopy(nodes, 0, data, first, nodes.length);
		removeNode(nodeIndex(an));

		if(CoCoConfiguration.STAT_ENABLED)
			timer.endTimerAndAccumulate();
	}

	/**
	 * Takes back only the element at index; the rest of an's run stays abstract in one or two
	 * pieces.
	 */
	private final void splitAndConcretize(AbstractNode an, int index){
		Statistics.Timer timer = null;
		if(CoCoConfiguration.STAT_ENABLED){
			timer = Statistics.v().getTimer("concretization");
			timer.startTimer();
		}

		SingleValuePredicate sp = new SingleValuePredicate(index, an.getPredicate().getContainerDomain());
		AbstractNode[] pieces = an.splitContiguousRegion(sp);
		assert(pieces != null);

		int i = nodeIndex(an);
		removeNode(i);
		for(int j = 0; j < pieces.length; j++){
			AbstractNode n = pieces[j];
			Predicate p = n.getPredicate();
			if(p.equals(sp)){
				data[index] = n.concretize(combo, getContainerTypeID())[0];
			}
			else{
				insertNode(i++, n);
				Arrays.fill(data, p.getFirstElementRepresented(), p.getLastElementRepresented() + 1, n);
			}
		}

		if(CoCoConfiguration.STAT_ENABLED)
			timer.endTimerAndAccumulate();
	}

	/**
	 * Reads the element at index, taking it back first when another container holds it: the whole
	 * run, or under LIST_MODE_SPLIT_AND_CONCRETIZE only that element while fewer than
	 * LIST_MAX_NUM_ABSTRACT_NODE nodes are tracked.
	 */
	@Inline
	private final T getWithoutCheck(int index){
		Object o = data[index];
		if(o instanceof AbstractNode){
			AbstractNode an = (AbstractNode)o;
			if(CoCoConfiguration.LIST_CONCRETIZATION_MODE == DomainConstant.LIST_MODE_SPLIT_AND_CONCRETIZE
					&& numANodes < CoCoConfiguration.LIST_MAX_NUM_ABSTRACT_NODE){
				splitAndConcretize(an, index);
			}
			else{
				concretizeAll(an);
			}
			o = data[index];
		}
		return (T)o;
	}

	@Override
	public final boolean add(T o){
		if(combo == null)
			return add$CoCo(o);

		return combo.add(o);
	}

	@Override
	public final boolean add$CoCo(Object o){
		ensureCapacity(size + 1);
		data[size++] = o;
		modCount++;

		LinkedList ll = linkedList();
		if(ll != null)
			ll.addAbstract(getContainerTypeID());

		return true;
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

		if(index == size){
			add$CoCo(o);
			return;
		}

		getWithoutCheck(index);
		openSlots(index, 1);
		moveNodes(index, 1);
		data[index] = o;
		modCount++;

		LinkedList ll = linkedList();
		if(ll != null)
			ll.addAbstract(index, getContainerTypeID());
	}

	@Override
	public final boolean addAll(Collection<? extends T> c){
		if(combo == null)
			return addAll$CoCo(c);

		return combo.addAll(c);
	}

	@Override
	public final boolean addAll$CoCo(Collection c){
		return addAll$CoCo(size, c);
	}

	@Override
	public final boolean addAll(int index, Collection<? extends T> c){
		if(combo == null)
			return addAll$CoCo(index, c);

		return combo.addAll(index, c);
	}

	@Override
	public final boolean addAll$CoCo(int index, Collection c){
		checkBoundsInclusive(index);

		Object[] a = c.toArray();
		int k = a.length;
		if(k == 0)
			return false;

		if(index < size)
			getWithoutCheck(index);
		openSlots(index, k);
		moveNodes(index, k);
		System.arraycopy(a, 0, data, index, k);
		modCount++;

		LinkedList ll = linkedList();
		if(ll != null)
			ll.addAbstract(index, index + k - 1, getContainerTypeID());

		return true;
	}

	@Override
	public final void clear(){
		if(combo == null)
			clear$CoCo();
		else
			combo.clear();
	}

	@Override
	public final void clear$CoCo(){
		if(size > 0){
			modCount++;
			Arrays.fill(data, 0, size, null);
			size = 0;
			if(aNodes != null)
				Arrays.fill(aNodes, 0, numANodes, null);
			numANodes = 0;

			// The combo's LinkedList is cleared only when this list is the active collection.
			LinkedList ll = linkedList();
			if(ll != null && combo.getActiveCollection() == this)
				ll.clear$CoCo();
		}
	}

	@Override
	public final boolean contains(Object o){
		if(combo == null)
			return contains$CoCo(o);

		return combo.contains(o);
	}

	@Override
	public final boolean contains$CoCo(Object o){
		return indexOf$CoCo(o) >= 0;
	}

	@Override
	public final boolean containsAll(Collection<?> c){
		if(combo == null)
			return containsAll$CoCo(c);

		return combo.containsAll(c);
	}

	@Override
	public final boolean containsAll$CoCo(Collection c){
		for(Object o : c){
			if(!contains$CoCo(o))
				return false;
		}
		return true;
	}

	@Override
	public final T get(int index){
		if(combo == null)
			return get$CoCo(index);

		return (T)combo.get(index);
	}

	@Override
	public final T get$CoCo(int index){
		checkBoundsExclusive(index);
		return getWithoutCheck(index);
	}

	@Override
	public final int indexOf(Object o){
		if(combo == null)
			return indexOf$CoCo(o);

		return combo.indexOf(o);
	}

	@Override
	public final int indexOf$CoCo(Object o){
		for(int i = 0; i < size; i++){
			if(java.util.Objects.equals(o, getWithoutCheck(i)))
				return i;
		}
		return -1;
	}

	@Override
	public final int lastIndexOf(Object o){
		if(combo == null)
			return lastIndexOf$CoCo(o);

		return combo.lastIndexOf(o);
	}

	@Override
	public final int lastIndexOf$CoCo(Object o){
		for(int i = size - 1; i >= 0; i--){
			if(java.util.Objects.equals(o, getWithoutCheck(i)))
				return i;
		}
		return -1;
	}

	@Override
	public final boolean isEmpty(){
		if(combo == null)
			return isEmpty$CoCo();

		return combo.isEmpty();
	}

	@Override
	public final boolean isEmpty$CoCo(){
		return size == 0;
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
	public final T set(int index, T o){
		if(combo == null)
			return (T)set$CoCo(index, o);

		return (T)combo.set(index, o);
	}

	@Override
	public final Object set$CoCo(int index, Object o){
		checkBoundsExclusive(index);
		Object old = getWithoutCheck(index);
		data[index] = o;
		return old;
	}

	@Override
	public final T remove(int index){
		if(combo == null)
			return (T)remove$CoCo(index);

		return (T)combo.remove(index);
	}

	/**
	 * A position that the LinkedList holds is taken from it with removeConcrete and then dropped
	 * here, as LinkedList.remove$CoCo does from the other side.
	 */
	@Override
	public final Object remove$CoCo(int index){
		checkBoundsExclusive(index);

		Object o = data[index];

		if(o instanceof AbstractNode){
			modCount++;
			int conID = ((AbstractNode)o).getConType();
			o = combo.getRuntimeCollection(conID).removeConcrete(index, -1);
			dropAbstract(index);
		}
		else{
			removeConcrete(index, -1);

			LinkedList ll = linkedList();
			if(ll != null)
				ll.removeAbstract(index);
		}

		if(combo != null && needToShrink())
			shrink();

		return o;
	}

	@Override
	public final boolean remove(Object o){
		if(combo == null)
			return remove$CoCo(o);

		return combo.remove(o);
	}

	@Override
	public final boolean remove$CoCo(Object o){
		int index = indexOf$CoCo(o);
		if(index < 0)
			return false;

		remove$CoCo(index);
		return true;
	}

	@Override
	public final boolean removeAll(Collection<?> c){
		if(combo == null)
			return removeAll$CoCo(c);

		return combo.removeAll(c);
	}

	@Override
	public final boolean removeAll$CoCo(Collection c){
		return batchRemove(c, true);
	}

	@Override
	public final boolean retainAll(Collection<?> c){
		if(combo == null)
			return retainAll$CoCo(c);

		return combo.retainAll(c);
	}

	@Override
	public final boolean retainAll$CoCo(Collection c){
		return batchRemove(c, false);
	}

	/**
	 * Removes each element whose membership in c equals in.
	 */
	private boolean batchRemove(Collection c, boolean in){
		boolean modified = false;
		for(int i = 0; i < size;){
			if(c.contains(getWithoutCheck(i)) == in){
				remove$CoCo(i);
				modified = true;
			}
			else
				i++;
		}
		return modified;
	}

	@Override
	public final Iterator<T> iterator(){
		if(combo == null)
			return iterator$CoCo();

		return combo.iterator();
	}

	@Override
	public final Iterator iterator$CoCo(){
		return new ArrayListItr(0);
	}

	@Override
	public final ListIterator<T> listIterator(){
		if(combo == null)
			return listIterator$CoCo();

		return combo.listIterator();
	}

	@Override
	public final ListIterator listIterator$CoCo(){
		return new ArrayListItr(0);
	}

	@Override
	public final ListIterator<T> listIterator(int index){
		if(combo == null)
			return listIterator$CoCo(index);

		return combo.listIterator(index);
	}

	@Override
	public final ListIterator listIterator$CoCo(int index){
		checkBoundsInclusive(index);
		return new ArrayListItr(index);
	}

	@Override
	public final List<T> subList(int from, int to){
		if(combo == null)
			return subList$CoCo(from, to);

		return combo.subList(from, to);
	}

	@Override
	public final List subList$CoCo(int fromIndex, int toIndex){
		if(fromIndex > toIndex)
			throw new IllegalArgumentException(fromIndex + " > " + toIndex);

		if(fromIndex >= 0 && toIndex <= size)
			return new coco.util.SubList(this, fromIndex, toIndex);

		throw new IndexOutOfBoundsException();
	}

	@Override
	public final Object[] toArray(){
		if(combo == null)
			return toArray$CoCo();

		return combo.toArray();
	}

	@Override
	public final Object[] toArray$CoCo(){
		concretizeCollection();
		return Arrays.copyOf(data, size);
	}

	@Override
	public final <E> E[] toArray(E[] a){
		if(combo == null)
			return (E[])toArray$CoCo(a);

		return (E[])combo.toArray(a);
	}

	@Override
	public final Object[] toArray$CoCo(Object[] a){
		concretizeCollection();

		if(a.length < size)
			a = (Object[])Array.newInstance(a.getClass().getComponentType(), size);
		else if(a.length > size)
			a[size] = null;

		System.arraycopy(data, 0, a, 0, size);
		return a;
	}

	@Override
	public final boolean equals(Object o){
		if(o == this)
			return true;
		if(!(o instanceof List))
			return false;

		Iterator e1 = iterator();
		Iterator e2 = ((List)o).iterator();
		while(e1.hasNext() && e2.hasNext()){
			if(!java.util.Objects.equals(e1.next(), e2.next()))
				return false;
		}
		return !(e1.hasNext() || e2.hasNext());
	}

	@Override
	public final int hashCode(){
		int hashCode = 1;
		for(Iterator it = iterator(); it.hasNext();)
			hashCode = 31 * hashCode + java.util.Objects.hashCode(it.next());
		return hashCode;
	}

	/**
	 * Concretizes first so that the values written are elements, not abstract nodes.
	 */
	private final void writeObject(ObjectOutputStream s) throws IOException{
		this.concretizeCollection();

		s.defaultWriteObject();
		s.writeInt(size);
		for(int i = 0; i < size; i++)
			s.writeObject(data[i]);
	}

	/**
	 * The list comes back plain, without a combo.
	 */
	private final void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException{
		s.defaultReadObject();

		size = s.readInt();
		data = new Object[Math.max(size, DEFAULT_CAPACITY)];
		for(int i = 0; i < size; i++)
			data[i] = s.readObject();
	}

	/**
	 * Iterator by position. Reads take elements back as get does; changes go through the public
	 * methods, so a combo keeps its containers in step.
	 */
	private final class ArrayListItr implements ListIterator<T> {
		private int cursor;
		private int lastReturned = -1;
		private int knownMod = modCount;

		ArrayListItr(int index){
			cursor = index;
		}

		private void checkMod(){
			if(knownMod != modCount)
				throw new ConcurrentModificationException();
		}

		@Override
		public boolean hasNext(){
			return cursor < size;
		}

		@Override
		public boolean hasPrevious(){
			return cursor > 0;
		}

		@Override
		public int nextIndex(){
			return cursor;
		}

		@Override
		public int previousIndex(){
			return cursor - 1;
		}

		@Override
		public T next(){
			checkMod();
			if(cursor >= size)
				throw new NoSuchElementException();
			lastReturned = cursor++;
			return getWithoutCheck(lastReturned);
		}

		@Override
		public T previous(){
			checkMod();
			if(cursor <= 0)
				throw new NoSuchElementException();
			lastReturned = --cursor;
			return getWithoutCheck(lastReturned);
		}

		@Override
		public void remove(){
			checkMod();
			if(lastReturned < 0)
				throw new IllegalStateException();

			ArrayList.this.remove(lastReturned);
			cursor = lastReturned;
			lastReturned = -1;
			knownMod = modCount;
		}

		@Override
		public void set(T o){
			checkMod();
			if(lastReturned < 0)
				throw new IllegalStateException();

			ArrayList.this.set(lastReturned, o);
		}

		@Override
		public void add(T o){
			checkMod();
			ArrayList.this.add(cursor++, o);
			lastReturned = -1;
			knownMod = modCount;
		}
	}

	@Override
	public final int getContainerTypeID(){
		return DomainConstant.LIST_ARRAY_LIST;
	}

	/**
	 * Hands out the concrete elements of p's range in order and leaves an abstract node for
	 * toConType in their place.
	 */
	@Override
	public final Object[] getConcreteNodes(Predicate p, int toConType){
		int first = p.getFirstElementRepresented();
		int last = p.getLastElementRepresented();

		Object[] elements = Arrays.copyOfRange(data, first, last + 1);
		for(int i = 0; i < elements.length; i++)
			assert(!(elements[i] instanceof AbstractNode));

		abstractRange(first, last, toConType, false);

		return elements;
	}

	/**
	 * Takes back every run that another container holds.
	 */
	@Override
	public final void concretizeCollection(){
		while(numANodes > 0)
			concretizeAll(aNodes[0]);
	}

	@Override
	public final void removeCombo(){
		concretizeCollection();
		this.combo.cleanUp();
		this.combo = null;
	}

	@Override
	public final void setActive(OptimizableCollection newCollection){
		// do nothing
	}

	@Override
	public final void removeAbstract(int index){
		dropAbstract(index);
	}

	/**
	 * Drops the abstract positions start..end-1.
	 */
	@Override
	public final void removeAbstractRange(int start, int end){
		for(int i = start; i < end; i++)
			dropAbstract(start);
	}

	/**
	 * Removes the concrete element at index for the container that holds the position abstractly;
	 * that container drops its own position.
	 */
	@Override
	public final Object removeConcrete(int index, int toComboID){
		Object o = data[index];
		assert(!(o instanceof AbstractNode));

		modCount++;
		closeSlots(index, 1);
		moveNodes(index + 1, -1);

		return o;
	}

	@Override
	public final void addAbstract(int activeContainerID){
		abstractRange(size, size, activeContainerID, true);
	}

	@Override
	public final void addAbstract(int index, int activeContainerID){
		abstractRange(index, index, activeContainerID, true);
	}

	/**
	 * Inserts the positions start..end, both included.
	 */
	@Override
	public final void addAbstract(int start, int end, int activeContainerID){
		abstractRange(start, end, activeContainerID, true);
	}

	/**
	 * The whole list becomes one run 0..size-1 held by activeContainerID.
	 */
	@Override
	public final void abstractAll(int size, int activeContainerID){
		Arrays.fill(aNodes, 0, numANodes, null);
		numANodes = 0;
		Arrays.fill(data, 0, this.size, null);
		this.size = 0;

		if(size > 0)
			abstractRange(0, size - 1, activeContainerID, true);
	}

	@Override
	public final void updateContainerIDforAbstractNode(Predicate p, int activeContainerID){
		AbstractNode an = nodeAt(p.getFirstElementRepresented());
		if(an != null && an.getPredicate().getNumElementsRepresented() == p.getNumElementsRepresented())
			an.setConType(activeContainerID);
	}

	/**
	 * True when more than LIST_PROFILING_ARRAYLIST_SHRINK_THRESHOLD slots are unused.
	 */
	@Override
	@Inline
	public final boolean needToShrink(){
		return data.length - size > DomainConstant.LIST_PROFILING_ARRAYLIST_SHRINK_THRESHOLD;
	}

	@Override
	public final void shrink(){
		data = Arrays.copyOf(data, size);

		if(CoCoConfiguration.STAT_ENABLED)
			Statistics.v().incArrayListShrinkCount();
	}
}
