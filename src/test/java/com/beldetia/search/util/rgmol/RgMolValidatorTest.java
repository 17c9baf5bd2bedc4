/*
 * Tests a validator that refuses R-group and homology queries it cannot handle, throwing
 * IllegalArgumentException with a message that names the rule. Homology pseudo atoms are placed
 * inside or outside a cyclopropane ring. R-group queries come from the checker tests' C-R1-C
 * builder or are written out in full. Each rejection is checked by its message prefix.
 */
package com.beldetia.search.util.rgmol;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.Mrv;
import beldetia.struc.Molecule;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class RgMolValidatorTest {

    /** A cyclopropane whose third ring atom is the pseudo atom ringPseudo; the pseudo atom chainPseudo hangs off it. */
    private static Molecule query(String ringPseudo, String chainPseudo) throws IOException {
        return Mrv.read("<molecule molID=\"m1\"><atomArray>"
                + "<atom id=\"a1\" elementType=\"C\"/><atom id=\"a2\" elementType=\"C\"/>"
                + "<atom id=\"a3\" elementType=\"*\" mrvPseudo=\"" + ringPseudo + "\"/>"
                + "<atom id=\"a4\" elementType=\"*\" mrvPseudo=\"" + chainPseudo + "\"/></atomArray><bondArray>"
                + "<bond atomRefs2=\"a1 a2\" order=\"1\"/><bond atomRefs2=\"a2 a3\" order=\"1\"/>"
                + "<bond atomRefs2=\"a3 a1\" order=\"1\"/><bond atomRefs2=\"a1 a4\" order=\"1\"/>"
                + "</bondArray></molecule>");
    }

    @Test
    void onlyAtomicRingSegmentOrUnknownHomologiesStandInRings() throws IOException {
        // An Alkyl pseudo atom in the ring is refused. A Ring Segment in the ring with Alkyl on
        // the chain passes, so the rule applies only to ring atoms.
        Molecule alkylInRing = query("Alkyl", "Halogen");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> RgMolValidator.validate(alkylInRing));
        assertEquals("Only atomic and/or ringsegment homology groups are allowed in rings.", e.getMessage());
        Molecule alkylOutsideRing = query("Ring Segment", "Alkyl");
        assertDoesNotThrow(() -> RgMolValidator.validate(alkylOutsideRing));
    }

    private static void assertRefused(Molecule mol, String message) {
        // Compares only the start of the message, so any text after the rule's wording does not
        // affect the test.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> RgMolValidator.validate(mol));
        assertTrue(e.getMessage().startsWith(message), e.getMessage());
    }

    @Test
    void rgroupQueryRules() throws Exception {
        // The plain C-R1-C query passes without an exception.
        RgMolValidator.validate(RgMolCheckerTest.query("", "both", ""));

        // The members carry only attachment point 1 while R1 has two root neighbours, which is
        // refused as inconsistent.
        assertRefused(RgMolCheckerTest.query("", "1", ""), "R-group R1 has inconsistent attachment requirements");
        // An attachment point on a root atom is refused.
        assertRefused(Mrv.read("""
                <molecule molID="m1"><atomArray><atom id="a1" elementType="C" attachmentPoint="1"/>
                <atom id="a2" elementType="R" rgroupRef="1"/></atomArray>
                <bondArray><bond atomRefs2="a1 a2" order="1"/></bondArray></molecule>"""),
                "Having an attachment point in the root");
        // R1 (restH) bonded to the attachment point of R2's member
        assertRefused(Mrv.read("""
                <molecule molID="m1"><atomArray><atom id="a1" elementType="C"/>
                <atom id="a2" elementType="R" rgroupRef="2"/></atomArray>
                <bondArray><bond atomRefs2="a1 a2" order="1"/></bondArray></molecule>
                <Rgroup rgroupID="1" rlogicRestH="on"><molecule molID="m2"><atomArray>
                <atom id="a1" elementType="O" attachmentPoint="1"/></atomArray></molecule></Rgroup>
                <Rgroup rgroupID="2"><molecule molID="m3"><atomArray>
                <atom id="a1" elementType="R" rgroupRef="1" attachmentPoint="1"/></atomArray></molecule></Rgroup>"""),
                "Nested R-atoms connected to attachment points");
        // An occurrence range that includes 0 is refused as optional.
        assertRefused(RgMolCheckerTest.query(" rlogicRange=\"0-1\"", "both", ""), "Optional occurrence");
        // R1 with R-logic beside the undefined R2
        assertRefused(Mrv.read("""
                <molecule molID="m1"><atomArray><atom id="a1" elementType="R" rgroupRef="2"/>
                <atom id="a2" elementType="R" rgroupRef="1"/></atomArray>
                <bondArray><bond atomRefs2="a1 a2" order="1"/></bondArray></molecule>
                <Rgroup rgroupID="1" rlogicRange="1"><molecule molID="m2"><atomArray>
                <atom id="a1" elementType="O" attachmentPoint="1"/></atomArray></molecule></Rgroup>"""),
                "Undefined R-groups are not supported");
        // R1 within its own member fails the expansion check
        assertRefused(Mrv.read("""
                <molecule molID="m1"><atomArray><atom id="a1" elementType="C"/>
                <atom id="a2" elementType="R" rgroupRef="1"/></atomArray>
                <bondArray><bond atomRefs2="a1 a2" order="1"/></bondArray></molecule>
                <Rgroup rgroupID="1"><molecule molID="m2"><atomArray>
                <atom id="a1" elementType="C" attachmentPoint="1"/><atom id="a2" elementType="R" rgroupRef="1"/>
                </atomArray><bondArray><bond atomRefs2="a1 a2" order="1"/></bondArray></molecule></Rgroup>"""),
                "Circular dependency");
    }
}
