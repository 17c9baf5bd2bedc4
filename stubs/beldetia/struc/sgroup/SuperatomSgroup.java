// Stand-in for the maker's toolkit class beldetia.struc.sgroup.SuperatomSgroup: an abbreviated group shown
// under its label (the subscript); the superatom is the pseudo atom that would stand for it when contracted.
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Map;

public class SuperatomSgroup extends Sgroup {

    private MolAtom superAtom;

    public SuperatomSgroup(Molecule parent) {
        super(parent, 3);
    }

    public MolAtom getSuperAtom() {
        if (superAtom == null) {
            superAtom = new MolAtom(136);
            superAtom.setAliasstr(getSubscript());
            if (getAtomCount() > 0) {
                superAtom.setXYZ(getAtom(0).getX(), getAtom(0).getY(), getAtom(0).getZ());
            }
        }
        return superAtom;
    }

    @Override
    protected Sgroup cloneSgroup(Map<MolAtom, MolAtom> am, Map<MolBond, MolBond> bm) {
        return copyInto(new SuperatomSgroup(null), am);
    }
}
