/*
 * Tests coco.util.HashSet and ArraySet against java.util.HashSet as an oracle: each add, remove
 * and bulk call is made on both and its boolean result compared, and assertSameSet then compares
 * size, equality both ways, hashCode, both toArray forms and membership. The combo tests reset the
 * static ContainerCombo.currentID to -1 and read it back to learn which container a set moved to
 * after a given number of calls. ENABLE_SET_OPT is switched on only inside a try block whose
 * finally restores it.
 */
package coco.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import coco.runtime.CoCoConfiguration;
import coco.runtime.ContainerCombo;
import coco.runtime.DomainConstant;
import coco.runtime.SetCombo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class HashSetTest {

	/** Checks every read answer of s against the oracle o. */
	private static void assertSameSet(Set<String> o, Set<String> s) {
		assertEquals(o.size(), s.size());
		assertEquals(o.isEmpty(), s.isEmpty());
		assertEquals(o, s);
		assertEquals(s, o);
		assertEquals(o.hashCode(), s.hashCode());
		// Both toArray forms are rebuilt into sets, so each must hold exactly the elements of s.
		assertEquals(o, new java.util.HashSet<Object>(Arrays.asList(s.toArray())));
		assertEquals(o, new java.util.HashSet<String>(Arrays.asList(s.toArray(new String[0]))));
		for (String e : o)
			assertTrue(s.contains(e));
		assertFalse(s.contains("absent"));
	}

	@Test
	public void plainSetAnswersAsJavaSet() throws Exception {
		HashSet<String> s = new HashSet<String>();
		Set<String> o = new java.util.HashSet<String>();
		for (int i = 0; i < 30; i++)
			assertEquals(o.add("e" + i), s.add("e" + i));
		assertEquals(o.add("e3"), s.add("e3"));
		// A null element must be accepted, and a repeated add of e3 must report false.
		assertEquals(o.add(null), s.add(null));
		assertEquals(o.remove("e4"), s.remove("e4"));
		assertEquals(o.remove("x"), s.remove("x"));
		List<String> some = Arrays.asList("e1", "e2", "x");
		assertEquals(o.containsAll(some), s.containsAll(some));
		assertEquals(o.addAll(some), s.addAll(some));
		assertTrue(s.containsAll(some));
		assertEquals(o.addAll(Collections.<String>emptyList()), s.addAll(Collections.<String>emptyList()));
		// removeAll walks the smaller side: first the argument, then the set.
		assertEquals(o.removeAll(Arrays.asList("e5", "q")), s.removeAll(Arrays.asList("e5", "q")));
		// At this point the set holds 30 elements (e0 to e29 without e4 and e5, plus null and x),
		// so these 40 nulls form the larger side, and removeAll must still remove the null
		// element.
		List<String> nulls = Arrays.asList(new String[40]);
		assertEquals(o.removeAll(nulls), s.removeAll(nulls));
		List<String> keep = Arrays.asList("e1", "e2", "e7", "e10", "e11", "e12", "x");
		// After this the set holds e1, e2, e7, e10, e11, e12 and x, so the iterator below removes
		// four of them and leaves e2, e7 and x.
		assertEquals(o.retainAll(keep), s.retainAll(keep));
		for (Iterator<String> it = s.iterator(); it.hasNext();)
			if (it.next().startsWith("e1"))
				it.remove();
		o.removeAll(Arrays.asList("e1", "e10", "e11", "e12"));
		assertSameSet(o, s);

		// A serialization round trip must give back a coco.util.HashSet, as the cast checks, with
		// the same elements.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(s);
		Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertSameSet(o, (HashSet<String>) back);

		// Retaining an empty list empties the set; the second call must report no change.
		List<String> none = Collections.emptyList();
		assertEquals(o.retainAll(none), s.retainAll(none));
		assertSameSet(o, s);
		assertEquals(o.retainAll(none), s.retainAll(none));
		s.add("z");
		// The clone is taken holding z and must keep it after the original is cleared, so the two
		// do not share their contents.
		HashSet<String> copy = (HashSet<String>) s.clone();
		s.clear();
		assertSameSet(o, s);
		assertSameSet(Collections.singleton("z"), copy);
	}

	@Test
	public void setsWithoutTableOrArraySetAnswer() {
		// Initial capacity 0 and a null combo; the set must still take and report an element.
		HashSet<String> s = new HashSet<String>(0, (ContainerCombo) null);
		assertTrue(s.add("a"));
		assertSameSet(Collections.singleton("a"), s);
		// Joined to a combo that needs no profiling and has no array set to go to.
		SetCombo combo = new SetCombo(new HashSet<String>(), -1);
		combo.profilingNeeded = false;
		// A set built on that combo starts empty and takes adds normally.
		HashSet<String> joined = new HashSet<String>(combo);
		assertFalse(joined.contains("a"));
		assertTrue(joined.add("a"));
		assertTrue(joined.contains("a"));
	}

	@Test
	public void comboSetMovesToArraySetAndBack() {
		boolean old = CoCoConfiguration.ENABLE_SET_OPT;
		CoCoConfiguration.ENABLE_SET_OPT = true;
		try {
			HashSet<String> s = new HashSet<String>((ContainerCombo) null);
			Set<String> o = new java.util.HashSet<String>();
			s.add("a");
			o.add("a");
			ContainerCombo.currentID = -1;
			// Reads start the profiling; the 153rd is the third sample point (every 51st call).
			for (int i = 1; i < 153; i++)
				assertFalse(s.contains("b"));
			assertEquals(-1, ContainerCombo.currentID);
			assertTrue(s.contains("a"));
			assertEquals(DomainConstant.SET_ARRAY_SET, ContainerCombo.currentID);
			assertSameSet(o, s);
			// As in the map test, a second element keeps the array set and a third moves it back
			// to SET_HASH_SET.
			assertEquals(o.add("b"), s.add("b"));
			assertEquals(DomainConstant.SET_ARRAY_SET, ContainerCombo.currentID);
			assertSameSet(o, s);
			assertEquals(o.add("c"), s.add("c"));
			assertEquals(DomainConstant.SET_HASH_SET, ContainerCombo.currentID);
			assertSameSet(o, s);
			assertEquals(o.remove("a"), s.remove("a"));
			assertSameSet(o, s);
		} finally {
			CoCoConfiguration.ENABLE_SET_OPT = old;
		}
	}

	@Test
	public void arraySetGrowsIntoItsHashSet() {
		// An ArraySet built with a null combo; its answers must match the oracle from the first
		// add.
		ArraySet<String> s = new ArraySet<String>(null);
		Set<String> o = new java.util.HashSet<String>();
		assertEquals(o.add("a"), s.add("a"));
		assertEquals(o.add("b"), s.add("b"));
		List<String> none = Collections.emptyList();
		// Retaining nothing empties the set, and the second call must report no change.
		assertEquals(o.retainAll(none), s.retainAll(none));
		assertSameSet(o, s);
		assertEquals(o.retainAll(none), s.retainAll(none));
		// Cleared while the array holds the elements, which the hash set only counts.
		s.add("a");
		s.clear();
		// Reset so the SET_HASH_SET read after the loop can only come from a move made during
		// these adds.
		ContainerCombo.currentID = -1;
		// The adds include a repeated c, which must report false, and the set is checked against
		// the oracle after every step.
		for (String e : Arrays.asList("c", "d", "c", "e", "f")) {
			assertEquals(o.add(e), s.add(e));
			assertSameSet(o, s);
		}
		assertEquals(DomainConstant.SET_HASH_SET, ContainerCombo.currentID);
		// The coco.util.HashSet built from the oracle must contain every element of s.
		assertTrue(new HashSet<String>(o).containsAll(s));
		assertEquals(o.remove("d"), s.remove("d"));
		assertEquals(o.removeAll(Arrays.asList("e")), s.removeAll(Arrays.asList("e")));
		assertEquals(o.retainAll(Arrays.asList("c", "f", "x")), s.retainAll(Arrays.asList("c", "f", "x")));
		assertEquals(o.containsAll(Arrays.asList("c", "f")), s.containsAll(Arrays.asList("c", "f")));
		// The element removed through the iterator is taken from the oracle too, so the sets must
		// still match.
		Iterator<String> it = s.iterator();
		o.remove(it.next());
		it.remove();
		assertSameSet(o, s);
	}

	@Test
	public void arraySetWithoutComboGrows() {
		ArraySet<String> s = new ArraySet<String>();
		Set<String> o = new java.util.HashSet<String>();
		// The adds include null and a repeated a, both answered as the oracle answers them.
		for (String e : Arrays.asList("a", null, "b", "a", "c"))
			assertEquals(o.add(e), s.add(e));
		List<String> more = Arrays.asList("d", "e", "f");
		assertEquals(o.addAll(more), s.addAll(more));
		assertEquals(o.remove("b"), s.remove("b"));
		assertSameSet(o, s);
		assertTrue(new HashSet<String>(o).containsAll(s));
		// One that builds its own combo around a fresh array set.
		ArraySet<String> t = new ArraySet<String>((SetCombo) null, DomainConstant.SET_ARRAY_SET);
		assertTrue(t.add("a"));
		assertTrue(t.contains("a"));
	}
}
