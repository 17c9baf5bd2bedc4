// Stand-in for the maker's toolkit class beldetia.struc.MoleculeGraph: atoms and the bonds between them.
// A Molecule owns its atoms and bonds; a SelectionMolecule only refers to atoms and bonds of molecules.
package beldetia.struc;

import beldetia.formats.CdkAdapter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class MoleculeGraph {

    final List<MolAtom> atoms = new ArrayList<>();
    final List<MolBond> bonds = new ArrayList<>();
    boolean valenceCheckEnabled = true;

    /** Whether the graph owns its atoms: adding sets their parent and links bonds to their atoms. */
    boolean owns() {
        return false;
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public int indexOf(MolAtom a) {
        for (int i = getAtomCount() - 1; i >= 0; i--) {
            if (getAtom(i) == a) {
                return i;
            }
        }
        return -1;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public MolAtom[] getAtomArray() {
        MolAtom[] array = new MolAtom[getAtomCount()];
        for (int i = 0; i < array.length; i++) {
            array[i] = getAtom(i);
        }
        return array;
    }

    public MolBond[] getBondArray() {
        MolBond[] array = new MolBond[getBondCount()];
        for (int i = 0; i < array.length; i++) {
            array[i] = getBond(i);
        }
        return array;
    }

    public boolean contains(MolAtom a) {
        return indexOf(a) >= 0;
    }

    public void add(MolAtom a) {
        if (!atoms.contains(a)) {
            atoms.add(a);
        }
        if (owns()) {
            a.parent = this;
        }
    }

    public void add(MolBond b) {
        if (!bonds.contains(b)) {
            bonds.add(b);
        }
        if (owns()) {
            if (!b.getAtom1().bonds.contains(b)) {
                b.getAtom1().bonds.add(b);
            }
            if (!b.getAtom2().bonds.contains(b)) {
                b.getAtom2().bonds.add(b);
            }
        }
    }

    /** Removes the atom and its bonds. */
    public void removeAtom(MolAtom a) {
        if (!atoms.remove(a)) {
            return;
        }
        for (MolBond b : new ArrayList<>(bonds)) {
            if (b.getAtom1() == a || b.getAtom2() == a) {
                removeBond(b);
            }
        }
        if (owns() && a.parent == this) {
            a.parent = null;
        }
    }

    public void removeAtom(int i) {
        removeAtom(getAtom(i));
    }

    public void removeBond(MolBond b) {
        bonds.remove(b);
        if (owns()) {
            b.getAtom1().bonds.remove(b);
            b.getAtom2().bonds.remove(b);
        }
    }

    /** Adds the atoms and bonds of the given graph to this one. */
    public void fuse(MoleculeGraph g, boolean check) {
        for (int i = 0; i < g.getAtomCount(); i++) {
            add(g.getAtom(i));
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            add(g.getBond(i));
        }
    }

    /** Returns the indexes of the neighbours of each atom. */
    public int[][] getCtab() {
        Map<MolAtom, Integer> index = indexMap();
        List<List<Integer>> nb = new ArrayList<>();
        for (int i = 0; i < getAtomCount(); i++) {
            nb.add(new ArrayList<>());
        }
        for (int i = 0; i < getBondCount(); i++) {
            Integer a1 = index.get(getBond(i).getAtom1());
            Integer a2 = index.get(getBond(i).getAtom2());
            if (a1 != null && a2 != null) {
                nb.get(a1).add(a2);
                nb.get(a2).add(a1);
            }
        }
        int[][] ctab = new int[nb.size()][];
        for (int i = 0; i < ctab.length; i++) {
            ctab[i] = nb.get(i).stream().mapToInt(Integer::intValue).toArray();
        }
        return ctab;
    }

    Map<MolAtom, Integer> indexMap() {
        Map<MolAtom, Integer> index = new IdentityHashMap<>();
        for (int i = 0; i < getAtomCount(); i++) {
            index.put(getAtom(i), i);
        }
        return index;
    }

    /** Returns the fragment id of each atom; fragments are numbered from 0 in the order of their first atom. */
    public int[] getFragIds(int option) {
        int[][] ctab = getCtab();
        int[] ids = new int[ctab.length];
        java.util.Arrays.fill(ids, -1);
        int next = 0;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] < 0) {
                java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
                ids[i] = next;
                queue.add(i);
                while (!queue.isEmpty()) {
                    for (int n : ctab[queue.poll()]) {
                        if (ids[n] < 0) {
                            ids[n] = next;
                            queue.add(n);
                        }
                    }
                }
                next++;
            }
        }
        return ids;
    }

    public int getFragCount(int option) {
        int count = 0;
        for (int id : getFragIds(option)) {
            count = Math.max(count, id + 1);
        }
        return count;
    }

    /** Adds the fragment with the given id to the given graph. */
    public void findFragById(int fragId, int option, MoleculeGraph frag) {
        int[] ids = getFragIds(option);
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == fragId) {
                frag.add(getAtom(i));
            }
        }
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            if (frag.contains(b.getAtom1()) && frag.contains(b.getAtom2())) {
                frag.add(b);
            }
        }
    }

    /** Adds the fragment of the given atom to the given graph. */
    public void findFrag(int atomIndex, int option, MoleculeGraph frag) {
        findFragById(getFragIds(option)[atomIndex], option, frag);
    }

    /** Returns the fragments as new graphs of the given class. */
    public MoleculeGraph[] findBasicFrags(Class<?> cls) {
        MoleculeGraph[] frags = new MoleculeGraph[getFragCount(0)];
        for (int i = 0; i < frags.length; i++) {
            try {
                frags[i] = (MoleculeGraph) cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
            findFragById(i, 0, frags[i]);
        }
        return frags;
    }

    /** Returns the atom indexes of the smallest set of smallest rings. */
    public int[][] getSSSR() {
        return CdkAdapter.getSSSR(this);
    }

    public boolean isLargeMolecule() {
        return getAtomCount() > 1000;
    }

    public void setValenceCheckEnabled(boolean b) {
        valenceCheckEnabled = b;
    }

    public void transform(CTransform3D t) {
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            a.setXYZ(a.getX() + t.dx, a.getY() + t.dy, a.getZ() + t.dz);
        }
    }
}
