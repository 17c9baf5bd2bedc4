package com.beldetia.search.util.rgmol;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MoleculeGraph;

/**
 * Three-valued ring membership queries on one molecule graph. Callers in this package run classify
 * on the graph first and then ask with atom indices of that graph; RgMolValidator passes indices
 * taken from the graph union.
 */
public interface RgMolRingClassifier {

    void classify(MoleculeGraph mg);
    
    /**
     * Returns the membership of the given atom in any cycle of the structure.
     * @param atom the index of the atom
     * @return either <code>TRUE</code> or <code>FALSE</code> or 
     * <code>UNKNOWN</code> describing the cyclic state of the atom.
     */
    TernaryBoolean getRingmembershipOfAtom(final int atom);

    /**
     * Returns the ring membership of the bond between the given atoms.
     * @param aa the index of one endpoint atom
     * @param ab the index of the other endpoint atom
     * @return the cyclic state of the bond
     */
    TernaryBoolean getRingmembershipOfBond(final int aa, final int ab);

    /**
     * Returns the membership of the given atom in the given vertex walk.
     * @param atom the index of the atom
     * @param walk the vertex walk.
     * @return the membership of the atom in the given walk.
     */
    TernaryBoolean getRingmembershipOfAtom(final int atom, final int[] walk);

    /**
     * Returns the membership of the bond in the given vertex walk.
     * @param aa one endpoint of the bond
     * @param ab the other endpoint of the bond
     * @param walk the vertex walk.
     * @return the membership of the bond in the given walk.
     */
    TernaryBoolean getRingmembershipOfBond(final int aa, final int ab, final int[] walk);
}
