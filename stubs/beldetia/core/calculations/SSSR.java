// Stand-in for the maker's toolkit class beldetia.core.calculations.SSSR: the smallest set of smallest rings.
package beldetia.core.calculations;

import beldetia.struc.MoleculeGraph;

public class SSSR {

    public void setGraph(MoleculeGraph graph) {
    }

    public void startRingSearch(boolean b) {
        throw new UnsupportedOperationException("Ring search is not written yet.");
    }

    public int[][] getRings() {
        return new int[0][];
    }

    public int[][] getBondIndexes() {
        return new int[0][];
    }
}
