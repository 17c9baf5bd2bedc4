package beldetia.util;

import beldetia.struc.Molecule;

/**
 * Alignment and coloring of hits on a scaffold.
 */
public class HitDisplayUtil {

    public static Molecule getScaffoldOrientatedHit(Molecule scaffold, Molecule hit) {
        throw new UnsupportedOperationException("Scaffold alignment is not written yet.");
    }

    public static void color(Molecule scaffold, Molecule hit, HitColoringAndAlignmentOptions options) {
        throw new UnsupportedOperationException("Hit coloring is not written yet.");
    }
}
