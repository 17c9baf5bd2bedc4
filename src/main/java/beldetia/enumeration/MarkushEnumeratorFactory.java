package beldetia.enumeration;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.MolFilter;

/**
 * Creates the enumerators of Markush structures.
 */
public class MarkushEnumeratorFactory {

    public void setFilter(MolFilter filter) {
    }

    public void setRandom(boolean random) {
    }

    public void setAlignScaffold(boolean align) {
    }

    public void setColoring(int coloring) {
    }

    public void setEnumCodeNeeded(boolean needed) {
    }

    public void setStructureID(String id) {
    }

    public void setEnumerateHomology(boolean on) {
    }

    public void setEnumerateRLogic(boolean on) {
    }

    public void setLicenseEnvironment(String env) {
    }

    public MolEnumerator createEnumerator(Molecule mol) {
        return createEnumerator(mol, null);
    }

    public MolEnumerator createEnumerator(Molecule mol, int[] atoms) {
        throw new UnsupportedOperationException("The enumerator factory is not written yet.");
    }

    MolEnumerator getFirstEnumeratorClone(Molecule mol, RgMolecule rgMol, int features, String licenseEnvironment) {
        return null;
    }

    static boolean isEnumeratedFeature(int feature, int features) {
        return (feature & features) != 0;
    }
}
