/*
 * Tests a bond classifier that works on the graph union of an R-group query, which joins the root
 * with its R-group members, and checks which atoms it marks as ring atoms. Each query combines a
 * root with the same R1 member, a C-C bridge with a pendant O. ringAtoms reads the query,
 * classifies it and prints one flag per atom. One test reuses a single classifier to check that a
 * second molecule's flags do not depend on the first.
 */
package com.beldetia.search.util.rgmol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import beldetia.formats.Mrv;
import beldetia.struc.RgMolecule;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class RgMolBondClassifierTest {

    /** R1: a C-C bridge between attachment points 1 and 2, with an O hanging from the second C. */
    private static final String R1 = """
            <Rgroup rgroupID="1"><molecule molID="m2"><atomArray>
              <atom id="a1" elementType="C" attachmentPoint="1"/><atom id="a2" elementType="C" attachmentPoint="2"/>
              <atom id="a3" elementType="O"/></atomArray>
              <bondArray><bond atomRefs2="a1 a2" order="1"/><bond atomRefs2="a2 a3" order="1"/></bondArray>
            </molecule></Rgroup>""";

    /** Returns the ring atom flags of the graph union: root atoms, then R1's C, C, O and attachment points. */
    private static String ringAtoms(RgMolBondClassifier classifier, String root) throws IOException {
        RgMolecule mol = (RgMolecule) Mrv.read("<molecule molID=\"m1\">" + root + "</molecule>" + R1);
        classifier.classify(mol);
        StringBuilder flags = new StringBuilder();
        // Leaves the last two atoms of the union out of the flags, so these queries give six
        // flags: the three root atoms, then R1's three atoms.
        for (int i = 0; i < mol.getGraphUnion().getAtomCount() - 2; i++) {
            flags.append(classifier.isRingAtom(i) ? 'R' : '-');
        }
        return flags.toString();
    }

    /**
     * The R atom is bonded to both carbons and closes a three-membered ring; ligandOrder lists its
     * neighbours a1 and a2 for the attachment points.
     */
    private static final String RING = """
            <atomArray><atom id="a1" elementType="C"/><atom id="a2" elementType="C"/>
              <atom id="a3" elementType="R" rgroupRef="1" ligandOrder="a1 a2"/></atomArray>
            <bondArray><bond atomRefs2="a1 a2" order="1"/><bond atomRefs2="a2 a3" order="1"/>
              <bond atomRefs2="a3 a1" order="1"/></bondArray>""";

    /**
     * R1 sits between two carbons that are not bonded to each other, so no ring can close.
     */
    private static final String OPEN_CHAIN = """
            <atomArray><atom id="a1" elementType="C"/><atom id="a2" elementType="R" rgroupRef="1"/>
              <atom id="a3" elementType="C"/></atomArray>
            <bondArray><bond atomRefs2="a1 a2" order="1"/><bond atomRefs2="a2 a3" order="1"/></bondArray>""";

    @Test
    void ringClosedThroughMemberMakesMemberPathRingAtoms() throws IOException {
        // The ring closes through R1's C-C bridge, so the root atoms and both bridge carbons are
        // ring atoms, while the pendant O is not.
        assertEquals("RRRRR-", ringAtoms(new RgMolBondClassifier(), RING));
    }

    @Test
    void openChainThroughMemberHasNoRingAtoms() throws IOException {
        // A chain that only passes through R1 flags no atom, not even the bridge carbons.
        assertEquals("------", ringAtoms(new RgMolBondClassifier(), OPEN_CHAIN));
    }

    @Test
    void classifierReadsEachMoleculeItIsGiven() throws IOException {
        RgMolBondClassifier classifier = new RgMolBondClassifier();
        ringAtoms(classifier, OPEN_CHAIN);
        // After an open chain, the same classifier still gives the ring flags, so nothing from the
        // earlier molecule changes the result.
        assertEquals("RRRRR-", ringAtoms(classifier, RING));
    }

    @Test
    void walkWithoutRecordHasNoMembership() {
        // A record with nothing stored answers null for a walk.
        assertNull(new RingMembershipRecord().getRingMembership(0, 1, 2, new int[]{0, 1, 2}));
    }
}
