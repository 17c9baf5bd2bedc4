package beldetia.enumeration.bracket;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import com.google.common.primitives.Ints;

/**
 * Common utilities to Polymers 
 */
public class PolymerUtil {

    /**
     * Type 4 is recognised by isPolymerSgroup but left out by getRelevantTypes.
     */
    private static final int[] polymerSgroupTypes =
        new int[] {11, 5, 15, 4, 3, 2, 7, 6, 12};

    /**
     * Prevents instantiation.
     */
    private PolymerUtil() {
        throw new AssertionError("PolymerUtil is not allowed to be instantiated.");
    }

    /*
     * Sgroup types left out of the relevant types
     */
    private static final int[] notNeededBrackets = new int[] {4};
    
    public static void getRelevantTypes(IntVector result) {
        if (result == null) {
            result = new IntVector();
        }
        for (int type : polymerSgroupTypes) {
            if (!Ints.contains(notNeededBrackets, type)) {
                result.add(type);
            }
        }
    }

    /**
     * Queries if the sgroup is a Polymer Sgroup used in Frag enumeration.
     * @param sgroup
     * @return true if sgroup is a Polymer Sgroup relevant for Polymer enumeration.
     */
    public static boolean isPolymerSgroup(Sgroup sgroup) {
        int type = sgroup.getType();
        boolean isRelevantSgroup = Ints.contains(polymerSgroupTypes, type);
        // Type 2 counts only if its subscript contains a letter, e.g. "n" counts but "3" does not.
        // The subscript must not be null.
        if (type == 2) {
            // counts only if the subscript contains a letter
            char[] subscript = sgroup.getSubscript().toCharArray();
            for (char c : subscript) {
                if (Character.isLetter(c)) {
                    return true;
                }
            }
            return false;
        }
        return isRelevantSgroup;
    }

    /**
     * Queries if the Sgroup is a flipped RepeatingUnitSgroup.
     * @param sgroup
     * @return 1 if flipped, 0 if not flipped,
     *         -1 if the Sgroup is not a RepeatingUnitSgroup
     */
    public static int getFlipping(Sgroup sgroup) {
        // Tri-state result, so callers can tell a non-repeating-unit sgroup from an unflipped one.
        if (sgroup instanceof RepeatingUnitSgroup) {
            return ((RepeatingUnitSgroup) sgroup).isFlipped()
                   ? 1
                   : 0; 
        } else {
            return -1;
        }
    }

    /**
     * Queries if the mol contains at least 1 Polymer Sgroup.
     * @param m
     * @return true if the mol contains at least 1 Polymer Sgroup.
     */
    public static boolean hasPolymerSgroup(Molecule m) {
        for (int i = 0, nSgroups = m.getSgroupCount(); i < nSgroups; i++) {
            if (isPolymerSgroup(m.getSgroup(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells if an H is an endgroup connected to the rest
     * of the fragment with a polymer bracket between them.
     */
    public static boolean isEndGroupH(MolAtom a) {
        // True for a hydrogen bonded to an atom inside a polymer sgroup, when the hydrogen is in
        // no sgroup or in one that encloses that polymer sgroup.
        if (a.getAtno() != 1) {
            return false;
        }
        int n = a.getBondCount();
        MoleculeGraph g = a.getParent();
        // Only a Molecule can be asked for sgroups; hydrogens in any other graph give false.
        if (g instanceof Molecule) {
            Molecule m = (Molecule) g;
            for (int j = 0; j < n; j++) {
                MolAtom b = a.getLigand(j);
                Sgroup grp = m.findSgroupOf(b);
                // Climb to the nearest polymer sgroup that encloses the ligand.
                while (grp != null && !isPolymerSgroup(grp)) {
                    grp = grp.getParentSgroup();
                }
                if (grp != null && isPolymerSgroup(grp)) {
                    Sgroup hSgroup = m.findSgroupOf(a);
                    if (hSgroup == null) {
                        return true;
                    }
                    // The search starts above grp, so a hydrogen inside the same polymer sgroup is
                    // not an end group.
                    Sgroup above = grp.getParentSgroup();
                    while (above != null) {
                        if (above == hSgroup) {
                            return true;
                        }
                        above = above.getParentSgroup();
                    }
                }
            }
        }
        return false;
    }

}
