package beldetia.util;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MoleculeGraph;

/**
 * An interface for a graph molecule classifier that supports
 * RgMolecules.
 *
 * <p>Classifiers that implement this interface can accept general
 * RgMolecules in their <code>classify()</code> method. They accept
 * only general RgMolecules in the methods involving atom pairs, such
 * as <code>isRingBond(int, int)</code>.</p>
 */
public interface RgMoleculeRingClassifier {

    /**
     * @param graph classifier accepts only Molecule objects,
     *        otherwise IllegalArgumentException is thrown
     * @throws IllegalArgumentException if <code>graph</code> is 
     * not Molecule object
     */
    void classify(MoleculeGraph graph);
    /**
     * TernaryBoolean lets an answer that the R-group structure leaves open be reported as UNKNOWN.
     */
    TernaryBoolean getRingmembershipOfAtom(int i);
    /**
     * RgMoleculeBondClassifier returns null here when the two atoms are not bonded.
     */
    TernaryBoolean getRingmembershipOfBond(int i1, int i2);

    /**
     * @param i index of the atom in question (index can be a R index
     *          for repeat unit and an index in the rgMolecule union graph
     *          for regular atoms)
     * @param ancestors array of indexes of ancestors of atom i in tree under construction.
     */
    TernaryBoolean getRingmembershipOfAtom(int i, int[] ancestors);
    /**
     * @param i1 endpoint of the bond
     * @param i2 endpoint of the bond
     * @param ancestors array of indexes of ancestors of atoms i1 and i2
     * in tree under construction. If i1 is an ancestor of i2 then ancestors[ancestors.length-2] == i1
     * and conversely, if i2 is an ancestor of i1 then ancestors[ancestors.length-2] == i2
     */
    TernaryBoolean getRingmembershipOfBond(int i1, int i2, int[] ancestors);
}
