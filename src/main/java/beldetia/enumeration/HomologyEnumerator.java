package beldetia.enumeration;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.struc.MolAtom;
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
    boolean done = false;


    @Override
    protected boolean hasMoreElements0() {
        if (done || !HomologyConstants.containsHomology(molecule)) {
            return false;
        }
        // the homology atoms a conversion has left are those no definition fits
        for (MolAtom a : molecule.getGraphUnion().getAtomArray()) {
            if (a.containsPropertyKey(HomologyConversionUtil.PROPERTY_ENUMERATION_FAILURE)) {
                return false;
            }
        }
        return true;
    }


    @Override
    protected Molecule nextElement0() {
        done = true;
        conversionUtil = new HomologyConversionUtil(molecule, true, false);
        return conversionUtil.getConvertedMol();
    }


    @Override
    public void setMol(Molecule m) {
        done = false;
        this.molecule = m;
    }
}
