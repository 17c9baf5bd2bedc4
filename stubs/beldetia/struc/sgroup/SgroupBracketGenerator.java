// Stand-in for the maker's toolkit class beldetia.struc.sgroup.SgroupBracketGenerator: places a pair of upright
// brackets around the atoms of an Sgroup, half a bond length beyond their outermost atoms.
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;

public class SgroupBracketGenerator {

    public static void generateBracketCoords(Sgroup sgroup, int mode) {
        if (sgroup.getAtomCount() == 0) {
            return;
        }
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (MolAtom a : sgroup.getAtomArray()) {
            minX = Math.min(minX, a.getX());
            minY = Math.min(minY, a.getY());
            maxX = Math.max(maxX, a.getX());
            maxY = Math.max(maxY, a.getY());
        }
        double margin = 0.77;
        sgroup.setBrackets(new double[]{minX - margin, minY - margin, minX - margin, maxY + margin,
            maxX + margin, minY - margin, maxX + margin, maxY + margin});
    }
}
