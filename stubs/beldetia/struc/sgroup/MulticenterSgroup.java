// Stand-in for the maker's toolkit class beldetia.struc.sgroup.MulticenterSgroup: a group of atoms that one
// bond attaches to through a central atom (atomic number 137).
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Map;

public class MulticenterSgroup extends Sgroup {

    private MolAtom centralAtom;

    public MulticenterSgroup(Molecule parent) {
        super(parent, 14);
    }

    public MolAtom getCentralAtom() {
        return centralAtom;
    }

    public void setCentralAtom(MolAtom a) {
        centralAtom = a;
    }

    @Override
    protected Sgroup cloneSgroup(Map<MolAtom, MolAtom> am, Map<MolBond, MolBond> bm) {
        MulticenterSgroup c = new MulticenterSgroup(null);
        c.centralAtom = am.get(centralAtom);
        return copyInto(c, am);
    }
}
