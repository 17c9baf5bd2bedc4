// Stand-in part of the maker's toolkit: rings, aromaticity, 2D layout and SMILES hand on to the CDK through here.
package beldetia.formats;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

public class CdkAdapter {

    public static int[][] getSSSR(MoleculeGraph graph) {
        throw new UnsupportedOperationException("Ring search is not written yet.");
    }

    public static void aromatize(Molecule mol) {
        throw new UnsupportedOperationException("Aromatization is not written yet.");
    }

    public static void clean(Molecule mol) {
        throw new UnsupportedOperationException("2D cleaning is not written yet.");
    }
}
