/*
 * Checks that a SingleValuePredicate is disjoint from another predicate only when that predicate
 * misses its value: the same value and a RegularPredicate built with 3 and 7 overlap, while 6, or
 * 6 and 9, do not.
 */
package coco.runtime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PredicatesTest {
	@Test
	public void singleValueIsDisjointOnlyFromPredicatesThatMissIt() {
		SingleValuePredicate p = new SingleValuePredicate(5, 0);
		assertFalse(p.isDisjointWith(new SingleValuePredicate(5, 0)));
		assertTrue(p.isDisjointWith(new SingleValuePredicate(6, 0)));
		assertFalse(p.isDisjointWith(new RegularPredicate(3, 7, 0)));
		assertTrue(p.isDisjointWith(new RegularPredicate(6, 9, 0)));
	}
}
