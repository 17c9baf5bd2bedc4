package beldetia.util;

import beldetia.struc.Molecule;

/**
 * A filter of molecules.
 */
public interface MolFilter {

    /**
     * Returns whether the molecule passes the filter.
     *
     * @param mol the molecule
     * @return true if it is accepted
     */
    boolean accept(Molecule mol);
}
