/*
 * Tests the checks that decide whether an R-group query can be enumerated and whether it counts as
 * complex. query builds C-R1-C with two one-atom members, O and N, and the validator tests also
 * use it. atomLists builds an undefined R1 bonded to atom lists. R-logic, an R atom inside a
 * repeating unit and the number of combinations each change the answers.
 */
package com.beldetia.search.util.rgmol;

import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.io.IOException;

import static beldetia.formats.Mrv.read;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RgMolCheckerTest {


    /* C-R1-C with R1 = O or N, on the given attachment points, with the given R-logic and root Sgroups. */
    static Molecule query(String rlogic, String attachment, String sgroups) throws IOException {
        // Closes each one-atom member and puts the attachment value on its atom, so the O member
        // and the N member get the same attachment point.
        String member = "\" attachmentPoint=\"" + attachment + "\"/></atomArray></molecule>";
        return read("<molecule molID=\"m1\"><atomArray><atom id=\"a1\" elementType=\"C\"/>"
                + "<atom id=\"a2\" elementType=\"R\" rgroupRef=\"1\"/><atom id=\"a3\" elementType=\"C\"/></atomArray>"
                + "<bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/><bond atomRefs2=\"a2 a3\" order=\"1\"/>"
                + "</bondArray>" + sgroups + "</molecule><Rgroup rgroupID=\"1\"" + rlogic + ">"
                + "<molecule molID=\"m2\"><atomArray><atom id=\"a1\" elementType=\"O" + member
                + "<molecule molID=\"m3\"><atomArray><atom id=\"a1\" elementType=\"N" + member + "</Rgroup>");
    }

    /* An undefined R1 bonded to two or three of three atom lists of 6 elements: 216 combinations. */
    private static Molecule atomLists(String thirdBond) throws IOException {
        // The third bond runs from thirdBond to a4. Passing a3 hangs a4 off another list and
        // leaves R1 with two neighbours, while passing a1 gives R1 three.
        String list = "elementType=\"L\" mrvQueryProps=\"L,C,N,O,S,P,Si:\"/>";
        return read("<molecule molID=\"m1\"><atomArray><atom id=\"a1\" elementType=\"R\" rgroupRef=\"1\"/>"
                + "<atom id=\"a2\" " + list + "<atom id=\"a3\" " + list + "<atom id=\"a4\" " + list + "</atomArray>"
                + "<bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/><bond atomRefs2=\"a1 a3\" order=\"1\"/>"
                + "<bond atomRefs2=\"" + thirdBond + " a4\" order=\"1\"/></bondArray></molecule>");
    }

    @Test
    void simpleQueryIsEnumerated() throws Exception {
        // With no R-logic, both attachment points and no Sgroups, the query is enumerable and not
        // complex.
        Molecule simple = query("", "both", "");
        assertTrue(RgMolChecker.isEnumerable(simple));
        assertFalse(RgMolChecker.isComplexQuery(simple));
    }

    @Test
    void rlogicAndOccurrencesPreventEnumeration() throws Exception {
        // rlogicRestH makes the query complex and blocks enumeration, and rlogicThenR also blocks
        // it.
        Molecule restH = query(" rlogicRestH=\"on\"", "both", "");
        assertFalse(RgMolChecker.isEnumerable(restH));
        assertTrue(RgMolChecker.isComplexQuery(restH));
        assertFalse(RgMolChecker.isEnumerable(query(" rlogicThenR=\"2\"", "both", "")));
        // R1 within a repeating unit, with the default occurrence >0
        assertFalse(RgMolChecker.isEnumerable(query("", "both",
                "<molecule id=\"sg1\" role=\"SruSgroup\" atomRefs=\"a2\" title=\"1-2\" connect=\"ht\"/>")));
        Molecule twice = query(" rlogicRange=\"2\"", "both", "");
        // An occurrence range of 2 makes isEnumerable throw instead of answering false.
        assertThrows(IllegalArgumentException.class, () -> RgMolChecker.isEnumerable(twice));
    }

    @Test
    void combinationLimit() throws Exception {
        // With R1 bonded to two lists, the query counts as complex. Bonding the third list to R1
        // as well makes the check throw, and the message names the number of attachments.
        assertTrue(RgMolChecker.isComplexQuery(atomLists("a3")));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> RgMolChecker.isComplexQuery(atomLists("a1")));
        assertTrue(e.getMessage().contains("more than two attachments"), e.getMessage());
    }
}
