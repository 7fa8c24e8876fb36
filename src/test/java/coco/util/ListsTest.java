/*
 * Runs the coco.util lists through fixed scripts of List and Deque calls, compares every result
 * with a java.util list, and for combo-built lists makes enough reads to reach the profiling
 * sample points. The private combo field is read by reflection to see which collection the combo
 * has made active, or that it is gone. Several tests set the static LIST_CONCRETIZATION_MODE, and
 * restoreMode resets it after each test to LIST_MODE_CONCRETIZE_ALL, not to the value it had
 * before, so a test that needs the other mode must set it itself.
 */
package coco.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coco.runtime.CoCoConfiguration;
import coco.runtime.ContainerCombo;
import coco.runtime.DomainConstant;
import coco.runtime.ListCombo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.junit.After;
import org.junit.Test;

/**
 * The lists of coco.util against java.util lists as oracles, plain and through their ListCombo.
 */
public class ListsTest {

	@After
	public void restoreMode(){
		CoCoConfiguration.LIST_CONCRETIZATION_MODE = DomainConstant.LIST_MODE_CONCRETIZE_ALL;
	}

	/**
	 * getDeclaredField finds only a field declared by the list's own class, so this works only on
	 * classes that declare combo themselves; a null result means the list has dropped its combo.
	 */
	private static ListCombo combo(Object list) throws Exception {
		Field f = list.getClass().getDeclaredField("combo");
		f.setAccessible(true);
		return (ListCombo)f.get(list);
	}

	/**
	 * Adds 0 to n-1 to both lists, so they start identical.
	 */
	private static void fill(List<Integer> l, List<Integer> o, int n){
		for(int i = 0; i < n; i++){
			l.add(i);
			o.add(i);
		}
	}

	/**
	 * Compares contents, not identity: size, each index through get, equality in both directions
	 * and hashCode.
	 */
	private static void assertSame(List<Integer> o, List<Integer> l){
		assertEquals(o.size(), l.size());
		for(int i = 0; i < o.size(); i++)
			assertEquals(o.get(i), l.get(i));
		assertEquals(o, l);
		assertEquals(l, o);
		assertEquals(o.hashCode(), l.hashCode());
	}

	/**
	 * Every List method of the job, one after another, answered as the oracle does.
	 */
	private static void exercise(List<Integer> l) throws Exception {
		List<Integer> o = new java.util.ArrayList<>();
		// Starts from [0..7]; the two adds give [0, 1, 2, 100, 3, 4, 5, 6, 7, 100].
		fill(l, o, 8);
		l.add(3, 100); o.add(3, 100);
		l.add(100); o.add(100);
		// Index 5 holds 4 here, so set returns 4; remove(0) then returns 0, and the Integer cast
		// on the next line picks remove(Object), which drops the first 7 and leaves [1, 2, 100, 3,
		// 5, 6, 7, 100].
		assertEquals(o.set(5, 7), l.set(5, 7));
		assertEquals(o.remove(0), l.remove(0));
		assertEquals(o.remove((Integer)7), l.remove((Integer)7));
		assertFalse(l.remove((Integer)55));
		// 100 is at 2 and at 7, so indexOf and lastIndexOf must give different answers.
		assertEquals(o.indexOf(100), l.indexOf(100));
		assertEquals(o.lastIndexOf(100), l.lastIndexOf(100));
		assertTrue(l.contains(6));
		assertFalse(l.contains(55));
		assertTrue(l.containsAll(Arrays.asList(1, 100)));
		assertFalse(l.containsAll(Arrays.asList(1, 55)));
		// The bulk adds give [1, 2, 30, 31, 100, 3, 5, 6, 7, 100, 20, 21], and removeAll leaves
		// [1, 2, 31, 100, 3, 5, 6, 7, 100, 21].
		l.addAll(Arrays.asList(20, 21)); o.addAll(Arrays.asList(20, 21));
		l.addAll(2, Arrays.asList(30, 31)); o.addAll(2, Arrays.asList(30, 31));
		assertTrue(l.removeAll(Arrays.asList(20, 30)));
		o.removeAll(Arrays.asList(20, 30));
		assertFalse(l.removeAll(Arrays.asList(55)));
		assertSame(o, l);

		// Removing the even values 2, 100, 6 and 100 through the iterator leaves [1, 31, 3, 5, 7,
		// 21].
		for(Iterator<Integer> it = l.iterator(), oi = o.iterator(); oi.hasNext();){
			Integer x = oi.next();
			assertEquals(x, it.next());
			if(x % 2 == 0){
				it.remove();
				oi.remove();
			}
		}
		// next returns 3, set makes it 40, add puts 41 after it, previous returns 41, and remove
		// drops that 41, leaving [1, 31, 40, 5, 7, 21].
		ListIterator<Integer> li = l.listIterator(2), oli = o.listIterator(2);
		assertEquals(oli.next(), li.next());
		li.set(40); oli.set(40);
		li.add(41); oli.add(41);
		assertEquals(oli.previous(), li.previous());
		li.remove(); oli.remove();
		assertSame(o, l);

		// The view covers 31, 40 and 5, and each change through it is mirrored on the oracle at
		// the view index plus 1, ending at [1, 51, 50, 40, 7, 21].
		List<Integer> sub = l.subList(1, 4);
		assertEquals(o.subList(1, 4), sub);
		sub.set(0, 50); o.set(1, 50);
		sub.remove(2); o.remove(3);
		sub.add(0, 51); o.add(1, 51);
		assertSame(o, l);
		assertTrue(Arrays.equals(o.toArray(), l.toArray()));
		assertTrue(Arrays.equals(o.toArray(new Integer[0]), l.toArray(new Integer[0])));
		assertEquals(o.toString(), l.toString());

		// The serialized copy must come back as the same class with the same elements.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(l);
		Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(l.getClass(), back.getClass());
		assertSame(o, (List<Integer>)back);

		// Only 1, 51 and 50 survive, so the two bad indices below are -1 and 3.
		assertTrue(l.retainAll(Arrays.asList(1, 50, 51)));
		o.retainAll(Arrays.asList(1, 50, 51));
		assertSame(o, l);

		for(int bad : new int[] {-1, l.size()}){
			try{
				l.get(bad);
				fail("get(" + bad + ")");
			}
			catch(IndexOutOfBoundsException e){
			}
		}
		try{
			// Adding at size is allowed but at size plus one is not.
			l.add(l.size() + 1, 1);
			fail("add past the end");
		}
		catch(IndexOutOfBoundsException e){
		}
		// Retaining nothing empties the list.
		assertTrue(l.retainAll(Arrays.asList()));
		assertTrue(l.isEmpty());
		assertFalse(l.retainAll(Arrays.asList()));
		l.add(1);
		l.clear();
		assertTrue(l.isEmpty());
		assertEquals(new java.util.ArrayList<Integer>(), l);
	}

	@Test
	public void plainListsAnswerAsJavaUtilLists() throws Exception {
		exercise(new ArrayList<Integer>());
		exercise(new LinkedList<Integer>());
	}

	/**
	 * After the switch the List methods go to the ArrayList while the Deque methods read the
	 * LinkedList itself, so the two must stay in step whichever way elements move between them.
	 */
	@Test
	public void optimizedLinkedListSwitchesToArrayListAndStaysInStep() throws Exception {
		for(int mode : new int[] {DomainConstant.LIST_MODE_CONCRETIZE_ALL, DomainConstant.LIST_MODE_SPLIT_AND_CONCRETIZE}){
			CoCoConfiguration.LIST_CONCRETIZATION_MODE = mode;
			// Given a null combo, the list builds its own combo and starts with LIST_LINKED_LIST
			// active.
			LinkedList<Integer> l = new LinkedList<>((ContainerCombo)null);
			java.util.LinkedList<Integer> o = new java.util.LinkedList<>();
			fill(l, o, 10);
			ListCombo combo = combo(l);
			// PROFILING_SAMPLING_RATE reads still leave the LinkedList active; the next read is
			// the one that switches to the ArrayList.
			for(int i = 0; i < DomainConstant.PROFILING_SAMPLING_RATE; i++)
				assertEquals(o.get(i % 10), l.get(i % 10));
			assertEquals(DomainConstant.LIST_LINKED_LIST, combo.getActiveCollectionID());
			assertEquals(o.get(4), l.get(4));
			assertEquals(DomainConstant.LIST_ARRAY_LIST, combo.getActiveCollectionID());

			// From here Deque calls and List calls alternate, each compared with the oracle, so a
			// change made through either kind must be seen by the other.
			assertEquals(o.getLast(), l.getLast());
			l.add(2, 60); o.add(2, 60);
			assertEquals(o.getFirst(), l.getFirst());
			l.addFirst(61); o.addFirst(61);
			assertEquals(o.get(1), l.get(1));
			l.addAll(8, Arrays.asList(62, 63, 64)); o.addAll(8, Arrays.asList(62, 63, 64));
			assertEquals(o.removeLast(), l.removeLast());
			assertEquals(o.remove(3), l.remove(3));
			assertEquals(o.removeFirst(), l.removeFirst());
			l.addFirst(65); o.addFirst(65);
			assertEquals(o.peek(), l.peek());
			assertEquals(o.set(6, 66), l.set(6, 66));
			assertEquals(o.poll(), l.poll());
			assertEquals(o.indexOf(63), l.indexOf(63));
			assertEquals(o.remove((Integer)62), l.remove((Integer)62));
			l.add(67); o.add(67);
			assertEquals(o.getLast(), l.getLast());
			// The last element is removed by index and then the new last through removeLast, so
			// the tail is taken once through each kind of call.
			assertEquals(o.remove(l.size() - 1), l.remove(l.size() - 1));
			assertEquals(o.removeLast(), l.removeLast());
			assertSame(o, l);
			assertEquals(o.getFirst(), l.getFirst());
			assertEquals(o.getLast(), l.getLast());
		}
	}

	/**
	 * Changes made through the LinkedList's own iterators before the switch must reach the
	 * ArrayList that takes over.
	 */
	@Test
	public void optimizedLinkedListRecordsIteratorChangesBeforeItsSwitch() throws Exception {
		LinkedList<Integer> l = new LinkedList<>((ContainerCombo)null);
		java.util.LinkedList<Integer> o = new java.util.LinkedList<>();
		fill(l, o, 40);
		// The removeAll, the iterator remove and the listIterator add all happen before the
		// switch, and the comparison after the switch must show them.
		assertTrue(l.removeAll(Arrays.asList(3, 5, 7)));
		o.removeAll(Arrays.asList(3, 5, 7));
		Iterator<Integer> it = l.iterator(), oi = o.iterator();
		assertEquals(oi.next(), it.next());
		it.remove(); oi.remove();
		ListIterator<Integer> li = l.listIterator(), oli = o.listIterator();
		assertEquals(oli.next(), li.next());
		li.add(70); oli.add(70);
		// PROFILING_SAMPLING_RATE + 1 reads reach the switch; each index is taken modulo the size
		// to stay in range.
		for(int i = 0; i <= DomainConstant.PROFILING_SAMPLING_RATE; i++)
			assertEquals(o.get(i % o.size()), l.get(i % o.size()));
		assertEquals(DomainConstant.LIST_ARRAY_LIST, combo(l).getActiveCollectionID());
		assertSame(o, l);
	}

	/**
	 * After the switch the LinkedList holds runs of abstract positions; its own methods must find
	 * and insert by the real index inside such a run.
	 */
	@Test
	public void switchedLinkedListWorksInsideAbstractRuns() throws Exception {
		for(int mode : new int[] {DomainConstant.LIST_MODE_CONCRETIZE_ALL, DomainConstant.LIST_MODE_SPLIT_AND_CONCRETIZE}){
			CoCoConfiguration.LIST_CONCRETIZATION_MODE = mode;
			LinkedList<Integer> l = new LinkedList<>((ContainerCombo)null);
			java.util.LinkedList<Integer> o = new java.util.LinkedList<>();
			fill(l, o, 10);
			// As above, PROFILING_SAMPLING_RATE + 1 reads of index 0 make the switch.
			for(int i = 0; i <= DomainConstant.PROFILING_SAMPLING_RATE; i++)
				l.get(0);
			// Each assertSame reads every element through the ArrayList, which leaves the LinkedList
			// one abstract run.
			assertSame(o, l);
			// After fill, 3 is at index 3 inside the run, so lastIndexOf$CoCo must return 3, and
			// add$CoCo and addAll$CoCo must insert at 5 and 2 as the oracle does.
			assertEquals(o.lastIndexOf(3), l.lastIndexOf$CoCo(3));
			assertSame(o, l);
			l.add$CoCo(5, 90); o.add(5, 90);
			assertSame(o, l);
			l.addAll$CoCo(2, Arrays.asList(91, 92)); o.addAll(2, Arrays.asList(91, 92));
			assertSame(o, l);
		}
	}

	/**
	 * A stream, a clone and a serialized copy of a LinkedList hold its elements, with or without a
	 * combo.
	 */
	@Test
	public void linkedListStreamsClonesAndSerializes() throws Exception {
		LinkedList<Integer> l = new LinkedList<>();
		java.util.LinkedList<Integer> o = new java.util.LinkedList<>();
		fill(l, o, 3);
		assertTrue(Arrays.equals(o.toArray(), l.stream().toArray()));
		// The clone gains an element while the original loses its first, so the two must not share
		// contents.
		LinkedList<Integer> c = (LinkedList<Integer>)l.clone();
		c.add(3);
		assertEquals(o.removeFirst(), l.removeFirst());
		assertSame(o, l);
		assertEquals(Arrays.asList(0, 1, 2, 3), c);

		// Read past the switch, the first element moves to the ArrayList before removeFirst.
		CoCoConfiguration.LIST_CONCRETIZATION_MODE = DomainConstant.LIST_MODE_SPLIT_AND_CONCRETIZE;
		// 0 reads leave the list unswitched and PROFILING_SAMPLING_RATE + 1 reads switch it, so
		// removeFirst and serialization are checked in both states.
		for(int reads : new int[] {0, DomainConstant.PROFILING_SAMPLING_RATE + 1}){
			l = new LinkedList<>((ContainerCombo)null);
			o = new java.util.LinkedList<>();
			fill(l, o, 10);
			for(int i = 0; i < reads; i++)
				l.get(0);
			assertEquals(o.removeFirst(), l.removeFirst());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new ObjectOutputStream(bytes).writeObject(l);
			assertSame(o, (List<Integer>)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
		}
	}

	@Test
	public void containsHeavyArrayListSwitchesToHashArrayList() throws Exception {
		ArrayList<Integer> l = new ArrayList<>((ContainerCombo)null);
		List<Integer> o = new java.util.ArrayList<>();
		fill(l, o, 10);
		ListCombo combo = combo(l);
		// PROFILING_SAMPLING_RATE + 1 contains calls, for values 0 up to the rate, make the combo
		// switch to a HashArrayList.
		for(int i = 0; i <= DomainConstant.PROFILING_SAMPLING_RATE; i++)
			assertEquals(o.contains(i), l.contains(i));
		assertEquals(DomainConstant.LIST_HASH_ARRAY_LIST, combo.getActiveCollectionID());
		assertTrue(combo.getActiveCollection() instanceof HashArrayList);

		// After the two adds the list is [21, 0, 1, ..., 9, 20], so remove(3) drops 2 and set(1,
		// 22) replaces 0; each change is followed by contains checks on the index.
		l.add(20); o.add(20);
		l.add(0, 21); o.add(0, 21);
		assertTrue(l.contains(20) && l.contains(21));
		assertEquals(o.remove(3), l.remove(3));
		assertFalse(l.contains(2));
		assertTrue(l.remove((Integer)5));
		o.remove((Integer)5);
		assertFalse(l.contains(5));
		assertEquals(o.set(1, 22), l.set(1, 22));
		assertFalse(l.contains(0));
		assertTrue(l.contains(22));
		assertFalse(l.isEmpty());
		assertSame(o, l);
		// After clear, contains, size and the iterator must all show an empty list.
		l.clear();
		assertTrue(l.isEmpty());
		assertFalse(l.contains(22));
		assertEquals(0, l.size());
		assertFalse(l.iterator().hasNext());
	}

	/**
	 * The index keeps an element while a copy of it stays in the list.
	 */
	@Test
	public void hashArrayListKeepsElementsWithCopiesLeft() throws Exception {
		ArrayList<Integer> l = new ArrayList<>((ContainerCombo)null);
		List<Integer> o = new java.util.ArrayList<>();
		fill(l, o, 10);
		for(int i = 0; i <= DomainConstant.PROFILING_SAMPLING_RATE; i++)
			l.contains(i);
		assertTrue(combo(l).getActiveCollection() instanceof HashArrayList);
		// The list becomes [0..9, 1, 2, 3, 4], with a second copy of 1, 2, 3 and 4.
		l.addAll(Arrays.asList(1, 2, 3, 4)); o.addAll(Arrays.asList(1, 2, 3, 4));
		// remove(1) drops the first 1, remove(Integer 2) the first 2, and set(1, 30) replaces the
		// first 3, yet each keeps a copy at the end, so contains must still find them.
		assertEquals(o.remove(1), l.remove(1));
		assertTrue(l.remove((Integer)2)); o.remove((Integer)2);
		assertEquals(o.set(1, 30), l.set(1, 30));
		assertTrue(l.contains(1) && l.contains(2) && l.contains(3));
		// Both copies of 4 go, so contains(4) must now be false.
		assertTrue(l.removeAll(Arrays.asList(4))); o.removeAll(Arrays.asList(4));
		assertFalse(l.contains(4));
		assertSame(o, l);
	}

	/**
	 * Five sample points without a switch drop the combo; the list then works alone.
	 */
	@Test
	public void listThatNeverProfitsDropsItsCombo() throws Exception {
		List<List<Integer>> lists = Arrays.asList(new ArrayList<Integer>((ContainerCombo)null),
				new LinkedList<Integer>((ContainerCombo)null), new ArrayList<Integer>((ContainerCombo)null));
		int[] sizes = {3, 3, 10};
		for(int k = 0; k < lists.size(); k++){
			List<Integer> l = lists.get(k);
			List<Integer> o = new java.util.ArrayList<>();
			fill(l, o, sizes[k]);
			// Lists above LIST_PROFILING_SIZE_THRESHOLD are expected to need
			// (PROFILING_SAMPLING_RATE + 1) times PROFILING_DISCARD_COMBO_THRESHOLD calls before
			// the combo is dropped, smaller ones PROFILING_SAMPLING_RATE plus that threshold; the
			// loop stops one call short.
			int calls = sizes[k] > DomainConstant.LIST_PROFILING_SIZE_THRESHOLD
					? (DomainConstant.PROFILING_SAMPLING_RATE + 1) * DomainConstant.PROFILING_DISCARD_COMBO_THRESHOLD
					: DomainConstant.PROFILING_SAMPLING_RATE + DomainConstant.PROFILING_DISCARD_COMBO_THRESHOLD;
			for(int i = 0; i < calls - 1; i++)
				assertEquals(o.get(i % o.size()), l.get(i % o.size()));
			assertNotNull(combo(l));
			assertEquals(o.get(1), l.get(1));
			assertNull(combo(l));
			// Without a combo the list must still take adds and removes by index like the oracle.
			l.add(1, 9); o.add(1, 9);
			assertEquals(o.remove(0), l.remove(0));
			assertSame(o, l);
		}
	}

	@Test
	public void singletonListHoldsItsElement() throws Exception {
		List<String> o = Arrays.asList("a");
		SingletonList<String> l = new SingletonList<>("a", new ListCombo(new ArrayList<String>()));
		assertEquals(1, l.size());
		assertFalse(l.isEmpty());
		assertEquals("a", l.get(0));
		// A distinct but equal String is used, so contains must match by equals.
		assertTrue(l.contains(new String("a")));
		assertTrue(l.containsAll(o));
		assertEquals(0, l.indexOf("a"));
		assertEquals(0, l.lastIndexOf("a"));
		assertEquals(-1, l.indexOf("b"));
		assertEquals(o, l);
		assertEquals(l, o);
		assertEquals(o.hashCode(), l.hashCode());
		assertEquals("[a]", l.toString());
		assertTrue(Arrays.equals(o.toArray(), l.toArray()));
		Iterator<String> it = l.iterator();
		assertEquals("a", it.next());
		assertFalse(it.hasNext());
		assertEquals(o, l.subList(0, 1));
		assertTrue(l.subList(0, 0).isEmpty());
		try{
			l.get(1);
			fail();
		}
		catch(IndexOutOfBoundsException e){
		}

		// set returns the old element; remove(0) then returns the new one and empties the list.
		assertEquals("a", l.set(0, "b"));
		assertEquals("b", l.get(0));
		assertEquals("b", l.remove(0));
		assertTrue(l.isEmpty());

		SingletonList<String> m = new SingletonList<>("c", new ListCombo(new ArrayList<String>()));
		// remove$CoCo given an equal but distinct String must find and remove the element.
		assertTrue(m.remove$CoCo(new String("c")));
		assertEquals(0, m.size());

		m = new SingletonList<>("d", new ListCombo(new ArrayList<String>()));
		m.clear$CoCo();
		assertEquals(0, m.size());
		// Removing the element while another container holds it.
		m = new SingletonList<>("e", new ListCombo(new ArrayList<String>()));
		m.abstractAll(1, DomainConstant.LIST_ARRAY_LIST);
		// After abstractAll, remove(0) must still empty the list, and contains must no longer find
		// e.
		m.remove(0);
		assertEquals(0, m.size());
		assertFalse(m.contains("e"));
	}
}
