package com.beldetia.search.util.rgmol;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class RgMolValidatorTest {

    /** A cyclopropane whose third ring atom is the pseudo atom ringPseudo; the pseudo atom chainPseudo hangs off it. */
    private static Molecule query(String ringPseudo, String chainPseudo) throws IOException {
        String mrv = "<cml><MDocument><MChemicalStruct><molecule molID=\"m1\"><atomArray>"
                + "<atom id=\"a1\" elementType=\"C\"/><atom id=\"a2\" elementType=\"C\"/>"
                + "<atom id=\"a3\" elementType=\"*\" mrvPseudo=\"" + ringPseudo + "\"/>"
                + "<atom id=\"a4\" elementType=\"*\" mrvPseudo=\"" + chainPseudo + "\"/></atomArray><bondArray>"
                + "<bond atomRefs2=\"a1 a2\" order=\"1\"/><bond atomRefs2=\"a2 a3\" order=\"1\"/>"
                + "<bond atomRefs2=\"a3 a1\" order=\"1\"/><bond atomRefs2=\"a1 a4\" order=\"1\"/>"
                + "</bondArray></molecule></MChemicalStruct></MDocument></cml>";
        return new MolImporter(new ByteArrayInputStream(mrv.getBytes(StandardCharsets.UTF_8))).read();
    }

    @Test
    void onlyAtomicRingSegmentOrUnknownHomologiesStandInRings() throws IOException {
        Molecule alkylInRing = query("Alkyl", "Halogen");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> RgMolValidator.validate(alkylInRing));
        assertEquals("Only atomic and/or ringsegment homology groups are allowed in rings.", e.getMessage());
        Molecule alkylOutsideRing = query("Ring Segment", "Alkyl");
        assertDoesNotThrow(() -> RgMolValidator.validate(alkylOutsideRing));
    }
}
