/*
 * Tests an occurrence parser that accepts a count if it matches any comma-separated term: an exact
 * number, a dash range, or a > or < bound.
 */
package com.beldetia.search.util.rgmol;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OccurrenceParserTest {

    @Test
    void matchesCountsRangesAndBounds() {
        // The terms 1-2, >4 and 0 accept 0, 1 and 2 and every count from 5 up. 3 and 4 fall
        // between the terms because >4 is strict, and likewise <2 rejects 2.
        OccurrenceParser parser = new OccurrenceParser("1-2, >4, 0");
        assertTrue(parser.test(0));
        assertTrue(parser.test(2));
        assertFalse(parser.test(3));
        assertFalse(parser.test(4));
        assertTrue(parser.test(5));
        assertTrue(new OccurrenceParser("<2").test(1));
        assertFalse(new OccurrenceParser("<2").test(2));
    }

    @Test
    void refusesIncompleteStrings() {
        // Only the empty string is refused at construction. The other incomplete strings throw
        // when first tested, and a term that is not a number throws NumberFormatException.
        assertThrows(IllegalArgumentException.class, () -> new OccurrenceParser(""));
        assertThrows(IllegalArgumentException.class, () -> new OccurrenceParser("2-").test(1));
        assertThrows(IllegalArgumentException.class, () -> new OccurrenceParser(">").test(1));
        assertThrows(NumberFormatException.class, () -> new OccurrenceParser("x").test(1));
    }
}
