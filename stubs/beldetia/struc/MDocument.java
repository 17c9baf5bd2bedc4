// Stand-in for the maker's toolkit class beldetia.struc.MDocument: the document that holds a molecule.
// It carries no drawing objects or atom sets, so cloneSets has nothing to copy.
package beldetia.struc;

public class MDocument {

    private final MoleculeGraph main;

    public MDocument(Molecule mol) {
        main = mol;
        mol.document = this;
    }

    public MoleculeGraph getMainMoleculeGraph() {
        return main;
    }

    public void cloneSets(MDocument doc) {
    }
}
