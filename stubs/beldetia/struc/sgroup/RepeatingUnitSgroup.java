// Stand-in for the maker's toolkit class beldetia.struc.sgroup.RepeatingUnitSgroup: a repeating unit whose
// subscript is a repeat range such as "1-3", or a letter such as "n" for a polymer.
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Map;

public class RepeatingUnitSgroup extends Sgroup {

    /** Connectivity head to tail; 1 is head to head, 2 either unknown. */
    public static final int HEAD_TO_TAIL = 0;

    private int connectivity = HEAD_TO_TAIL;
    private boolean flipped;
    private MolBond[] bondCorrespondence;

    public RepeatingUnitSgroup(Molecule parent) {
        super(parent, 2);
    }

    public int getConnectivity() {
        return connectivity;
    }

    public void setConnectivity(int connectivity) {
        this.connectivity = connectivity;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    /** Returns the four crossing bonds of a ladder-type unit in correspondence order, or null. */
    public MolBond[] getBondCorrespondence() {
        return bondCorrespondence;
    }

    public void setBondCorrespondence(MolBond[] bonds) {
        bondCorrespondence = bonds;
    }

    /** Returns the first two crossing bonds. */
    public MolBond[] getHeadCrossingBonds() {
        MolBond[] x = findCrossingBonds();
        return new MolBond[]{x[0], x[1]};
    }

    /** Returns the last two crossing bonds. */
    public MolBond[] getTailCrossingBonds() {
        MolBond[] x = findCrossingBonds();
        return new MolBond[]{x[x.length - 2], x[x.length - 1]};
    }

    /** Returns for each bond its atom inside the unit. */
    public MolAtom[] getCrossingAtoms(MolBond[] bonds) {
        MolAtom[] inner = new MolAtom[bonds.length];
        for (int i = 0; i < bonds.length; i++) {
            inner[i] = hasAtom(bonds[i].getAtom1()) ? bonds[i].getAtom1() : bonds[i].getAtom2();
        }
        return inner;
    }

    @Override
    protected Sgroup cloneSgroup(Map<MolAtom, MolAtom> am, Map<MolBond, MolBond> bm) {
        RepeatingUnitSgroup c = new RepeatingUnitSgroup(null);
        c.connectivity = connectivity;
        c.flipped = flipped;
        if (bondCorrespondence != null) {
            c.bondCorrespondence = new MolBond[bondCorrespondence.length];
            for (int i = 0; i < bondCorrespondence.length; i++) {
                c.bondCorrespondence[i] = bm.get(bondCorrespondence[i]);
            }
        }
        return copyInto(c, am);
    }
}
