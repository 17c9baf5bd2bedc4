package com.beldetia.search.util.rgmol;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
    private static String ringAtoms(String root) throws IOException {
        RgMolecule mol = (RgMolecule) Mrv.read("<molecule molID=\"m1\">" + root + "</molecule>" + R1);
        RgMolBondClassifier classifier = new RgMolBondClassifier();
        classifier.classify(mol);
        StringBuilder flags = new StringBuilder();
        for (int i = 0; i < mol.getGraphUnion().getAtomCount() - 2; i++) {
            flags.append(classifier.isRingAtom(i) ? 'R' : '-');
        }
        return flags.toString();
    }

    @Test
    void ringClosedThroughMemberMakesMemberPathRingAtoms() throws IOException {
        assertEquals("RRRRR-", ringAtoms("""
                <atomArray><atom id="a1" elementType="C"/><atom id="a2" elementType="C"/>
                  <atom id="a3" elementType="R" rgroupRef="1" ligandOrder="a1 a2"/></atomArray>
                <bondArray><bond atomRefs2="a1 a2" order="1"/><bond atomRefs2="a2 a3" order="1"/>
                  <bond atomRefs2="a3 a1" order="1"/></bondArray>"""));
    }

    @Test
    void openChainThroughMemberHasNoRingAtoms() throws IOException {
        assertEquals("------", ringAtoms("""
                <atomArray><atom id="a1" elementType="C"/><atom id="a2" elementType="R" rgroupRef="1"/>
                  <atom id="a3" elementType="C"/></atomArray>
                <bondArray><bond atomRefs2="a1 a2" order="1"/><bond atomRefs2="a2 a3" order="1"/></bondArray>"""));
    }
}
