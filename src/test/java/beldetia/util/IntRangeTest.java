/*
 * Tests an integer range parsed from comma-separated numbers and dash ranges. It checks size,
 * bounds, membership, iteration and printing back, open ranges cut off by a maximum count, union
 * and intersection, empty ranges and refused strings.
 */
package beldetia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IntRangeTest {

    @Test
    void parsesIteratesAndPrintsRangeStrings() {
        // The string 2,4-7 holds 2, 4, 5, 6 and 7: size 5, minimum 2 and maximum 7, with 3 falling
        // in the gap.
        IntRange range = new IntRange("2,4-7");
        assertEquals(5, range.size());
        assertEquals(2, range.min());
        assertEquals(7, range.max());
        assertTrue(range.contains(5));
        assertFalse(range.contains(3));
        StringBuilder values = new StringBuilder();
        while (range.hasNext()) {
            values.append(range.next()).append(' ');
        }
        assertEquals("2 4 5 6 7 ", values.toString());
        // Printing and then parsing again gives the same text.
        assertEquals("2,4-7", new IntRange(range.toString()).toString());
    }

    @Test
    void openRangeStopsAtTheMaximumCount() {
        // The open upper end in 11- contains any larger value, so setMaxCount is needed to stop
        // toArray after three values.
        IntRange range = new IntRange("11-");
        assertTrue(range.contains(1000));
        range.setMaxCount(3);
        assertArrayEquals(new int[]{11, 12, 13}, range.toArray());
    }

    @Test
    void unionAndIntersection() {
        IntRange union = new IntRange("1-3");
        // A union of disjoint pieces keeps both pieces, and the intersection of 1-6 with 4-9 keeps
        // only the overlap 4-6.
        union.unionWith(new IntRange("5-6"));
        assertEquals("1-3,5-6", union.toString());
        IntRange intersection = new IntRange("1-6");
        intersection.intersectionWith(new IntRange("4-9"));
        assertEquals("4-6", intersection.toString());
    }

    @Test
    void emptyRangesHoldNothing() {
        // Both the empty string and a lone comma parse to an empty range.
        for (String s : new String[]{"", ","}) {
            IntRange empty = new IntRange(s);
            assertEquals(0, empty.size());
            assertFalse(empty.contains(1));
            assertFalse(empty.hasNext());
            assertEquals("", empty.toString());
        }
        IntRange disjoint = new IntRange("1-2");
        disjoint.intersectionWith(new IntRange("4-5"));
        // An empty intersection stays empty after it is reduced to a single range, and a negative
        // value is not contained in it.
        disjoint.simplifyThisToASingleRange();
        assertEquals(0, disjoint.size());
        assertFalse(disjoint.contains(-1));
        assertArrayEquals(new int[0], disjoint.toArray());
    }

    @Test
    void invalidStringIsRefused() {
        // The static check reports a bad string as false, while the constructor refuses one with
        // IllegalArgumentException.
        assertFalse(IntRange.isValidRangeString("3-x"));
        assertTrue(IntRange.isValidRangeString("1-3"));
        assertThrows(IllegalArgumentException.class, () -> new IntRange("a"));
    }
}
