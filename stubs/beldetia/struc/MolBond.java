// Stand-in for the maker's toolkit class beldetia.struc.MolBond: a bond between two atoms.
// Types: 1, 2, 3, 4 aromatic; query types 0 any, 5 single or double, 6 single or aromatic,
// 7 double or aromatic; 9 the coordinate bond of a multicenter group.
package beldetia.struc;

public class MolBond {

    public static final int DOUBLE = 2;
    public static final int TRIPLE = 3;
    public static final int AROMATIC = 4;

    private MolAtom atom1;
    private MolAtom atom2;
    private int type = 1;
    private int flags;
    private int setSeq;

    public MolBond(MolAtom atom1, MolAtom atom2) {
        this.atom1 = atom1;
        this.atom2 = atom2;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public MolAtom getOtherAtom(MolAtom atom) {
        return atom == atom1 ? atom2 : atom == atom2 ? atom1 : null;
    }

    /** Returns a bond of the same type, flags and set sequence between the given atoms. */
    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        MolBond b = new MolBond(a1, a2);
        b.type = type;
        b.flags = flags;
        b.setSeq = setSeq;
        return b;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isQuery() {
        return type == 0 || type >= 5 && type <= 7;
    }

    /** Sets the flag bits under the mask. */
    public void setFlags(int f, int mask) {
        flags = flags & ~mask | f & mask;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int setSeq) {
        this.setSeq = setSeq;
    }
}
