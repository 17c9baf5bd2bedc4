// Stand-in for the maker's toolkit class beldetia.struc.MDocument: the document that holds a molecule, with the
// colours of its atom and bond sets (atoms and bonds belong to the set their set sequence names).
package beldetia.struc;

import java.awt.Color;
import java.util.Map;
import java.util.TreeMap;

public class MDocument {

    private final MoleculeGraph main;
    private final Map<Integer, Color> atomSetColors = new TreeMap<>();
    private final Map<Integer, Color> bondSetColors = new TreeMap<>();

    public MDocument(Molecule mol) {
        main = mol;
        mol.document = this;
    }

    public MoleculeGraph getMainMoleculeGraph() {
        return main;
    }

    public Color getAtomSetColor(int set) {
        return atomSetColors.get(set);
    }

    public void setAtomSetColor(int set, Color color) {
        atomSetColors.put(set, color);
    }

    public Color getBondSetColor(int set) {
        return bondSetColors.get(set);
    }

    public void setBondSetColor(int set, Color color) {
        bondSetColors.put(set, color);
    }

    /** Copies the set colours of the given document, if any. */
    public void cloneSets(MDocument doc) {
        if (doc != null) {
            atomSetColors.putAll(doc.atomSetColors);
            bondSetColors.putAll(doc.bondSetColors);
        }
    }
}
