// Stand-in for the maker's toolkit class beldetia.struc.Sgroup: a group of atoms of a molecule.
// Types: 2 repeating unit, 3 superatom, 8 mixture, 9 formulation, 10 data, 13 component, 14 multicenter.
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Sgroup {

    private final int type;
    Molecule parentMolecule;
    final List<MolAtom> atoms = new ArrayList<>();
    private Sgroup parentSgroup;
    private String subscript;
    private double[] brackets;

    public Sgroup(Molecule parent, int type) {
        this.parentMolecule = parent;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public Molecule getParentMolecule() {
        return parentMolecule;
    }

    public Sgroup getParentSgroup() {
        return parentSgroup;
    }

    public void setParentSgroup(Sgroup sg) {
        parentSgroup = sg;
    }

    public String getSubscript() {
        return subscript;
    }

    public void setSubscript(String subscript) {
        this.subscript = subscript;
    }

    /** Returns the ends of the left and the right bracket around the group: x1, y1, x2, y2 of each. */
    public double[] getBrackets() {
        return brackets;
    }

    public void setBrackets(double[] brackets) {
        this.brackets = brackets;
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public MolAtom[] getAtomArray() {
        return atoms.toArray(new MolAtom[0]);
    }

    public boolean hasAtom(MolAtom a) {
        return atoms.contains(a);
    }

    public void add(MolAtom a) {
        if (!atoms.contains(a)) {
            atoms.add(a);
        }
    }

    public void removeAtom(MolAtom a) {
        atoms.remove(a);
    }

    /** Whether this is a component with an order number ("c1", "c2", ...). */
    public boolean isOrderedComponentSgroup() {
        return type == 13 && subscript != null && subscript.matches("c\\d+");
    }

    /** Returns the atoms and the bonds between them. */
    public SelectionMolecule getSgroupGraph() {
        SelectionMolecule graph = new SelectionMolecule();
        for (MolAtom a : atoms) {
            graph.add(a);
        }
        for (MolAtom a : atoms) {
            for (MolBond b : a.bonds) {
                if (atoms.contains(b.getOtherAtom(a))) {
                    graph.add(b);
                }
            }
        }
        return graph;
    }

    /** Returns the bonds with one atom inside the group, in the order of the parent's bonds. */
    public MolBond[] findCrossingBonds() {
        List<MolBond> crossing = new ArrayList<>();
        for (int i = 0; i < parentMolecule.getBondCount(); i++) {
            MolBond b = parentMolecule.getBond(i);
            if (atoms.contains(b.getAtom1()) != atoms.contains(b.getAtom2())) {
                crossing.add(b);
            }
        }
        return crossing.toArray(new MolBond[0]);
    }

    /** Returns a copy of the group on the mapped atoms and bonds. */
    protected Sgroup cloneSgroup(Map<MolAtom, MolAtom> am, Map<MolBond, MolBond> bm) {
        return copyInto(new Sgroup(null, type), am);
    }

    protected final Sgroup copyInto(Sgroup c, Map<MolAtom, MolAtom> am) {
        c.subscript = subscript;
        for (MolAtom a : atoms) {
            c.atoms.add(am.get(a));
        }
        return c;
    }
}
