/*
 * Tests coco.util.HashMap and ArrayMap against java.util.HashMap as an oracle: each mutation is
 * made on both and its return value compared, and assertSameMap then compares every read answer.
 * The combo tests turn ENABLE_MAP_OPT on, reset the static ContainerCombo.currentID to -1 and read
 * it back to learn which container a combo map moved to. Moves are driven only by call counts, so
 * the exact number of reads before each check matters. The flag is saved in a field and restored
 * after every test.
 */
package coco.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import coco.runtime.CoCoConfiguration;
import coco.runtime.ContainerCombo;
import coco.runtime.DomainConstant;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class HashMapTest {
	/**
	 * JUnit builds a fresh instance for each test, so this holds the value the flag had when that
	 * test began, and restoreFlag puts it back.
	 */
	private final boolean mapOpt = CoCoConfiguration.ENABLE_MAP_OPT;

	@After
	public void restoreFlag() {
		CoCoConfiguration.ENABLE_MAP_OPT = mapOpt;
	}

	/** Checks every read answer of m against the oracle o. */
	private static void assertSameMap(Map<String, Integer> o, Map<String, Integer> m) {
		assertEquals(o.size(), m.size());
		assertEquals(o.isEmpty(), m.isEmpty());
		// Equality is checked in both directions, so both the oracle's equals and the map's own
		// equals must accept the other map.
		assertEquals(o, m);
		assertEquals(m, o);
		assertEquals(o.hashCode(), m.hashCode());
		assertEquals(o.keySet(), m.keySet());
		assertEquals(o.entrySet(), m.entrySet());
		assertEquals(o.values().size(), m.values().size());
		for (Map.Entry<String, Integer> e : o.entrySet()) {
			assertEquals(e.getValue(), m.get(e.getKey()));
			assertTrue(m.containsKey(e.getKey()));
			assertTrue(m.containsValue(e.getValue()));
		}
		// A key that was never put must miss in both containsKey and get.
		assertFalse(m.containsKey("absent"));
		assertNull(m.get("absent"));
	}

	@Test
	public void plainMapAnswersAsJavaMap() {
		HashMap<String, Integer> m = new HashMap<String, Integer>();
		Map<String, Integer> o = new java.util.HashMap<String, Integer>();
		for (int i = 0; i < 40; i++)
			assertEquals(o.put("k" + i, i), m.put("k" + i, i));
		// 40 entries are past the load factor of the 16 slots it starts with.
		assertTrue(m.buckets.length > 16);
		assertEquals(o.put("k3", 33), m.put("k3", 33));
		// A null key and a null value must both be taken as java.util.HashMap takes them, and
		// containsValue(null) must then find the null value.
		assertEquals(o.put(null, 7), m.put(null, 7));
		assertEquals(o.put("n", null), m.put("n", null));
		assertTrue(m.containsKey("n"));
		assertTrue(m.containsValue(null));
		assertFalse(m.containsValue(3));
		assertEquals(o.remove("k5"), m.remove("k5"));
		assertEquals(o.remove("absent"), m.remove("absent"));
		Map<String, Integer> more = Map.of("x", 1, "k7", 70);
		m.putAll(more);
		o.putAll(more);
		assertSameMap(o, m);

		// One entry is removed through each of the three views' iterators (key k1, value 2 so key
		// k2, and the null key), so removal must reach the map from all of them; the oracle drops
		// the same three keys below.
		for (Iterator<String> it = m.keySet().iterator(); it.hasNext();)
			if ("k1".equals(it.next()))
				it.remove();
		for (Iterator<Integer> it = m.values().iterator(); it.hasNext();)
			if (Integer.valueOf(2).equals(it.next()))
				it.remove();
		for (Iterator<Map.Entry<String, Integer>> it = m.entrySet().iterator(); it.hasNext();)
			if (it.next().getKey() == null)
				it.remove();
		o.remove("k1");
		o.remove("k2");
		o.remove(null);
		assertSameMap(o, m);
		// The first remove through the key set reports true and the second false, because the key
		// is already gone.
		assertTrue(m.keySet().remove("k8"));
		assertFalse(m.keySet().remove("k8"));
		o.remove("k8");
		assertSameMap(o, m);

		// After clear the map must still take a new entry and answer like the oracle.
		m.clear();
		o.clear();
		assertSameMap(o, m);
		assertEquals(o.put("a", 1), m.put("a", 1));
		assertSameMap(o, m);
	}

	@Test
	public void comboMapMovesToArrayMapAndBack() {
		CoCoConfiguration.ENABLE_MAP_OPT = true;
		// The ContainerCombo constructor given null builds a map whose own reads drive profiling,
		// as the currentID checks below show.
		HashMap<String, Integer> m = new HashMap<String, Integer>((ContainerCombo) null);
		Map<String, Integer> o = new java.util.HashMap<String, Integer>();
		m.put("a", 1);
		o.put("a", 1);
		// Reset here, so any later change to currentID can only come from a move made during this
		// test.
		ContainerCombo.currentID = -1;
		// Reads start the profiling; the 153rd is the third sample point (every 51st call).
		for (int i = 1; i < 153; i++)
			assertNull(m.get("b"));
		assertEquals(-1, ContainerCombo.currentID);
		assertEquals(Integer.valueOf(1), m.get("a"));
		assertEquals(DomainConstant.MAP_ARRAY_MAP, ContainerCombo.currentID);
		// After the move to the array map the hash table is null, yet every read still answers
		// like the oracle.
		assertNull(m.buckets);
		assertSameMap(o, m);
		// A second key keeps the array map, and a third moves the map back to MAP_HASH_MAP.
		assertEquals(o.put("b", 2), m.put("b", 2));
		assertEquals(DomainConstant.MAP_ARRAY_MAP, ContainerCombo.currentID);
		assertSameMap(o, m);
		assertEquals(o.put("c", 3), m.put("c", 3));
		assertEquals(DomainConstant.MAP_HASH_MAP, ContainerCombo.currentID);
		assertSameMap(o, m);
		// The map that moved back must still remove entries correctly.
		assertEquals(o.remove("a"), m.remove("a"));
		assertSameMap(o, m);
	}

	@Test
	public void mapWithRunningIteratorDoesNotMove() {
		CoCoConfiguration.ENABLE_MAP_OPT = true;
		HashMap<String, Integer> m = new HashMap<String, Integer>((ContainerCombo) null);
		m.put("a", 1);
		ContainerCombo.currentID = -1;
		// The key-set iterator is opened before the reads and is not finished, and the test
		// expects no move while it is open.
		Iterator<String> it = m.keySet().iterator();
		for (int i = 1; i < 153; i++)
			m.get("a");
		assertEquals(-1, ContainerCombo.currentID);
		// Once the iterator has run out, the next sample point moves the entries.
		assertEquals("a", it.next());
		// These 51 reads continue the count past the 152 above, now with the iterator exhausted.
		for (int i = 0; i < 51; i++)
			m.get("a");
		assertEquals(DomainConstant.MAP_ARRAY_MAP, ContainerCombo.currentID);
	}

	@Test
	public void arrayMapsKeepAnsweringAfterTheyFill() {
		// Both constructors are run, one given a null combo and one with no arguments, so the same
		// checks cover an array map with and without a combo.
		for (ArrayMap<String, Integer> m : Arrays.asList(new ArrayMap<String, Integer>(null),
				new ArrayMap<String, Integer>())) {
			Map<String, Integer> o = new java.util.HashMap<String, Integer>();
			// Five distinct keys are added with a full check after each, so each size from one to
			// five is checked as it is reached.
			for (int i = 0; i < 5; i++) {
				assertEquals(o.put("k" + i, i), m.put("k" + i, i));
				assertSameMap(o, m);
			}
			assertEquals(o.put("k1", 10), m.put("k1", 10));
			assertEquals(o.remove("k2"), m.remove("k2"));
			// Removing the same key a second time must return null, as the oracle does.
			assertEquals(o.remove("k2"), m.remove("k2"));
			assertSameMap(o, m);
			m.clear();
			o.clear();
			assertSameMap(o, m);
		}
	}

	@Test
	public void arrayMapTakesNullKeysAndValues() {
		ArrayMap<String, Integer> m = new ArrayMap<String, Integer>(null);
		Map<String, Integer> o = new java.util.HashMap<String, Integer>();
		// A null key and then a null value; the removes below take them out again in the other
		// order.
		assertEquals(o.put(null, 1), m.put(null, 1));
		assertEquals(o.put("n", null), m.put("n", null));
		assertSameMap(o, m);
		assertEquals(o.remove("n"), m.remove("n"));
		assertEquals(o.remove(null), m.remove(null));
		assertSameMap(o, m);
	}

	@Test
	public void equalMapsWithAndWithoutComboAreEqual() {
		ArrayMap<String, Integer> withCombo = new ArrayMap<String, Integer>(null);
		HashMap<String, Integer> plain = new HashMap<String, Integer>();
		// Equality both ways and hashCode are compared at each size from one to four, between a
		// combo-built ArrayMap and a plain HashMap.
		for (int i = 0; i < 4; i++) {
			withCombo.put("k" + i, i);
			plain.put("k" + i, i);
			assertEquals(plain, withCombo);
			assertEquals(withCombo, plain);
			assertEquals(plain.hashCode(), withCombo.hashCode());
		}
		// Changing one value while the keys stay the same must make the maps unequal in both
		// directions.
		withCombo.put("k0", 5);
		assertNotEquals(plain, withCombo);
		assertNotEquals(withCombo, plain);
	}

	@Test
	public void entrySetRemoveAllReportsOnlyASizeChange() {
		// An entry the map does not hold leaves it as it is and reports no change.
		ArrayMap<String, Integer> m = new ArrayMap<String, Integer>(null);
		m.put("a", 1);
		m.put("b", 2);
		assertFalse(m.entrySet().removeAll(
				Collections.singleton(new AbstractMap.SimpleEntry<String, Integer>("z", 9))));
		assertEquals(2, m.size());
	}
}
