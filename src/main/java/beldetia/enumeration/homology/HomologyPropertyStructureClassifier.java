package beldetia.enumeration.homology;

/**
 * Structure properties of the atoms of a homology group's fragment.
 */
interface HomologyPropertyStructureClassifier {

    /**
     * Each method takes the index of an atom of the fragment; atom arguments are indexes.
     */
    int getAtNoOfAtom(int atom);

    int[] getAttachAtoms(int atom);

    int[] getHgMappableNeighbours(int atom);

    int getIsotopeOfAtom(int atom);

    int[] getMatchableAtoms(int atom);

    int[] getNeighbours(int atom);

    int getQuantityOfAtomType(int atom, int atno);

    int getQuantityOfBonds(int atom, int bondType);
}
