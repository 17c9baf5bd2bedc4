// Stand-in for the maker's toolkit class beldetia.struc.Molecule: a molecule with Sgroups, properties and name.
// Rings, aromatization, 2D cleaning and text formats hand on to the CDK through beldetia.formats.CdkAdapter.
package beldetia.struc;

import beldetia.formats.CdkAdapter;
import beldetia.formats.MolExporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Molecule extends MoleculeGraph implements Cloneable {

    final List<Sgroup> sgroups = new ArrayList<>();
    private Map<String, Object> properties = new LinkedHashMap<>();
    private String name;
    private boolean valenceError;
    MDocument document;

    @Override
    boolean owns() {
        return true;
    }

    public MoleculeGraph getGraphUnion() {
        return this;
    }

    public MoleculeGraph smol() {
        return this;
    }

    public Molecule newInstance() {
        return new Molecule();
    }

    public MDocument getDocument() {
        return document;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public Object getPropertyObject(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, String value) {
        setPropertyObject(key, value);
    }

    public void setPropertyObject(String key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    /** Returns the property map, in the order the properties were set. */
    public Map<String, Object> properties() {
        return properties;
    }

    public void setGUIContracted(boolean b) {
    }

    public boolean isValenceCheckEnabled() {
        return valenceCheckEnabled;
    }

    // Sgroups

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        return sgroups.get(i);
    }

    public Sgroup[] getSgroupArray() {
        return sgroups.toArray(new Sgroup[0]);
    }

    public void addSgroup(Sgroup sg) {
        sg.parentMolecule = this;
        if (!sgroups.contains(sg)) {
            sgroups.add(sg);
        }
    }

    /** Returns the innermost Sgroup that holds the atom, or null. */
    public Sgroup findSgroupOf(MolAtom a) {
        Sgroup found = null;
        for (Sgroup sg : sgroups) {
            if (sg.hasAtom(a) && (found == null || sg.getAtomCount() < found.getAtomCount())) {
                found = sg;
            }
        }
        return found;
    }

    /** Adds the atom to the Sgroup, or removes it when add is false. */
    public void setSgroupParent(MolAtom a, Sgroup sg, boolean add) {
        if (add) {
            sg.add(a);
        } else {
            sg.removeAtom(a);
        }
    }

    /** Removes the Sgroup; its atoms stay. */
    public void ungroupSgroup(Sgroup sg) {
        sgroups.remove(sg);
        for (Sgroup other : sgroups) {
            if (other.getParentSgroup() == sg) {
                other.setParentSgroup(sg.getParentSgroup());
            }
        }
    }

    public void ungroupSgroup(Sgroup sg, int mode) {
        ungroupSgroup(sg);
    }

    @Override
    public void removeAtom(MolAtom a) {
        super.removeAtom(a);
        for (Sgroup sg : new ArrayList<>(sgroups)) {
            sg.atoms.remove(a);
            if (sg.atoms.isEmpty()) {
                ungroupSgroup(sg);
            }
        }
    }

    public void removeAll() {
        for (MolAtom a : new ArrayList<>(atoms)) {
            removeAtom(a);
        }
        sgroups.clear();
    }

    /** Adds the atoms and bonds of the given graph to this molecule, with the Sgroups of a molecule. */
    @Override
    public void fuse(MoleculeGraph g, boolean check) {
        super.fuse(g, check);
        if (g instanceof Molecule && g != this) {
            for (int i = 0; i < ((Molecule) g).getSgroupCount(); i++) {
                addSgroup(((Molecule) g).getSgroup(i));
            }
        }
    }

    /** Adds the fragment of the given atom to the graph; a molecule takes the Sgroups that touch it too. */
    @Override
    public void findFragById(int fragId, int option, MoleculeGraph frag) {
        super.findFragById(fragId, option, frag);
        if (frag instanceof Molecule) {
            for (int i = 0; i < getSgroupCount(); i++) {
                Sgroup sg = getSgroup(i);
                for (int j = 0; j < sg.getAtomCount(); j++) {
                    if (frag.contains(sg.getAtom(j))) {
                        ((Molecule) frag).sgroups.add(sg);
                        break;
                    }
                }
            }
        }
    }

    // Copies

    @Override
    public Object clone() {
        return cloneMolecule();
    }

    public Molecule cloneMolecule() {
        Molecule c = newInstance();
        copyTo(c, atoms, new IdentityHashMap<>(), new IdentityHashMap<>());
        c.properties = new LinkedHashMap<>(properties);
        c.name = name;
        c.valenceCheckEnabled = valenceCheckEnabled;
        return c;
    }

    /** Copies the given atoms, the bonds between them, and the Sgroups within them into the target. */
    void copyTo(MoleculeGraph target, List<MolAtom> from, Map<MolAtom, MolAtom> am, Map<MolBond, MolBond> bm) {
        for (MolAtom a : from) {
            MolAtom ca = a.clone();
            am.put(a, ca);
            target.add(ca);
        }
        for (MolBond b : bonds) {
            MolAtom a1 = am.get(b.getAtom1());
            MolAtom a2 = am.get(b.getAtom2());
            if (a1 != null && a2 != null) {
                MolBond cb = b.cloneBond(a1, a2);
                bm.put(b, cb);
                target.add(cb);
            }
        }
        for (MolAtom a : from) {
            MolAtom ca = am.get(a);
            if (target.owns()) {
                ca.bonds.clear();
                for (MolBond b : a.bonds) {
                    if (bm.containsKey(b)) {
                        ca.bonds.add(bm.get(b));
                    }
                }
            }
            ca.ligandOrder = new ArrayList<>();
            for (MolAtom l : a.ligandOrder) {
                if (am.containsKey(l)) {
                    ca.ligandOrder.add(am.get(l));
                }
            }
        }
        if (target instanceof Molecule) {
            Map<Sgroup, Sgroup> sm = new IdentityHashMap<>();
            for (Sgroup sg : sgroups) {
                if (am.keySet().containsAll(sg.atoms)) {
                    Sgroup csg = sg.cloneSgroup(am, bm);
                    sm.put(sg, csg);
                    ((Molecule) target).addSgroup(csg);
                }
            }
            for (Map.Entry<Sgroup, Sgroup> e : sm.entrySet()) {
                e.getValue().setParentSgroup(sm.get(e.getKey().getParentSgroup()));
            }
        }
    }

    /** Copies the atoms with the given indexes and the bonds between them into the target graph. */
    public void clonecopy(int[] atomIndexes, MoleculeGraph target) {
        List<MolAtom> from = new ArrayList<>();
        for (int i : atomIndexes) {
            from.add(getAtom(i));
        }
        copyTo(target, from, new IdentityHashMap<>(), new IdentityHashMap<>());
    }

    // Valences

    /**
     * Works out the implicit hydrogens of the atoms from the usual valences and the charge, and notes a valence
     * error where the bonds exceed what the element allows. Does nothing while the valence check is disabled.
     */
    public void valenceCheck() {
        if (!valenceCheckEnabled) {
            return;
        }
        valenceError = false;
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            int[] valences = PeriodicSystem.getValences(a.getAtno());
            if (valences == null) {
                continue;
            }
            int z = a.getAtno();
            double aromatic = (z == 8 || z == 16 || z == 34) && a.getCharge() == 0 ? 1 : 1.5;
            double sum = 0;
            for (MolBond b : a.bonds) {
                int t = b.getType();
                sum += t == 2 || t == 3 ? t : t == 4 ? aromatic : t == 9 ? 0 : 1;
            }
            int used = (int) sum;
            boolean donor = z == 7 || z == 8 || z == 15 || z == 16 || z == 34;
            int h = -1;
            for (int v : valences) {
                int allowed = donor ? v + a.getCharge() : v - Math.abs(a.getCharge());
                if (allowed >= used) {
                    h = allowed - used;
                    break;
                }
            }
            if (h < 0) {
                valenceError = true;
                h = 0;
            }
            a.setImplicitHcount(h);
        }
    }

    public boolean hasValenceError() {
        return valenceError;
    }

    // Rings, aromaticity, layout and formats

    public void aromatize() {
        CdkAdapter.aromatize(this);
    }

    public void clean(int dim, String options) {
        CdkAdapter.clean(this);
    }

    public String toFormat(String format) {
        try {
            return MolExporter.exportToFormat(this, format);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
