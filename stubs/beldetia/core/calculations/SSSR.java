// Stand-in for the maker's toolkit class beldetia.core.calculations.SSSR: the smallest set of smallest rings
// of a graph, as atom indexes and as bond indexes in the graph's numbering.
package beldetia.core.calculations;

import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class SSSR {

    private MoleculeGraph graph;
    private int[][] rings = new int[0][];
    private int[][] bondIndexes = new int[0][];

    public void setGraph(MoleculeGraph graph) {
        this.graph = graph;
    }

    /** Finds the rings of the graph; the flag is accepted as is. */
    public void startRingSearch(boolean flag) {
        rings = graph.getSSSR();
        Map<Object, Integer> atoms = new IdentityHashMap<>();
        for (int i = 0; i < graph.getAtomCount(); i++) {
            atoms.put(graph.getAtom(i), i);
        }
        Map<Long, Integer> bonds = new HashMap<>();
        for (int i = 0; i < graph.getBondCount(); i++) {
            MolBond b = graph.getBond(i);
            Integer u = atoms.get(b.getAtom1());
            Integer v = atoms.get(b.getAtom2());
            if (u != null && v != null) {
                bonds.put(BondClassifier.key(u, v), i);
            }
        }
        bondIndexes = new int[rings.length][];
        for (int r = 0; r < rings.length; r++) {
            int[] ring = rings[r];
            bondIndexes[r] = new int[ring.length];
            for (int i = 0; i < ring.length; i++) {
                bondIndexes[r][i] = bonds.get(BondClassifier.key(ring[i], ring[(i + 1) % ring.length]));
            }
        }
    }

    /** Returns the atom indexes of each ring in ring order. */
    public int[][] getRings() {
        return rings;
    }

    /** Returns the bond indexes of each ring: bond i joins ring atoms i and i + 1. */
    public int[][] getBondIndexes() {
        return bondIndexes;
    }
}
