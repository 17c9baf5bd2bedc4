package beldetia.enumeration;

import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.MolFilter;

/**
 * Creates the enumerators of Markush structures.
 *
 * A Markush structure is enumerated feature by feature: the enumerator of the
 * first feature left on the selected atoms of a structure yields the
 * structures in which that feature is replaced by each of its choices, and
 * each of those is enumerated further. The features, in the order they are
 * enumerated, with their bits in the feature mask: R-atoms of defined
 * R-groups (1), repeating units (8), link nodes (16), atom lists (32), bond
 * lists (2048), homology groups (4096, only when homology enumeration is on).
 */
public class MarkushEnumeratorFactory {

    /**
     * Parallel to enumerators: same order, same index. This order decides which feature is
     * enumerated first.
     */
    private static final int[] FEATURES = {1, 8, 16, 32, 2048, 4096};
    private static final int HOMOLOGY = 4096;

    /**
     * These are prototypes only. Each use takes a clone, so they are never bound to a molecule.
     */
    private final MolEnumerator[] enumerators = {new RgroupEnumerator(), new RepeatingUnitEnumerator(),
            new LinkAtomEnumerator(), new AtomListEnumerator(), new BondListEnumerator(), new HomologyEnumerator()};

    private MolFilter filter = null;
    private boolean random = false;
    private boolean alignScaffold = false;
    private int coloring = 0;
    private boolean enumCodeNeeded = false;
    private String structureId = null;
    private boolean enumHomology = false;
    private String licenseEnvironment = null;

    public void setFilter(MolFilter filter) {
        this.filter = filter;
    }

    public void setRandom(boolean random) {
        this.random = random;
    }

    public void setAlignScaffold(boolean align) {
        alignScaffold = align;
    }

    /**
     * Sets the coloring flags: 1 scaffold, 2 R-groups.
     */
    public void setColoring(int coloring) {
        this.coloring = coloring;
    }

    public void setEnumCodeNeeded(boolean needed) {
        enumCodeNeeded = needed;
    }

    public void setStructureID(String id) {
        structureId = id;
    }

    public void setEnumerateHomology(boolean on) {
        enumHomology = on;
    }

    /**
     * The R-logic of the R-groups is not enumerated: every member of an
     * R-group is taken whatever the setting.
     */
    public void setEnumerateRLogic(boolean on) {
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    public MolEnumerator createEnumerator(Molecule mol) {
        return createEnumerator(mol, null);
    }

    /**
     * Creates the enumerator of a structure.
     *
     * @param mol the structure
     * @param atoms the indexes of the atoms whose features are enumerated
     * (in the graph union of an R-group query), or null for all atoms
     * @return the enumerator
     * @throws IllegalArgumentException if an atom index is out of range
     */
    public MolEnumerator createEnumerator(Molecule mol, int[] atoms) {
        // The selection marks atoms, so a copy keeps the caller's molecule unchanged.
        mol = mol.cloneMolecule();
        if (atoms == null) {
            SelectionUtil.select(mol);
        } else {
            SelectionUtil.select(mol, atoms);
        }
        // Homology makes a structure Markush only when homology enumeration is on.
        boolean markush = enumHomology ? ExpansionUtil.isMarkushMolecule(mol)
                : ExpansionUtil.isMarkushMoleculeExceptHomology(mol);
        MolEnumerator enumerator;
        if (markush) {
            MarkushEnumerator me = new MarkushEnumerator();
            me.setFactory(this);
            me.setFilter(filter);
            me.setStructureID(structureId);
            enumerator = me;
        } else {
            enumerator = new SimpleEnumerator();
        }
        configure(enumerator, licenseEnvironment);
        enumerator.setRandom(random);
        enumerator.setMol(mol);
        return enumerator;
    }

    /**
     * Returns the enumerator of the first feature left on the selected atoms
     * of a structure, set to the structure, or null if no feature is left.
     */
    MolEnumerator getFirstEnumeratorClone(Molecule mol, RgMolecule rgMol, int features, String licenseEnvironment) {
        for (int i = 0; i < FEATURES.length; i++) {
            if (!isEnumeratedFeature(FEATURES[i], features)
                    || FEATURES[i] == HOMOLOGY && (!enumHomology || hasUnconvertibleHomology(mol))) {
                continue;
            }
            MolEnumerator enumerator = (MolEnumerator) enumerators[i].clone();
            configure(enumerator, licenseEnvironment);
            enumerator.setMol(mol, rgMol);
            // An enumerator with no elements means this feature is absent from the selected atoms,
            // so the next feature is tried.
            if (enumerator.hasMoreElements0()) {
                enumerator.setRandom(random);
                return enumerator;
            }
        }
        return null;
    }

    /*
     * The homology atoms that a conversion has left are those no definition
     * fits: converting again would leave them too.
     */
    private static boolean hasUnconvertibleHomology(Molecule mol) {
        for (MolAtom a : mol.getGraphUnion().getAtomArray()) {
            if (a.containsPropertyKey(HomologyConversionUtil.PROPERTY_ENUMERATION_FAILURE)) {
                return true;
            }
        }
        return false;
    }

    private void configure(MolEnumerator enumerator, String licenseEnvironment) {
        enumerator.setEnumerateHomology(enumHomology);
        enumerator.setColoring(coloring);
        enumerator.setAlignScaffold(alignScaffold);
        enumerator.setEnumCodeNeeded(enumCodeNeeded);
        enumerator.setLicenseEnvironment(licenseEnvironment);
    }

    static boolean isEnumeratedFeature(int feature, int features) {
        // True if the two masks share any bit.
        return (feature & features) != 0;
    }
}
