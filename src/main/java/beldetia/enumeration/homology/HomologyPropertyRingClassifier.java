package beldetia.enumeration.homology;

/**
 * Ring properties of the atoms of a homology group's fragment.
 */
interface HomologyPropertyRingClassifier {

    /**
     * Each method takes the index of an atom of the fragment.
     */
    boolean getFused(int atom);

    int getNumberOfRingAtoms(int atom);

    int getNumberOfRings(int atom);

    boolean getSaturated(int atom);

    boolean getUnsaturated(int atom);
}
