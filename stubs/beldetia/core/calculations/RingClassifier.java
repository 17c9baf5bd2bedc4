// Stand-in for the maker's toolkit interface beldetia.core.calculations.RingClassifier.
package beldetia.core.calculations;

import beldetia.struc.MoleculeGraph;

public interface RingClassifier {

    void classify(MoleculeGraph graph);

    boolean isRingAtom(int atom);

    boolean isRingBond(int atom1, int atom2);
}
