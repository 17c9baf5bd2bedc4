package beldetia.enumeration;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.struc.Molecule;

/**
 * Extends MolEnumerator to handle homology groups. Returns a single molecule
 * in which the homology groups are converted by HomologyConversionUtil.
 * 
 * @see HomologyConstants
 */
public class HomologyEnumerator extends MolEnumerator {

    Molecule molecule = null;
    HomologyConversionUtil conversionUtil = null;
    /**
     * Limits output to one converted molecule per setMol() call.
     */
    boolean done = false;


    @Override
    protected boolean hasMoreElements0() {
        // Returns false when the molecule holds no homology group, so nothing is produced.
        return !done && HomologyConstants.containsHomology(molecule);
    }


    @Override
    protected Molecule nextElement0() {
        done = true;
        conversionUtil = new HomologyConversionUtil(molecule, true, false);
        return conversionUtil.getConvertedMol();
    }


    @Override
    public void setMol(Molecule m) {
        // Resetting done lets the new molecule be converted once.
        done = false;
        this.molecule = m;
    }
}
