// Stand-in for the maker's toolkit class beldetia.core.calculations.BondClassifier: ring atoms and ring bonds.
package beldetia.core.calculations;

import beldetia.struc.MoleculeGraph;

public class BondClassifier implements RingClassifier {

    public void classify(MoleculeGraph graph) {
        throw new UnsupportedOperationException("Ring classification is not written yet.");
    }

    public boolean isRingAtom(int atom) {
        return false;
    }

    public boolean isRingBond(int atom1, int atom2) {
        return false;
    }
}
