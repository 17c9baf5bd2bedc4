// Stand-in for the maker's toolkit class beldetia.core.calculations.BondClassifier: ring atoms and ring bonds
// of a graph, by atom index.
package beldetia.core.calculations;

import beldetia.formats.CdkAdapter;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public class BondClassifier implements RingClassifier {

    private boolean[] ringAtoms = new boolean[0];
    private final Set<Long> ringBonds = new HashSet<>();

    public void classify(MoleculeGraph graph) {
        boolean[] ring = CdkAdapter.getRingBonds(graph);
        Map<Object, Integer> atoms = new IdentityHashMap<>();
        for (int i = 0; i < graph.getAtomCount(); i++) {
            atoms.put(graph.getAtom(i), i);
        }
        ringAtoms = new boolean[graph.getAtomCount()];
        ringBonds.clear();
        for (int i = 0; i < ring.length; i++) {
            if (ring[i]) {
                MolBond b = graph.getBond(i);
                int u = atoms.get(b.getAtom1());
                int v = atoms.get(b.getAtom2());
                ringAtoms[u] = true;
                ringAtoms[v] = true;
                ringBonds.add(key(u, v));
            }
        }
    }

    public boolean isRingAtom(int atom) {
        return atom >= 0 && atom < ringAtoms.length && ringAtoms[atom];
    }

    public boolean isRingBond(int atom1, int atom2) {
        return ringBonds.contains(key(atom1, atom2));
    }

    static long key(int atom1, int atom2) {
        return (long) Math.min(atom1, atom2) << 32 | Math.max(atom1, atom2);
    }
}
