/*
 * Reads the R-group logic packed into an RgMolecule's getRlogic value (bit 31 is the isRestH flag,
 * bits 16 to 30 the dependency) together with its range, where any range besides ">0" counts as
 * specific.
 */
package beldetia.util;

import beldetia.struc.RgMolecule;

public class RgUtil {

    public static boolean isRestH(RgMolecule rg, int id) {
        return ((rg.getRlogic(id) & 0x80000000) != 0);
    }

    public static int getDependency(RgMolecule rg, int id) {
        // The mask clears bit 31 before the shift, so the result is never negative; 0x00030000
        // yields 3.
        return (rg.getRlogic(id) & 0x7FFF0000) >> 16;
    }

    public static boolean hasDependency(RgMolecule rg, int id) {
        return getDependency(rg, id) > 0;
    }

    public static boolean hasSpecificRange(RgMolecule rg, int id) {
        return !">0".equals(rg.getRlogicRange(id));
    }

    public static boolean hasRlogic(RgMolecule rg, int id) {
        return hasSpecificRange(rg, id) || isRestH(rg, id) || hasDependency(rg, id);
    }

    /**
     * True as soon as any group index from 0 to getRgroupCount()-1 has logic; false for zero
     * groups.
     */
    public static boolean hasRlogic(RgMolecule rg) {
        int size = rg.getRgroupCount();
        for (int i = 0; i < size; i++) {
            if (hasRlogic(rg, i)) {
                return true;
            }
        }
        
        return false;
    }
    
}
