/*
 * Recognises and normalises homology group names (pseudoatom aliases such as alkyl or heteroaryl),
 * maps them to integer type indexes, and checks molecules for atoms that carry them. Every lookup
 * first passes the name through getUniformAlias, which lowercases it and removes spaces. The
 * result is then looked up in fixed alias arrays, which are grouped into handled, converted,
 * translated, atomic and metallic sets. Convertible names also include the base names of .mrv
 * files in a user dot-directory. That directory is read on the first convertibility check and the
 * result is kept in a static field. getAliasStr writes the "name (Rn)" alias format that
 * aliasToHomology parses back.
 */
package beldetia.enumeration.homology;

import beldetia.common.util.ArrayTools;
import beldetia.enumeration.SelectionUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class provides constant variables related to homologies,
 * and some functions related to homologies.
 *
 *
 */
public class HomologyConstants {
    /**
     * Each alias array lists one homology's accepted names, all lowercase and space-free because
     * lookups compare against the uniform form. The first entry is the standard name returned by
     * getStandardHomologyName, so reordering an array changes that result.
     */
    private static final String ALKYL[] = {"alkyl", "chk"};
    private static final String ARYL[] = {"carboaryl", "aryl", "ary"};
    private static final String CYCLO_ALKYL[] = {
        "carboalicyclyl", "cycloalkyl", "cyc"
    };
    private static final String ALKENYL[] = {"alkenyl", "che"};
    private static final String ALKYNYL[] = {"alkynyl", "chy"};
    private static final String CARBON_TREE[] = {"carbontree", "acycliccarbon"};
    private static final String HETERO_ARYL[] = {
        "heteromonoaryl", "heteroaryl", "hea"
    };
    private static final String HETERO_CYC[] = {
        "heteromonoalicyclyl",
        "aliphaticheterocyclyl",
        "het",
        "heterocycle",
        "heterocyclyl"
    };
    private static final String FUSED_HETERO[] = {
        "fusedheterocyclyl", "fusedhetero", "hef"
    };
    private static final String ANY_CYCLE[] = {
        "cyclyl", "anyring", "anycyclyl"
    };
    private static final String RING_SEGMENT[] = {"ringsegment"};
    private static final String UNKNOWN[] = {"unknown", "unk"};
    private static final String METAL[] = {"metal", "mx"};
    private static final String ALKALI_METAL[] = {"alkalimetal", "amx"};
    private static final String OTHER_METAL[] = {
        "othermetal", "a35"
    };
    private static final String TRANSITION_METAL[] = {
        "transitionmetal", "trm"
    };
    private static final String LANTHANIDE[] = {"lanthanide", "lan"};
    private static final String ACTINIDE[] = {"actinide", "act"};
    private static final String ANYATOM[] = {"anyatom"};

    private static final String ANYGROUP[] = {
        "any", "xx", "anygroup"
    };
    /**
     * Empty, so no input ever matches acyl in any lookup, and addGroupToMap gives it no type
     * index.
     */
    private static final String ACYL[] = {
    };
    private static final String HALOGEN[] = {"halogen", "hal"};
    /**
     * Also empty, so it contributes nothing to convertedHomologies lookups.
     */
    private static final String FLUOR_CHROM[] = {
    };
    private static final String PROTECTING[] = {"protecting", "prt"};

    /**
     * Names the code treats natively. isHandledHomology, getStandardHomologyName and
     * getAlternativeHomologyNames search these arrays before convertedHomologies.
     */
    private final static String handledHomologies[][] = {
        ALKYL,
        ARYL,
        CYCLO_ALKYL,
        ALKENYL,
        ALKYNYL,
        CARBON_TREE,
        HETERO_ARYL,
        HETERO_CYC,
        FUSED_HETERO,
        ANY_CYCLE,
        RING_SEGMENT,
        UNKNOWN,
        METAL,
        ALKALI_METAL,
        OTHER_METAL,
        TRANSITION_METAL,
        LANTHANIDE,
        ACTINIDE,
        ANYATOM
    };

    /**
     * Because ACYL is empty, only the any-group aliases make isTranslatedToHomology return true.
     */
    private final static String translatedToHomology[][] = {
        ACYL,
        ANYGROUP
    };

    /**
     * Names to be converted rather than handled directly. isConvertibleHomology also accepts the
     * names loaded from the definition directory.
     */
    private final static String convertedHomologies[][] = {
        ACYL,
        HALOGEN,
        FLUOR_CHROM,
        PROTECTING,
        ANYGROUP
    };

    /**
     * Stays null until the first isConvertibleHomology call. loadHomologiesInDir then sets it to a
     * non-null array (possibly empty), so the directory is never rescanned.
     */
    private static String homologiesInDir[] = null;

    /**
     * Used by isAtomicHomology. Besides the metal groups it includes halogen and any-atom.
     */
    private final static String atomicHomologies[][] = {
        HALOGEN,
        ANYATOM,
        METAL,
        ALKALI_METAL,
        OTHER_METAL,
        TRANSITION_METAL,
        LANTHANIDE,
        ACTINIDE
    };

    private final static String metallicHomologies[][] = {
        METAL,
        ALKALI_METAL,
        OTHER_METAL,
        TRANSITION_METAL,
        LANTHANIDE,
        ACTINIDE
    };


    /**
     * The type indexes run from 0 to 21, and NUMBER_OF_TYPES is one past the last, so it can size
     * per-type arrays. Acyl and the empty fluor array have no index, and neither do
     * directory-loaded names.
     */
    public static final int ANYATOM_TYPE = 0;
    public static final int ALKYL_TYPE = 1;
    public static final int ARYL_TYPE = 2;
    public static final int CYCLO_ALKYL_TYPE = 3;
    public static final int ALKENYL_TYPE = 4;
    public static final int ALKYNYL_TYPE = 5;
    public static final int CARBON_TREE_TYPE = 6;
    public static final int HETERO_ARYL_TYPE = 7;
    public static final int HETERO_CYC_TYPE = 8;
    public static final int FUSED_HETERO_TYPE = 9;
    public static final int ANY_CYCLE_TYPE = 10;
    public static final int RING_SEGMENT_TYPE = 11;
    public static final int UNKNOWN_TYPE = 12;
    public static final int METAL_TYPE = 13;
    public static final int ALKALI_METAL_TYPE = 14;
    public static final int OTHER_METAL_TYPE = 15;
    public static final int TRANSITION_METAL_TYPE = 16;
    public static final int LANTHANIDE_TYPE = 17;
    public static final int ACTINIDE_TYPE = 18;
    public static final int ANYGROUP_TYPE = 19;
    public static final int HALOGEN_TYPE = 20;
    public static final int PROTECTING_TYPE = 21;
    public static final int NUMBER_OF_TYPES = 22;

    public static final int[] ACYCLIC_CARBONS =
            {ALKYL_TYPE, ALKENYL_TYPE, ALKYNYL_TYPE};
    public static final int[] CYCLIC_GROUPS =
            {ARYL_TYPE, CYCLO_ALKYL_TYPE, HETERO_ARYL_TYPE, HETERO_CYC_TYPE,
            FUSED_HETERO_TYPE};
    public static final int[] METALLIC_GROUPS =
            {ACTINIDE_TYPE, ALKALI_METAL_TYPE, LANTHANIDE_TYPE, METAL_TYPE,
            TRANSITION_METAL_TYPE, OTHER_METAL_TYPE};


    /**
     * This map tells the type group of homology group names and their alternatives.
     */
    private static final HashMap<String, Integer> homologyGroupTypeMap =
            new HashMap<String, Integer>();

    static {
        // Static initialisers run in textual order, so the map field must stay above this block or
        // addGroupToMap would hit a null map. Every alias in the shown arrays is distinct, so no
        // call overwrites an entry made by an earlier one.
        addGroupToMap(ALKYL, ALKYL_TYPE);
        addGroupToMap(ARYL, ARYL_TYPE);
        addGroupToMap(CYCLO_ALKYL, CYCLO_ALKYL_TYPE);
        addGroupToMap(ALKENYL, ALKENYL_TYPE);
        addGroupToMap(ALKYNYL, ALKYNYL_TYPE);
        addGroupToMap(CARBON_TREE, CARBON_TREE_TYPE);
        addGroupToMap(HETERO_ARYL, HETERO_ARYL_TYPE);
        addGroupToMap(HETERO_CYC, HETERO_CYC_TYPE);
        addGroupToMap(FUSED_HETERO, FUSED_HETERO_TYPE);
        addGroupToMap(ANY_CYCLE, ANY_CYCLE_TYPE);
        addGroupToMap(RING_SEGMENT, RING_SEGMENT_TYPE);
        addGroupToMap(UNKNOWN, UNKNOWN_TYPE);
        addGroupToMap(METAL, METAL_TYPE);
        addGroupToMap(ALKALI_METAL, ALKALI_METAL_TYPE);
        addGroupToMap(OTHER_METAL, OTHER_METAL_TYPE);
        addGroupToMap(TRANSITION_METAL, TRANSITION_METAL_TYPE);
        addGroupToMap(LANTHANIDE, LANTHANIDE_TYPE);
        addGroupToMap(ACTINIDE, ACTINIDE_TYPE);
        addGroupToMap(ANYATOM, ANYATOM_TYPE);
        addGroupToMap(ANYGROUP, ANYGROUP_TYPE);
        addGroupToMap(HALOGEN, HALOGEN_TYPE);
        addGroupToMap(PROTECTING, PROTECTING_TYPE);
    }

    /**
     * Throwing here also blocks instantiation through reflection, not only through normal calls.
     */
    private HomologyConstants() {
        throw new AssertionError("HomologyConstants is not allowed to be instantiated.");
    }

    /**
     * Returns the alias name of a pseudoatom storing homology information.
     *
     * @param homology  the name of the homology
     * @param rSibling  the R-label of the pseudoatom storing homology information
     */
    public static String getAliasStr(String homology, int rSibling) {
        // Example: ("alkyl", 2) gives "alkyl (R2)". A null homology gives an empty string rather
        // than "null (R2)".
        if (homology == null) {
            return "";
        } else {
            return homology + " (R" + rSibling + ")";
        }
    }

    /**
     * Gets the homology string from the alias of an atom,
     * returns null if no homology string substring is found.
     *
     * @param aliasstr the alias-string of the atom
     */
    public static String aliasToHomology(String aliasstr) {
        if (aliasstr == null) {
            return null;
        }
        // The last space separates the name from the R-label suffix written by getAliasStr, so
        // names that contain spaces survive: "Hetero Aryl (R3)" yields "Hetero Aryl". An alias
        // with no space has no label and is rejected.
        int i = aliasstr.lastIndexOf(' ');
        if (i < 0) {
            return null;
        }
        String homology = aliasstr.substring(0, i);
        // The returned substring keeps its original case and spaces; only the membership tests use
        // the uniform form.
        if (isConvertibleHomology(homology) || isHandledHomology(homology)) {
            return homology;
        } else {
            return null;
        }
    }

    /**
     * Tells whether an atom stores homology information, based on its alias-string.
     *
     * @param atom an atom to be checked
     */
    public static boolean isHomologyRAtom(MolAtom atom) {
        // Only atoms that carry an alias and whose atomic number is 134 are examined. Any other
        // atom counts as no homology R-atom, whatever its alias.
        if (atom.getAliasstr() != null && atom.getAtno() == 134) {
            return (aliasToHomology(atom.getAliasstr()) != null);
        } else {
            return false;
        }
    }


    public static boolean isConvertibleHomology(String homology) {
        if (homology == null) {
            return false;
        }
        boolean isConvHomology = false;
        // Every group is tested without an early exit, and the result is the OR over all of them.
        for (String conv[]: convertedHomologies) {
            isConvHomology |= ArrayTools.contains(conv, getUniformAlias(homology));
        }

        // The directory is scanned once per class load; files added afterwards are not seen.
        if (homologiesInDir == null) {
            loadHomologiesInDir();
        }
        boolean isInDir = false;
        if (homologiesInDir != null) {
            isInDir = ArrayTools.contains(homologiesInDir,
                    getUniformAlias(homology));
        }

        return isConvHomology || isInDir;
    }

    private static void loadHomologiesInDir() {
        // This is set to an empty array before any early return. A missing dot-file or an
        // unreadable directory therefore still marks loading as done, and the scan is not retried.
        homologiesInDir = new String[0];

        File homFile = DotfileUtil.getDotFile(convDefPath);
        if (homFile == null) {
            return;
        }
        // File.list returns null when the path is not a directory or cannot be read, which leaves
        // the empty array in place.
        String[] files = homFile.list();
        if (files == null) {
            return;
        }
        List<String> homologies = new ArrayList<String>();
        for (String file : files) {
            // The split is on a literal dot. "foo.mrv" is kept as "foo", but "foo.bar.mrv" (three
            // parts) and "foo" (one part) are skipped.
            String[] name = file.split("\\.");
            if (name.length != 2 || !name[1].equals("mrv")) {
                continue;
            }
            // Base names are stored exactly as found. Lookups compare them with the lowercased,
            // space-free form of the query, so only names already in that form can match.
            homologies.add(name[0]);
        }

        // When no file qualifies, the empty array assigned at the start stays.
        if (homologies.size() > 0) {
            homologiesInDir = new String[homologies.size()];
            for (int i = 0; i < homologies.size(); ++i) {
                homologiesInDir[i] = homologies.get(i);
            }
        }
    }

    public static boolean isHandledHomology(String homology) {
        if (homology == null) {
            return false;
        }
        // Returns at the first group that contains the uniform alias. For example, "Cyclo Alkyl"
        // becomes "cycloalkyl" and matches CYCLO_ALKYL.
        for (String handled[]: handledHomologies) {
            if (ArrayTools.contains(handled, getUniformAlias(homology))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether a given string is a homology name (handled or converted).
     *
     * @param homology  the string to be checked
     */
    public static boolean isHomology(String homology) {
        if (homology == null) {
            return false;
        }
        // The handled check comes first, so the directory scan inside isConvertibleHomology is
        // reached only for names not handled natively.
        return isHandledHomology(homology) || isConvertibleHomology(homology);
    }

    public static boolean isAtomicHomology(String homology) {
        if (homology == null) {
            return false;
        }
        for (String atomic[]: atomicHomologies) {
            if (ArrayTools.contains(atomic, getUniformAlias(homology))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMetallicHomology(String homology) {
        if (homology == null) {
            return false;
        }
        for (String metal[]: metallicHomologies) {
            if (ArrayTools.contains(metal, getUniformAlias(homology))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Covers the ring-forming families plus any-cycle. Ring segment is left out here and is added
     * only by isCyclicHomology.
     */
    public static boolean isFullCyclicHomology(String homology) {
        if (homology == null) {
            return false;
        }
        return isCycloAlkyl(homology) || isAryl(homology) || isHeteroAryl(homology) ||
                isAliphaticHeteroCyclyl(homology) || isFusedHetero(homology) ||
                isAnyCycle(homology);
    }

    public static boolean isCyclicHomology(String homology) {
        if (homology == null) {
            return false;
        }
        return isFullCyclicHomology(homology) || isRingSegment(homology);
    }

    public static boolean isAromaticHomology(String homology) {
        if (homology == null) {
            return false;
        }
        return isAryl(homology) || isHeteroAryl(homology);
    }

    public static boolean isTranslatedToHomology(String homology) {
        if (homology == null) {
            return false;
        }
        for (String trans[]: translatedToHomology) {
            if (ArrayTools.contains(trans, getUniformAlias(homology))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the root structure first, then every member of every R-group, and stops at the first
     * hit.
     */
    private static boolean hasRgMolHomology(RgMolecule mol) {
        if (hasMolHomology(mol.getRoot())) {
            return true;
        }
        int rgroups = mol.getRgroupCount();
        for (int i = 0; i < rgroups; i++) {
            int units = mol.getRgroupMemberCount(i);
            for (int j = 0; j < units; j++) {
                Molecule subMol = mol.getRgroupMember(i, j);
                if (hasMolHomology(subMol)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasMolHomology(Molecule mol) {
        if (mol == null) {
            return false;
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            // The whole alias string is tested, not the part before an R-label. "alkyl" therefore
            // matches, while "alkyl (R1)" becomes "alkyl(r1)" and does not.
            String homology = atom.getAliasstr();
            if (atom.isPseudo() && homology != null) {
                if (!isHomology(homology)) {
                    continue;
                }
                // A pseudoatom with a homology alias counts only if it is selected; unselected
                // ones are passed over.
                if (SelectionUtil.isSelected(atom)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tells whether a given molecule contains a selected homology pseudoatom.
     *
     * @param mol  the molecule to be checked
     */
    public static boolean containsHomology(Molecule mol) {
        if (mol == null) {
            return false;
        }
        // RgMolecule takes a separate path so that its R-group members are scanned as well as the
        // root.
        if (mol instanceof RgMolecule) {
            return hasRgMolHomology((RgMolecule) mol);
        } else {
            return hasMolHomology(mol);
        }
    }

    /**
     * Each single-family predicate normalises the name and then tests exactly one alias array, so
     * it answers for that family alone.
     */
    public static boolean isAlkyl(String homology) {
        return ArrayTools.contains(ALKYL, getUniformAlias(homology));
    }

    public static boolean isAryl(String homology) {
        return ArrayTools.contains(ARYL, getUniformAlias(homology));
    }

    public static boolean isCycloAlkyl(String homology) {
        return ArrayTools.contains(CYCLO_ALKYL, getUniformAlias(homology));
    }

    public static boolean isAlkenyl(String homology) {
        return ArrayTools.contains(ALKENYL, getUniformAlias(homology));
    }

    public static boolean isAlkynyl(String homology) {
        return ArrayTools.contains(ALKYNYL, getUniformAlias(homology));
    }

    public static boolean isCarbonTree(String homology) {
        return ArrayTools.contains(CARBON_TREE, getUniformAlias(homology));
    }

    public static boolean isHeteroAryl(String homology) {
        return ArrayTools.contains(HETERO_ARYL, getUniformAlias(homology));
    }

    public static boolean isAliphaticHeteroCyclyl(String homology) {
        return ArrayTools.contains(HETERO_CYC, getUniformAlias(homology));
    }

    public static boolean isFusedHetero(String homology) {
        return ArrayTools.contains(FUSED_HETERO, getUniformAlias(homology));
    }

    public static boolean isAnyCycle(String homology) {
        return ArrayTools.contains(ANY_CYCLE, getUniformAlias(homology));
    }

    public static boolean isRingSegment(String homology) {
        return ArrayTools.contains(RING_SEGMENT, getUniformAlias(homology));
    }

    public static boolean isUnknown(String homology) {
        return ArrayTools.contains(UNKNOWN, getUniformAlias(homology));
    }

    public static boolean isMetal(String homology) {
        return ArrayTools.contains(METAL, getUniformAlias(homology));
    }

    public static boolean isAlkaliMetal(String homology) {
        return ArrayTools.contains(ALKALI_METAL, getUniformAlias(homology));
    }

    public static boolean isOtherMetal(String homology) {
        return ArrayTools.contains(OTHER_METAL, getUniformAlias(homology));
    }

    public static boolean isTransitionMetal(String homology) {
        return ArrayTools.contains(TRANSITION_METAL, getUniformAlias(homology));
    }

    public static boolean isLanthanide(String homology) {
        return ArrayTools.contains(LANTHANIDE, getUniformAlias(homology));
    }

    public static boolean isActinide(String homology) {
        return ArrayTools.contains(ACTINIDE, getUniformAlias(homology));
    }

    public static boolean isAnyAtom(String homology) {
        return ArrayTools.contains(ANYATOM, getUniformAlias(homology));
    }

    public static boolean isAnyGroup(String homology) {
        return ArrayTools.contains(ANYGROUP, getUniformAlias(homology));
    }

    public static boolean isProtecting(String homology) {
        return ArrayTools.contains(PROTECTING, getUniformAlias(homology));
    }


    // Conversion

    /**
     * Returns the single-word standard name of a given homology.
     */
    public static String getStandardHomologyName(String homology) {

        // Handled groups are searched before converted ones. For example, "Hetero Aryl" normalises
        // to "heteroaryl" and returns "heteromonoaryl". An unrecognised name comes back in its
        // uniform form, so "My Group" gives "mygroup".
        String hom = getUniformAlias(homology);

        for (String h[]: handledHomologies) {
            if (ArrayTools.contains(h, hom)) {
                return h[0];
            }
        }
        for (String h[]: convertedHomologies) {
            if (ArrayTools.contains(h, hom)) {
                return h[0];
            }
        }
        return hom;
    }

    /**
     * Returns all the alternative names of a given homology.
     */
    public static String[] getAlternativeHomologyNames(String homology) {

        String hom = getUniformAlias(homology);

        for (String h[]: handledHomologies) {
            if (ArrayTools.contains(h, hom)) {
                // Returns the constant array itself, not a copy. Writing to its elements would
                // change the alias tables for every later lookup.
                return h;
            }
        }
        for (String h[]: convertedHomologies) {
            if (ArrayTools.contains(h, hom)) {
                return h;
            }
        }
        // An unrecognised name yields a one-element array holding its uniform form, never an empty
        // array.
        return new String[]{hom};
    }


    private static String getUniformAlias(String homology) {
        if (homology == null) {
            return homology;
        } else {
            StringBuilder hom = new StringBuilder();
            hom.append(homology.toLowerCase());
            // Deleting from the end backwards keeps the indexes that have not yet been visited
            // valid. Only the space character is removed, so "Alkali Metal" becomes "alkalimetal"
            // but tabs stay in place.
            for (int i = hom.length() - 1; i >= 0; i--) {
                if (hom.charAt(i) == ' ') {
                    hom.deleteCharAt(i);
                }
            }
            return hom.toString();
        }
    }



    public static boolean containsQueryConvertibleHomology(Molecule query) {
        // query must be non-null. Every atom of its graph union is scanned until the first
        // convertible pseudoatom is found.
        MoleculeGraph queryCtab = query.getGraphUnion();
        for (int i = 0; i < queryCtab.getAtomCount(); i++) {
            MolAtom qAtom = queryCtab.getAtom(i);
            if (!qAtom.isPseudo()) {
                continue;
            }
            // Pseudoatoms for which hasEqualTranslationProperty is true are skipped, even when
            // their alias is convertible.
            if (HomologyConversionUtil.hasEqualTranslationProperty(qAtom)) {
                continue;
            }
            // The raw alias is passed as it stands; a pseudoatom without an alias gives false
            // here.
            if (HomologyConstants.isConvertibleHomology(qAtom.getAliasstr())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether a given molecule contains a homology atom.
     */
    public static boolean hasHomologyRAtom(Molecule mol) {
        // Unlike containsHomology, selection plays no part here. Each atom goes through
        // isHomologyRAtom, which strips the R-label suffix before matching. mol must be non-null.
        MoleculeGraph union = mol.getGraphUnion();
        int n = union.getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom atom = union.getAtom(i);
            if (HomologyConstants.isHomologyRAtom(atom)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds all the group names in the array to the map with the given type index.
     *
     * @param groups the group names
     * @param typeIndex the homology type index
     */
    private static void addGroupToMap(String[] groups, Integer typeIndex) {
        for (int i = 0; i < groups.length; i++) {
            homologyGroupTypeMap.put(groups[i], typeIndex);
        }
    }

    /**
     * Gets the index of the homology group, for the given homology name.
     * @param group the homology name
     * @return the homology type index, or -1 if the name is not known
     */
    public static int getHomologyTypeIndex(String group) {
        // group must be non-null, or toLowerCase throws. For example, "Alkali Metal" becomes
        // "alkalimetal" and gives 14. "acyl" and directory-loaded names give -1 because no map
        // entry exists for them.
        group = group.toLowerCase();
        group = getUniformAlias(group);
        if (homologyGroupTypeMap.containsKey(group)) {
            return homologyGroupTypeMap.get(group);
        }
        return -1;
    }

    /**
     * convDefPath is the dot-file directory that loadHomologiesInDir scans for .mrv definitions.
     */
    public final static String enumDefPath = "homology/enumeration_only";
    public final static String convDefPath = "homology/user_def_groups";

    /**
     * Holds the same string as PROTECTING[0], so it equals getStandardHomologyName("protecting").
     */
    public final static String protectingName = "protecting";

}
