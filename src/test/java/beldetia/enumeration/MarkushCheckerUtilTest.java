/*
 * Checks MarkushCheckerUtil.isSearchable on C-O-C with the oxygen in a repeating unit, and on the
 * ten-element link node built by ExpansionCounterTest, with ranges on either side of the limits
 * the comments name.
 */
package beldetia.enumeration;

import beldetia.formats.Mrv;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MarkushCheckerUtilTest {

    /* C-[O]-C with the oxygen in a repeating unit of the given range. */
    private static String repeatingUnit(String range) {
        return "<molecule molID=\"m1\"><atomArray><atom id=\"a1\" elementType=\"C\"/>"
                + "<atom id=\"a2\" elementType=\"O\"/><atom id=\"a3\" elementType=\"C\"/></atomArray>"
                + "<bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/><bond atomRefs2=\"a2 a3\" order=\"1\"/>"
                + "</bondArray><molecule id=\"sg1\" role=\"SruSgroup\" atomRefs=\"a2\" title=\"" + range
                + "\" connect=\"ht\"/></molecule>";
    }

    @Test
    void isSearchable() throws Exception {
        assertTrue(MarkushCheckerUtil.isSearchable(Mrv.read(repeatingUnit("1-3"))));
        // 10 + ... + 10^99 has 100 digits and still passes, one digit fewer than the failing 1-100
        // case below.
        assertTrue(MarkushCheckerUtil.isSearchable(Mrv.read(ExpansionCounterTest.linkNode("1-99"))));
        // a repeating unit of at least 500 repetitions
        assertFalse(MarkushCheckerUtil.isSearchable(Mrv.read(repeatingUnit("500-600"))));
        // 10 + 10^2 + ... + 10^100 has 101 digits
        assertFalse(MarkushCheckerUtil.isSearchable(Mrv.read(ExpansionCounterTest.linkNode("1-100"))));
    }
}
