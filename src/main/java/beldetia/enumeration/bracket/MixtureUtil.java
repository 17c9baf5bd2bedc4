package beldetia.enumeration.bracket;

import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import com.google.common.primitives.Ints;

/**
 * Common utilities to Mixtures
 */
public class MixtureUtil {

    /**
     * Sgroup types treated as mixture types; getRelevantTypes adds them in this order.
     */
    private static final int[] mixForTypes = new int[] {9, 13, 8};

    /**
     * Prevents instantiation.
     */
    private MixtureUtil() {
        // Throwing here also blocks instantiation through reflection.
        throw new AssertionError("MixtureUtil is not allowed to be instantiated.");
    }

    /**
     * Queries if the sgroup is a Mixture Sgroup used in Mixture enumeration.
     * @param sgroup
     * @return true if sgroup is a Mixture Sgroup.
     */
    public static boolean isMixForSgroup(Sgroup sgroup) {
        int type = sgroup.getType();
        return Ints.contains(mixForTypes, type);
    }

    /**
     * Tries to get the component number from an Sgroup.
     * @param sgroup the SGroup
     * @return the component number of the Sgroup if it is an ordered
     *         component Sgroup and have a valid number. Otherwise -1.
     */
    public static int getComponentNum(Sgroup sgroup) {
        // Returns -1 unless this is an ordered component sgroup whose parent has type 9. The
        // number follows the first character of the subscript, e.g. "x12" gives 12.
        int result = -1;
        if (sgroup.getType() == 13
                && sgroup.isOrderedComponentSgroup()
                && sgroup.getParentSgroup() != null
                && sgroup.getParentSgroup().getType() == 9) {
            String subscript = sgroup.getSubscript();
            String number = subscript == null ? null : subscript.substring(1);
            try {
                result = Integer.parseInt(number);
            } catch (NumberFormatException e) {
                // A null subscript or one with non-numeric text ends up here.
                result = -1;
            }
        }
        return result;
    }
    
    /**
     * Tells the Sgroups relevant for Mixtures.
     * @param result
     */
    public static void getRelevantTypes(IntVector result) {
        if (result == null) {
            result = new IntVector();
        }
        for (int type : mixForTypes) {
            result.add(type);
        }
    }

    /**
     * True at the first sgroup of type 13, with none of the parent checks done in getComponentNum.
     */
    public static boolean hasComponentSgroup(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sgroup = mol.getSgroup(i);
            if (sgroup.getType() == 13) {
                return true;
            }
        }
        return false;
    }

}
