package com.beldetia.search.util.rgmol;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

/**
 * Factory for RgMolRingClassifiers.
 *
 */
public class RgMolRingClassifierFactory {

    private RgMolRingClassifierFactory() {
    }

    /**
     * Creates a new {@link RgMolRingClassifier} instance.
     * @param mg the molecule to be classified
     * @return a new {@link RgMolRingClassifier} instance.
     */
    public static RgMolRingClassifier createClassifier(final MoleculeGraph mg){
        // Only an RgMolecule that really has R-groups gets the R-group-aware classifier.
        // Everything else, including an RgMolecule with zero R-groups, uses the plain bond
        // classifier.
        if(mg instanceof RgMolecule){
            if(((RgMolecule)mg).getRgroupCount() > 0){
                return new RgMolBondClassifier();
            } else {
                // RGroup-free RgMolecule
                return new SimpleMolBondClassifier();
            }
        } else {
            // simple Molecule
            return new SimpleMolBondClassifier();
        }
    }
}
