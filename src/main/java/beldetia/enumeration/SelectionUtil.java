package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

/**
 * Utilities for marking atoms as selected or unselected.
 *
 */
public class SelectionUtil {

    /**
     * Selection is stored inversely: an atom is unselected only while MARKER holds the
     * NOT_SELECTED sentinel, so atoms without the property count as selected.
     */
    private static final String MARKER = "MARKER";
    private static final Object NOT_SELECTED = new Object();

    /**
     * Select given atoms.
     * Unselect all other, then select one by one.
     * @param mol the molecule
     * @param selected the indicies of the selected atoms
     */
    public static void select(Molecule mol, int[] selected) {
        // The graph union is used so that atoms of every fragment are covered.
        MoleculeGraph mg = mol.getGraphUnion();
        int atomCount = mg.getAtomCount();
        for (int i = atomCount - 1; i >= 0; i--) {
            unselect(mg.getAtom(i));
        }
        
        for (int i = 0; i < selected.length; i++) {
            // The message reports the index and the range 1-based.
            if (selected[i] >= atomCount || selected[i] < 0) {
                throw new IllegalArgumentException("Selected atom index is out of range [1," + atomCount + "]: "
                        + (selected[i] + 1));
            }
            select(mg.getAtom(selected[i]));
        }
    }
    

    /**
     * Select an atom.
     * @param atom
     */
    public static void select(MolAtom atom) {
        atom.removeProperty(MARKER);
    }
    
    /**
     * Unselect an atom.
     * @param atom
     */
    public static void unselect(MolAtom atom) {
        atom.putProperty(MARKER, NOT_SELECTED);
    }

    /**
     * Selects all atoms.
     * @param mol
     */
    public static void select(Molecule mol) {
        MoleculeGraph mg = mol.getGraphUnion();
        for (int i = mg.getAtomCount() - 1; i >= 0; i--) {
            select(mg.getAtom(i));
        }
    }

    public static void setSelected(MolAtom atom, boolean selected) {
        if (selected) {
            select(atom);
        } else {
            unselect(atom);
        }
    }

    public static boolean isSelected(MolAtom atom) {
        // This is an identity comparison with the sentinel, so no other value of MARKER means
        // unselected.
        return atom.getProperty(MARKER) != NOT_SELECTED;
    }

    /**
     * Queries whether the sgroup has every atom selected.
     *  
     * @param sgroup
     * @return true if every atom of the sgroup is selected
     */
    public static boolean isSelected(Sgroup sgroup) {
        // A sgroup with no atoms counts as selected.
        for (int i = sgroup.getAtomCount() - 1; i >= 0; i--) {
            if (!isSelected(sgroup.getAtom(i))) {
                return false;
            }
        }
        return true;
    }

 
}
