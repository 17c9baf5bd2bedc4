package beldetia.util;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Alignment and coloring of hits on a scaffold. A hit atom matches the
 * scaffold atom whose index its "alignHit" property holds.
 */
public class HitDisplayUtil {

    private static final String ALIGN_HIT = "alignHit";

    /**
     * Turns and moves the hit in the plane, mirrored first where that fits
     * better, so that its matched atoms lie as near as they can to the
     * scaffold's atoms.
     *
     * @param scaffold the scaffold
     * @param hit the hit, which is changed
     * @return the hit
     */
    public static Molecule getScaffoldOrientatedHit(Molecule scaffold, Molecule hit) {
        // The centroids use matched atoms only, so unmatched substituents do not pull the fit.
        int n = 0;
        double hx = 0, hy = 0, sx = 0, sy = 0;
        for (int i = 0; i < hit.getAtomCount(); i++) {
            MolAtom s = matchOf(scaffold, hit.getAtom(i));
            if (s != null) {
                n++;
                hx += hit.getAtom(i).getX();
                hy += hit.getAtom(i).getY();
                sx += s.getX();
                sy += s.getY();
            }
        }
        // With no matched atom, the hit is returned unmoved.
        if (n == 0) {
            return hit;
        }
        hx /= n;
        hy /= n;
        sx /= n;
        sy /= n;
        double dot = 0, cross = 0, mirroredDot = 0, mirroredCross = 0;
        for (int i = 0; i < hit.getAtomCount(); i++) {
            MolAtom h = hit.getAtom(i);
            MolAtom s = matchOf(scaffold, h);
            if (s != null) {
                double ax = h.getX() - hx, ay = h.getY() - hy, bx = s.getX() - sx, by = s.getY() - sy;
                // These sums give the least-squares rotation, angle = atan2(cross, dot). A hit
                // point at (1,0) matched to a scaffold point at (0,1) gives dot 0, cross 1 and
                // 90°.
                dot += ax * bx + ay * by;
                cross += ax * by - ay * bx;
                // The same sums with the hit's y reflected, for the mirrored fit.
                mirroredDot += ax * bx - ay * by;
                mirroredCross += ax * by + ay * bx;
            }
        }
        // The larger magnitude gives the smaller squared distance after rotation.
        boolean mirror = Math.hypot(mirroredDot, mirroredCross) > Math.hypot(dot, cross);
        double angle = mirror ? Math.atan2(mirroredCross, mirroredDot) : Math.atan2(cross, dot);
        double cos = Math.cos(angle), sin = Math.sin(angle);
        for (int i = 0; i < hit.getAtomCount(); i++) {
            MolAtom h = hit.getAtom(i);
            // Every atom moves, matched or not. Mirroring flips y about the hit centroid before
            // the rotation, and z is kept.
            double x = h.getX() - hx, y = mirror ? hy - h.getY() : h.getY() - hy;
            h.setXYZ(sx + cos * x - sin * y, sy + sin * x + cos * y, h.getZ());
        }
        return hit;
    }

    private static MolAtom matchOf(Molecule scaffold, MolAtom atom) {
        Object index = atom.getProperty(ALIGN_HIT);
        // Only an Integer that is a valid scaffold index counts as a match. Any other value means
        // unmatched.
        return index instanceof Integer && (Integer) index >= 0 && (Integer) index < scaffold.getAtomCount()
                ? scaffold.getAtom((Integer) index) : null;
    }

    /**
     * Colors the hit through the sets of its document: the atoms matched to
     * the scaffold join atom set 1 and the bonds between them bond set 63,
     * which take the hit color; the sets of the R-groups take the non-hit
     * color.
     *
     * @param scaffold the scaffold
     * @param hit the hit
     * @param options the colors
     */
    public static void color(Molecule scaffold, Molecule hit, HitColoringAndAlignmentOptions options) {
        // A hit without a document gets a new one for its set colors.
        MDocument doc = hit.getDocument() != null ? hit.getDocument() : new MDocument(hit);
        for (int i = 0; i < hit.getAtomCount(); i++) {
            MolAtom atom = hit.getAtom(i);
            if (matchOf(scaffold, atom) != null) {
                // A matched atom leaves its earlier set for set 1.
                atom.setSetSeq(1);
            } else if (atom.getSetSeq() > 1 && options.getNonHitColor() != null) {
                doc.setAtomSetColor(atom.getSetSeq(), options.getNonHitColor());
                doc.setBondSetColor(atom.getSetSeq(), options.getNonHitColor());
            }
        }
        for (int i = 0; i < hit.getBondCount(); i++) {
            MolBond bond = hit.getBond(i);
            // Both ends are tested after the atom pass, so atoms already in set 1 before the call
            // also put their bonds in set 63.
            if (bond.getAtom1().getSetSeq() == 1 && bond.getAtom2().getSetSeq() == 1) {
                bond.setSetSeq(63);
            }
        }
        // Set membership changes even when no hit color is given.
        if (options.getHitColor() != null) {
            doc.setAtomSetColor(1, options.getHitColor());
            doc.setBondSetColor(63, options.getHitColor());
        }
    }
}
