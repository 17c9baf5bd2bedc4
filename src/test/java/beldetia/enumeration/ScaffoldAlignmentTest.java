/*
 * Checks that, with scaffold alignment and colouring switched on, an enumerate of a benzene ring
 * carrying R1 can be laid back onto the scaffold's drawing and coloured as hit and non-hit parts.
 * The filter records each enumerate when it is produced; nextElement then throws for the licence,
 * and the test goes on with the first recorded one. The ring is drawn in both senses so that
 * mirrored layouts are covered.
 */
package beldetia.enumeration;

import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayUtil;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import static beldetia.formats.Mrv.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ScaffoldAlignmentTest {

    /* a benzene ring, tilted by 45 degrees and drawn counter-clockwise (sense 1) or clockwise (sense -1),
       with R1 (OH or NH2) on it, laid out with bonds of 1.54 */
    private static String benzeneWithR1(int sense) {
        StringBuilder sb = new StringBuilder("<molecule molID=\"m1\"><atomArray>");
        for (int i = 0; i < 6; i++) {
            // Atom i sits at i * 60 + 45 degrees on a circle of radius 1.54 around (10, 5). The
            // side of a regular hexagon equals its radius, so each ring bond is 1.54, and a
            // negative sense mirrors the angles to run clockwise.
            double angle = sense * (i * Math.PI / 3 + Math.PI / 4);
            sb.append(String.format("<atom id=\"a%d\" elementType=\"C\" x2=\"%f\" y2=\"%f\"/>", i + 1,
                    10 + 1.54 * Math.cos(angle), 5 + 1.54 * Math.sin(angle)));
        }
        // R1 lies on a1's ray at twice the radius, 3.08, which puts it 1.54 from a1.
        double angle = sense * Math.PI / 4;
        sb.append(String.format("<atom id=\"a7\" elementType=\"R\" rgroupRef=\"1\" x2=\"%f\" y2=\"%f\"/>"
                + "</atomArray><bondArray>", 10 + 3.08 * Math.cos(angle), 5 + 3.08 * Math.sin(angle)));
        for (int i = 0; i < 6; i++) {
            // (i + 1) % 6 + 1 closes the ring: the sixth bond joins a6 back to a1.
            sb.append(String.format("<bond atomRefs2=\"a%d a%d\" order=\"A\"/>", i + 1, (i + 1) % 6 + 1));
        }
        return sb.append("<bond atomRefs2=\"a1 a7\" order=\"1\"/></bondArray></molecule><Rgroup rgroupID=\"1\">"
                + "<molecule molID=\"m2\"><atomArray><atom id=\"a1\" elementType=\"O\" attachmentPoint=\"1\"/>"
                + "</atomArray></molecule><molecule molID=\"m3\"><atomArray>"
                + "<atom id=\"a1\" elementType=\"N\" attachmentPoint=\"1\"/></atomArray></molecule></Rgroup>").toString();
    }

    @Test
    void enumerateIsAlignedOntoTheScaffoldAndColoured() throws Exception {
        for (int sense : new int[] {1, -1}) {
            enumerateIsAlignedOntoTheScaffoldAndColoured(read(benzeneWithR1(sense)));
        }
    }

    private static void enumerateIsAlignedOntoTheScaffoldAndColoured(Molecule input) throws Exception {
        MarkushEnumeratorFactory factory = new MarkushEnumeratorFactory();
        factory.setAlignScaffold(true);
        factory.setColoring(3);
        List<Molecule> enumerates = new ArrayList<>();
        // The filter always returns true; it only records the seven-atom enumerates the test
        // wants.
        factory.setFilter(mol -> {
            if (mol.getAtomCount() == 7 && mol.getAtom(6).getAtno() != 134) {
                enumerates.add(mol);
            }
            return true;
        });
        MolEnumerator enumerator = factory.createEnumerator(input);
        // The filter has already run when the licence stops delivery, which is why the list is
        // filled afterwards.
        assertThrows(LicenseHandler.LicenseException.class, enumerator::nextElement);

        Molecule hit = enumerates.get(0);
        // Cleaning gives the hit new 2D coordinates, so matching the input afterwards can only
        // come from the scaffold orientation.
        hit.clean(2, "t2000");
        HitDisplayUtil.getScaffoldOrientatedHit(enumerator.scaffoldSkeleton, hit);
        for (int i = 0; i < 6; i++) {
            MolAtom atom = hit.getAtom(i);
            // alignHit holds the index of the input atom that each hit atom matches; coordinates
            // must agree within 0.05.
            MolAtom original = input.getAtom((Integer) atom.getProperty("alignHit"));
            assertEquals(original.getX(), atom.getX(), 0.05);
            assertEquals(original.getY(), atom.getY(), 0.05);
        }

        HitColoringAndAlignmentOptions options = new HitColoringAndAlignmentOptions();
        options.setColoringEnabled(true);
        options.setHitColor(Color.RED);
        options.setNonHitColor(Color.BLUE);
        HitDisplayUtil.color(enumerator.scaffoldSkeleton, hit, options);
        // Ring atoms get set 1 with the hit colour, while the R1 substituent's set takes the
        // non-hit colour.
        assertEquals(1, hit.getAtom(0).getSetSeq());
        assertEquals(Color.RED, hit.getDocument().getAtomSetColor(1));
        assertEquals(Color.RED, hit.getDocument().getBondSetColor(63));
        assertEquals(Color.BLUE, hit.getDocument().getAtomSetColor(hit.getAtom(6).getSetSeq()));
    }
}
