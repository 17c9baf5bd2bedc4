/*
 * Static predicates that test a HomologyProperties constraint set against counts and flags read
 * through the ring and structure classifier interfaces, for one ring index or atom index. Each
 * check passes when its property is unset (null or empty), and it returns false at the first
 * constraint that is broken. isTextNoteOK chains the element-count, bond-count and attachment
 * checks. hasNonApplicableProperties instead tests the properties against the atom itself through
 * HomologyPropertyTypes and the atom's alias string. The class holds no state, so every input
 * comes from the props object and the classifier passed in.
 */
package beldetia.enumeration.homology;

import beldetia.util.IntRange;
import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.Set;

/**
 * This class verifies if the given properties are applicable in an enumeration
 * context.
 *
 */
public class HomologyPropertyChecker {

    /**
     * Fuseness and saturation only constrain when set. FUSED needs getFused(i) to be true and
     * MONOCYCLIC needs it to be false. The ring-atom and ring counts of ring i must fall inside
     * their ranges when those ranges exist.
     */
    public static boolean isRingPropOK(HomologyProperties props,
                                       HomologyPropertyRingClassifier ringClassifier, int i) {

        if (props.getFuseness() == HomologyProperties.RingTypeType.FUSED) {
            if (!ringClassifier.getFused(i)) {
                return false;
            }
        }
        if (props.getFuseness() == HomologyProperties.RingTypeType.MONOCYCLIC) {
            if (ringClassifier.getFused(i)) {
                return false;
            }
        }
        // Saturation uses two separate classifier flags, so a ring that reports neither saturated
        // nor unsaturated passes both SATURATED and UNSATURATED.
        if (props.getSaturation() == HomologyProperties.SaturationType.SATURATED) {
            if (ringClassifier.getUnsaturated(i)) {
                return false;
            }
        }
        if (props.getSaturation() == HomologyProperties.SaturationType.UNSATURATED) {
            if (ringClassifier.getSaturated(i)) {
                return false;
            }
        }
        if (props.getNumberOfRingAtoms() != null) {
            if (!props.getNumberOfRingAtoms().contains(ringClassifier.getNumberOfRingAtoms(i))) {
                return false;
            }
        }
        if (props.getNumberOfRings() != null) {
            if (!props.getNumberOfRings().contains(ringClassifier.getNumberOfRings(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the carbon atom count constraint.
     *
     * @return true if the carbon count is unconstrained or within the range
     */
    public static boolean isSizeOK(HomologyProperties props,
                                   HomologyPropertyStructureClassifier structureClassifiers, int atom) {
        // The carbon count (atomic number 6) for the atom's structure. For example, a SIZE of LO
        // gives the range 1-6, so 7 carbons fails.
        final int quantityOfCarbon = structureClassifiers.getQuantityOfAtomType(atom, 6);
        if (props.getNumberOfCarbonAtoms() == null) {
            return true;
        }
        if (props.getNumberOfCarbonAtoms().contains(quantityOfCarbon)) {
            return true;
        }
        return false;
    }

    /**
     * An atom counts as branched when any of its matchable atoms has more than two mappable
     * neighbours. STRAIGHT fails at the first such atom, and BRANCHED needs at least one.
     */
    public static boolean isBranchingOK(HomologyProperties props,
                                        HomologyPropertyStructureClassifier structureClassifiers, int atom) {
        if (props.getBranching() == null) {
            return true;
        }
        int[] catoms = structureClassifiers.getMatchableAtoms(atom);
        boolean branched = false;
        for (int c0 : catoms) {
            // For example, a carbon with three mappable neighbours gives 3 > 2, which makes it a
            // branch point.
            if (structureClassifiers.getHgMappableNeighbours(c0).length > 2) {
                if (props.getBranching() == HomologyProperties.BranchingType.STRAIGHT) {
                    return false;
                }
                branched = true;
            }
        }
        if (props.getBranching() == HomologyProperties.BranchingType.BRANCHED) {
            if (!branched) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check for the number of deuteriums and tritiums.
     * Checks if either the minimum or exact requirements are met.
     *
     * @param allowLess true if only the minimum of the ranges is checked
     * @return true if all atom targets are checked
     */
    public static boolean isDTCountOK(HomologyProperties props,
                                      HomologyPropertyStructureClassifier structureClassifiers,
                                      int atom, boolean allowLess) {

        IntRange deuRange = props.getNumberOfDeuteriums();
        IntRange triRange = props.getNumberOfTritiums();
        if (deuRange == null && triRange == null) {
            return true;
        }

        int[] catoms = structureClassifiers.getMatchableAtoms(atom);

        // Count of hydrogen atoms (atomic number 1) from the classifier. It serves as a quick
        // upper bound before the neighbour walk below.
        final int numHydrogenNeighbours = structureClassifiers.getQuantityOfAtomType(atom, 1);

        // pre-check
        if (deuRange != null) {
            // If a range needs more deuteriums or tritiums than there are hydrogens, the check
            // fails without counting isotopes.
            if (deuRange.min() > numHydrogenNeighbours) {
                return false;
            }
        }
        if (triRange != null) {
            if (triRange.min() > numHydrogenNeighbours) {
                return false;
            }
        }


        int deu = 0;
        int tri = 0;

        // Hydrogen neighbours of every matchable atom are tallied by mass number: 2 counts as
        // deuterium and 3 as tritium. Other mass numbers are ignored.
        for (int catom : catoms) {
            final int[] neighbours = structureClassifiers.getNeighbours(catom);
            for (int aNeighbor : neighbours) {
                if (structureClassifiers.getAtNoOfAtom(aNeighbor) == 1) {
                    if (structureClassifiers.getIsotopeOfAtom(aNeighbor) == 2) {
                        // found a deuterium
                        deu++;
                    }
                    if (structureClassifiers.getIsotopeOfAtom(aNeighbor) == 3) {
                        // found a tritium
                        tri++;
                    }
                }
            }
        }

        // In exact mode the counts must lie inside the ranges. With allowLess only the minimum is
        // enforced. For example, with range 2-3, finding 4 fails exact mode but passes allowLess,
        // while finding 1 fails both.
        if (!allowLess) {
            if (deuRange != null) {
                if (!deuRange.contains(deu)) {
                    return false;
                }
            }
            if (triRange != null) {
                if (!triRange.contains(tri)) {
                    return false;
                }
            }
        } else {
            if (deuRange != null) {
                if (deuRange.min() > deu) {
                    return false;
                }
            }
            if (triRange != null) {
                if (triRange.min() > tri) {
                    return false;
                }
            }
        }


        return true;
    }

    /**
     * The order is element and hetero counts, then double and triple bond counts, then
     * attachments. Attachments are checked with lowerNumDone false, so each attachment atom is
     * counted once per atomic number.
     */
    public static boolean isTextNoteOK(HomologyProperties props,
                                       HomologyPropertyStructureClassifier structureClassifiers, int atom) {

        if (!checkAtomNumbers(props, structureClassifiers, atom)) {
            return false;
        }
        if (!checkBondNumbers(props, structureClassifiers, atom)) {
            return false;
        }
        if (!checkAttachments(props, structureClassifiers, atom, false)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when no attachment constraints exist. Otherwise each constrained atomic number
     * must have its attachment count inside the range of its AttachmentNumberType.
     */
    private static boolean checkAttachments(HomologyProperties props,
                                            HomologyPropertyStructureClassifier structureClassifiers, int atom, boolean lowerNumDone) {
        // nothing to check without attachment constraints
        Set<Integer> attTypes = props.getAtomTypesWithAttachment();
        if (attTypes.size() == 0) {
            return true;
        }

        // count the attachments per atomic number
        int[] attaches = structureClassifiers.getAttachAtoms(atom);
        int[] attachCounts = new int[109];

        // Each attachment atom adds one to the slot for its atomic number. For example, two oxygen
        // attachment atoms give attachCounts[8] = 2.
        if (!lowerNumDone) {
            for (int ai : attaches) {
                attachCounts[structureClassifiers.getAtNoOfAtom(ai)]++;
            }
        } else {
            IntVector numbers = new IntVector();
            IntVector types = new IntVector();
            for (int att : attaches) {
                if (!numbers.contains(att)) {
                    numbers.add(1);
                } else {
                    int pos = numbers.indexOf(att);
                    numbers.set(pos, numbers.get(pos) + 1);
                }
            }
            for (int i = 0, size = numbers.size(); i < size; i++) {
                int atno = structureClassifiers.getAtNoOfAtom(numbers.get(i));
                if (attachCounts[atno] < types.get(i)) {
                    attachCounts[atno] = types.get(i);
                }
            }
        }

        // then check whether the counts are within the allowed ranges
        for (Integer attItem : attTypes) {
            final int atno = attItem;
            // ONE (range 1-) needs at least one attachment atom of that element, and MORE (range
            // 2-) needs at least two. An element with no attachment atoms fails either one.
            IntRange r = props.getAtomTypeAttachment(atno).getRange();
            if (!r.contains(attachCounts[atno])) {
                return false;
            }
        }
        return true;

    }

    /**
     * Only double and triple bond ranges are tested; these are the slots the E and Y text notes
     * fill. An unset range does not constrain.
     */
    private static boolean checkBondNumbers(HomologyProperties props,
                                            HomologyPropertyStructureClassifier structureClassifiers, int atom) {

        IntRange dBonds = props.getBondTypeRange(MolBond.DOUBLE);
        IntRange tBonds = props.getBondTypeRange(MolBond.TRIPLE);
        if (dBonds != null) {
            if (!dBonds.contains(structureClassifiers.getQuantityOfBonds(atom, MolBond.DOUBLE))) {
                return false;
            }
        }
        if (tBonds != null) {
            if (!tBonds.contains(structureClassifiers.getQuantityOfBonds(atom, MolBond.TRIPLE))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each element with its own text-note constraint must have its count in range. Then the carbon
     * range and the hetero-atom range are checked.
     */
    private static boolean checkAtomNumbers(HomologyProperties props,
                                            HomologyPropertyStructureClassifier structureClassifiers, int atom) {

        // check atom constraints
        Set<Integer> types = props.getAtomTypesWithConstraint();
        for (Integer type : types) {
            if (!props.getAtomTypeConstraint(type).contains(structureClassifiers.getQuantityOfAtomType(atom, type))) {
                return false;
            }
        }

        // check major constraints
        if (props.getNumberOfCarbonAtoms() != null) {
            if (!props.getNumberOfCarbonAtoms().contains(structureClassifiers.getQuantityOfAtomType(atom, 6))) {
                return false;
            }
        }
        // The hetero count adds atomic numbers 2 to 108. It skips carbon and every element that
        // already has its own constraint. For example, with a nitrogen constraint and 2 O, 1 N and
        // 1 S present, the hetero count is 3.
        if (props.getNumberOfHeteroAtoms() != null) {
            int hetero = 0;
            for (int type = 2; type < 109; type++) {
                if (type != 6 && !types.contains(type)) {
                    hetero += structureClassifiers.getQuantityOfAtomType(atom, type);
                }
            }
            if (!props.getNumberOfHeteroAtoms().contains(hetero)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A range needing at least one ring is an error on an alias that is not a cyclic homology. A
     * range allowing only zero is an error on one that is cyclic. Null ranges and ranges such as
     * 0-3 never report an error.
     */
    public static boolean hasRingnumberError(IntRange ranges, MolAtom atom) {
        if (ranges != null) {
            if (ranges.min() > 0) {
                return !HomologyConstants.isCyclicHomology(atom.getAliasstr());
            }
            if (ranges.max() == 0) {
                return HomologyConstants.isCyclicHomology(atom.getAliasstr());
            }
        }
        return false;
    }

    /**
     * True at the first property that is set but not applicable to the atom, in the order
     * branching, ring type, saturation, ring-atom count, ring count.
     */
    public static boolean hasNonApplicableProperties(HomologyProperties props, MolAtom atom) {
        if (props.getBranching() != null && !HomologyPropertyTypes.Branching.isApplicableOnAtom(atom)) {
            return true;
        }
        if (props.getFuseness() != null && !HomologyPropertyTypes.RingType.isApplicableOnAtom(atom)) {
            return true;
        }
        if (props.getSaturation() != null && !HomologyPropertyTypes.Saturation.isApplicableOnAtom(atom)) {
            return true;
        }
        if (hasRingnumberError(props.getNumberOfRingAtoms(), atom)) {
            return true;
        }
        if (hasRingnumberError(props.getNumberOfRings(), atom)) {
            return true;
        }
        return false;
    }
}
