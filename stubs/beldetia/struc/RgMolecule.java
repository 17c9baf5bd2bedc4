// Stand-in for the maker's toolkit class beldetia.struc.RgMolecule: an R-group query, a root structure and
// R-group definitions (id, members, R-logic). Atom and bond indexes run over the graph union: the root's atoms
// first, then the atoms of each member of each R-group in order.
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

public class RgMolecule extends Molecule {

    private static class Rgroup {
        int id;
        List<Molecule> members = new ArrayList<>();
        int rlogic;
        String range = ">0";
    }

    private Molecule root = new Molecule();
    private final List<Rgroup> rgroups = new ArrayList<>();

    public Molecule getRoot() {
        return root;
    }

    public void setRoot(Molecule root) {
        this.root = root;
    }

    /** The properties are those of the root. */
    @Override
    public java.util.Map<String, Object> properties() {
        return root.properties();
    }

    @Override
    public Object getProperty(String key) {
        return root.getProperty(key);
    }

    @Override
    public Object getPropertyObject(String key) {
        return root.getPropertyObject(key);
    }

    @Override
    public void setPropertyObject(String key, Object value) {
        root.setPropertyObject(key, value);
    }

    @Override
    public Molecule newInstance() {
        return new RgMolecule();
    }

    /** Adds a member to the R-group of the given id, defining the R-group if needed; returns its index. */
    public int addRgroup(int id, Molecule member) {
        int index = findRgroupIndex(id);
        if (index < 0) {
            Rgroup rg = new Rgroup();
            rg.id = id;
            rgroups.add(rg);
            index = rgroups.size() - 1;
        }
        rgroups.get(index).members.add(member);
        return index;
    }

    public int findRgroupIndex(int id) {
        for (int i = 0; i < rgroups.size(); i++) {
            if (rgroups.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    public int getRgroupCount() {
        return rgroups.size();
    }

    public int getRgroupId(int index) {
        return rgroups.get(index).id;
    }

    public int getRgroupMemberCount(int index) {
        return rgroups.get(index).members.size();
    }

    public Molecule getRgroupMember(int index, int member) {
        return rgroups.get(index).members.get(member);
    }

    /** Returns the R-logic word: bit 0x80000000 restH, bits 0x7FFF0000 the id of the R-group of the if-then. */
    public int getRlogic(int index) {
        return rgroups.get(index).rlogic;
    }

    public void setRlogic(int index, int rlogic) {
        rgroups.get(index).rlogic = rlogic;
    }

    /** Returns the occurrence range, ">0" by default. */
    public String getRlogicRange(int index) {
        return rgroups.get(index).range;
    }

    public void setRlogicRange(int index, String range) {
        rgroups.get(index).range = range;
    }

    /** Returns the root itself where no R-group is defined, else this query. */
    public Molecule getSimplifiedMolecule() {
        return rgroups.isEmpty() ? root : this;
    }

    /** Returns the id of the member that holds the atom (R-group index in the high word), -1 for the root. */
    public long getRgroupMemberID(MolAtom a) {
        for (int i = 0; i < rgroups.size(); i++) {
            List<Molecule> members = rgroups.get(i).members;
            for (int j = 0; j < members.size(); j++) {
                if (members.get(j).indexOf(a) >= 0) {
                    return (long) i << 32 | j;
                }
            }
        }
        return -1;
    }

    public int getRgroupIndex(long memberId) {
        return memberId < 0 ? -1 : (int) (memberId >> 32);
    }

    public int getRgroupMemberIndex(long memberId) {
        return memberId < 0 ? -1 : (int) memberId;
    }

    /** Returns the index of the R-group whose member holds the atom, -1 for the root. */
    public int rgroupIndexOf(MolAtom a) {
        return getRgroupIndex(getRgroupMemberID(a));
    }

    public int rgroupIdOf(MolAtom a) {
        int index = rgroupIndexOf(a);
        return index < 0 ? -1 : getRgroupId(index);
    }

    private List<Molecule> parts() {
        List<Molecule> parts = new ArrayList<>();
        parts.add(root);
        for (Rgroup rg : rgroups) {
            parts.addAll(rg.members);
        }
        return parts;
    }

    private Molecule partOf(MolAtom a) {
        for (Molecule part : parts()) {
            if (part.indexOf(a) >= 0) {
                return part;
            }
        }
        return null;
    }

    @Override
    public int getAtomCount() {
        int n = 0;
        for (Molecule part : parts()) {
            n += part.getAtomCount();
        }
        return n;
    }

    @Override
    public MolAtom getAtom(int i) {
        for (Molecule part : parts()) {
            if (i < part.getAtomCount()) {
                return part.getAtom(i);
            }
            i -= part.getAtomCount();
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getBondCount() {
        int n = 0;
        for (Molecule part : parts()) {
            n += part.getBondCount();
        }
        return n;
    }

    @Override
    public MolBond getBond(int i) {
        for (Molecule part : parts()) {
            if (i < part.getBondCount()) {
                return part.getBond(i);
            }
            i -= part.getBondCount();
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public void add(MolAtom a) {
        root.add(a);
    }

    @Override
    public void add(MolBond b) {
        Molecule part = partOf(b.getAtom1());
        (part == null ? root : part).add(b);
    }

    @Override
    public void removeAtom(MolAtom a) {
        Molecule part = partOf(a);
        if (part != null) {
            part.removeAtom(a);
        }
    }

    @Override
    public void removeBond(MolBond b) {
        for (Molecule part : parts()) {
            part.removeBond(b);
        }
    }

    @Override
    public void removeAll() {
        root.removeAll();
        rgroups.clear();
    }

    @Override
    public void fuse(MoleculeGraph g, boolean check) {
        root.fuse(g, check);
    }

    @Override
    public void setValenceCheckEnabled(boolean b) {
        super.setValenceCheckEnabled(b);
        for (Molecule part : parts()) {
            part.setValenceCheckEnabled(b);
        }
    }

    @Override
    public void valenceCheck() {
        for (Molecule part : parts()) {
            part.valenceCheck();
        }
    }

    @Override
    public boolean hasValenceError() {
        for (Molecule part : parts()) {
            if (part.hasValenceError()) {
                return true;
            }
        }
        return false;
    }

    // The Sgroups are those of the root.

    @Override
    public int getSgroupCount() {
        return root.getSgroupCount();
    }

    @Override
    public Sgroup getSgroup(int i) {
        return root.getSgroup(i);
    }

    @Override
    public Sgroup[] getSgroupArray() {
        return root.getSgroupArray();
    }

    @Override
    public void addSgroup(Sgroup sg) {
        root.addSgroup(sg);
    }

    @Override
    public Sgroup findSgroupOf(MolAtom a) {
        return root.findSgroupOf(a);
    }

    @Override
    public void ungroupSgroup(Sgroup sg) {
        root.ungroupSgroup(sg);
    }

    @Override
    public Molecule cloneMolecule() {
        RgMolecule c = new RgMolecule();
        c.root = root.cloneMolecule();
        for (Rgroup rg : rgroups) {
            Rgroup crg = new Rgroup();
            crg.id = rg.id;
            crg.rlogic = rg.rlogic;
            crg.range = rg.range;
            for (Molecule m : rg.members) {
                crg.members.add(m.cloneMolecule());
            }
            c.rgroups.add(crg);
        }
        c.setName(getName());
        c.valenceCheckEnabled = valenceCheckEnabled;
        return c;
    }
}
