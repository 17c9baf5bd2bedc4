/*
 * Adapts the ring atom and bond tests of BondClassifier to the three-valued classifier interface
 * by wrapping their boolean results. The walk-taking variants ignore the walk and return the
 * walk-free answer.
 */
package com.beldetia.search.util.rgmol;

import beldetia.common.util.TernaryBoolean;
import beldetia.core.calculations.BondClassifier;

public class SimpleMolBondClassifier extends BondClassifier implements RgMolRingClassifier{


    @Override
    public TernaryBoolean getRingmembershipOfAtom(int atom) {
        return TernaryBoolean.valueOf(isRingAtom(atom));
    }

    @Override
    public TernaryBoolean getRingmembershipOfBond(int aa, int ab) {
        return TernaryBoolean.valueOf(isRingBond(aa, ab));
    }

    @Override
    public TernaryBoolean getRingmembershipOfAtom(int atom, int[] walk) {
        return getRingmembershipOfAtom(atom);
    }

    @Override
    public TernaryBoolean getRingmembershipOfBond(int aa, int ab, int[] walk) {
        return getRingmembershipOfBond(aa, ab);
    }

}
