/*
 * Validates a molecule and reports the first problem found by throwing IllegalArgumentException.
 * For an RgMolecule, validate runs the R-group checks in a fixed order, and each check walks every
 * part through RgMolPartIterator. The attachment-count map built by the first check feeds the
 * optional-occurrence check, and the Markush expansion check runs last among them. The ring
 * homology check runs for every molecule: it classifies ring membership once, then tests the
 * pseudo atoms of each part against that result.
 */
package com.beldetia.search.util.rgmol;

import beldetia.common.util.TernaryBoolean;
import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.RgUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Utility class to check if an Rg-molecule has structural issues. Checked conditions:
 * 
 * <ul>
 *  <li>An R-group has to require the same number of attachments in its definitions and in its R-atoms.</li>
 *  <li>The root structure cannot contain attachment points.</li>
 *  <li>R-atoms of R-groups with restH property cannot be connected to attachment points.</li>
 *  <li>R-atoms with at least 2 attachments cannot have optional occurrences in the R-logic.</li>
 *  <li>Undefined R-groups cannot be used together with defined ones when R-logic is present.</li>
 *  <li>The Markush structure has to pass the expansion check.</li>
 *  <li>Homology groups in rings have to be atomic, ring segment or unknown homologies, or have equal translation property.</li>
 * </ul>   
 */
public class RgMolValidator {

    /**
     * Only static methods are used, and the private constructor keeps the class from being
     * instantiated.
     */
    private RgMolValidator() {
    }

    /**
     * Returns normally only when all checks pass; the first failing check throws, and the checks
     * after it do not run.
     */
    public static void validate(final Molecule mol) {
        if (mol instanceof RgMolecule) {
            RgMolecule rgMol = (RgMolecule) mol;

            // Must run before checkMoreConnectionsWithNontrivialOccurrence, which reads the
            // per-R-group attachment counts returned here.
            Map<Integer, Integer> attachmentCounts = checkAttachmentCounts(rgMol);
            checkRestHOnAttachmentNeighbors(rgMol);
            checkMoreConnectionsWithNontrivialOccurrence(rgMol, attachmentCounts);
            checkDefinedAndUndefinedRGroups(rgMol);
            try {
                ExpansionCounter.checkMarkushStructure(mol);
            } catch (ExpansionException e) {
                // Wraps the expansion failure, keeping its message and cause, so callers only need
                // to handle IllegalArgumentException.
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        // Sits outside the RgMolecule branch, so plain molecules are also checked for homologies
        // in rings.
        checkHomologiesInRing(mol);
    }

    private static void checkHomologiesInRing(final Molecule mol) {
        // The factory picks RgMolBondClassifier when the molecule has R-groups and
        // SimpleMolBondClassifier otherwise; classify must run before any membership query below.
        RgMolRingClassifier classifier = RgMolRingClassifierFactory.createClassifier(mol);
        classifier.classify(mol);
        if (mol instanceof RgMolecule) {
            final RgMolecule rgmol = (RgMolecule) mol;
            // Part atoms are mapped to indices through the graph union rather than through their
            // own part, so one index space serves every part.
            final MoleculeGraph union = rgmol.getGraphUnion();
            final RgMolPartIterator iterator = new RgMolPartIterator(rgmol);
            while (iterator.hasNext()) {
                final Molecule molecule = iterator.next().getMol();
                checkHomologiesInRing(molecule, union, classifier);
            }
        } else {
            checkHomologiesInRing(mol, mol, classifier);
        }
    }

    private static void checkHomologiesInRing(final Molecule molecule, final MoleculeGraph mg, final RgMolRingClassifier classifier) {
        final MolAtom[] atoms = molecule.getAtomArray();
        for (MolAtom atom : atoms) {
            // Any result other than FALSE counts, so an atom whose ring membership is UNKNOWN is
            // checked as if it were in a ring.
            if (atom.isPseudo() && classifier.getRingmembershipOfAtom(mg.indexOf(atom)) != TernaryBoolean.FALSE) {
                final String label = atom.getAliasstr();
                if (HomologyConstants.isHomology(label)) {
                    // A homology label passes if any one of the four tests holds; for example, a
                    // ring segment homology passes even without the equal translation property.
                    if (!HomologyConstants.isAtomicHomology(label)
                            && !HomologyConstants.isRingSegment(label)
                            && !HomologyConstants.isUnknown(label)
                            && !HomologyConversionUtil.hasEqualTranslationProperty(atom)) {

                        throw new IllegalArgumentException("Only atomic and/or ringsegment homology groups are allowed in rings.");
                    }
                }
            }
        }
    }

    private static void checkMoreConnectionsWithNontrivialOccurrence(final RgMolecule mol, final Map<Integer, Integer> attachmentCounts) {
        // No attachment requirements were collected, so no R-group can need two or more
        // attachments.
        if (attachmentCounts.isEmpty()) {
            return;
        }
        
        if (!RgUtil.hasRlogic(mol)) {
            return;
        }

        // occurences is read at the same index i as logicArray, so both arrays are expected to
        // list R-groups in the same order.
        RGroupLogic[] logicArray = RgMolChecker.getRGroupLogicArray(mol);
        Set repeatableRGroups = RgMolChecker.collectRepeatableRGroups(mol);

        final RgMolPartIterator iterator = new RgMolPartIterator(mol);
        while (iterator.hasNext()) {
            final Molecule component = iterator.next().getMol();

            int[] occurences = RgMolChecker.getRAtomOccurrences(mol, component);

            for (int i = 0; i < logicArray.length; i++) {
                final RGroupLogic logic = logicArray[i];
                // Only R-groups that need two or more attachments are restricted; with one
                // attachment, any occurrence setting is accepted.
                if (attachmentCounts.get(logic.rgroupId) >= 2) {
                    if (!RgMolChecker.areAllOccurrencesRequired(logic, occurences[i], repeatableRGroups)) {
                        throw new IllegalArgumentException("Optional occurrence of R-atoms with at least 2 attachments is not allowed!");
                    }
                }
            }
        }
    }

    private static void checkRestHOnAttachmentNeighbors(final RgMolecule mol) {
        // restH is read from the R-logic entries, so without R-logic there is nothing to check.
        if (!RgUtil.hasRlogic(mol)) {
            return;
        }

        Set<Integer> restHIds = collectRestHIds(RgMolChecker.getRGroupLogicArray(mol));

        final RgMolPartIterator iterator = new RgMolPartIterator(mol);
        while (iterator.hasNext()) {
            final Molecule component = iterator.next().getMol();

            for (MolAtom atom : component.getAtomArray()) {
                // 134: R-atom
                if (atom.getAtno() == 134) {
                    if (restHIds.contains(atom.getRgroup())) {
                        // The R-group of the atom has restH property.
                        final MolAtom[] ligands = atom.getLigands();
                        // A single attachment point among the neighbours is enough to reject the
                        // molecule.
                        for (MolAtom ligand : ligands) {
                            // 138: attachment point
                            if (ligand.getAtno() == 138) {
                                throw new IllegalArgumentException("Nested R-atoms connected to attachment points cannot have restH property.");
                            }
                        }
                    }
                }
            }
        }
    }

    private static Set<Integer> collectRestHIds(final RGroupLogic[] logicArray) {
        // Holds the ids of R-groups whose logic entry sets restH; a repeated id collapses into one
        // set entry.
        Set<Integer> restHIds = new HashSet<Integer>();
        for (RGroupLogic logic : logicArray) {
            if (logic.restH) {
                restHIds.add(logic.rgroupId);
            }
        }
        return restHIds;
    }

    private static void checkDefinedAndUndefinedRGroups(final RgMolecule mol) {
        if (!RgUtil.hasRlogic(mol)) {
            return;
        }

        // Both flags persist across parts, so a defined R-atom in the root and an undefined one
        // inside an R-group definition still count as mixed.
        boolean foundUndefined = false;
        boolean foundDefined = false;

        final RgMolPartIterator iterator = new RgMolPartIterator(mol);
        while (iterator.hasNext()) {
            final MolAtom[] atoms = iterator.next().getMol().getAtomArray();
            for (MolAtom atom : atoms) {
                if (atom.getAtno() == 134) {
                    // A negative index means the R-group id has no definition in this molecule.
                    if (mol.findRgroupIndex(atom.getRgroup()) < 0) {
                        foundUndefined = true;
                    } else {
                        foundDefined = true;
                    }
                    // Fails at the first R-atom that completes the mix, without scanning the rest.
                    if (foundDefined && foundUndefined) {
                        throw new IllegalArgumentException("Undefined R-groups are not supported together with specific R-logic options.");
                    }
                }
            }
        }
    }

    /**
     * Builds a map from R-group id to its required attachment count while checking that the counts
     * agree. Each R-atom contributes its bond count under its own R-group, and each non-root part
     * contributes its number of attachment points under the part's R-group. Example: an R1 atom
     * with two bonds records R1 as 2; a definition of R1 holding one attachment point then gives 1
     * and throws.
     */
    private static Map<Integer, Integer> checkAttachmentCounts(final RgMolecule mol) {
        Map<Integer, Integer> attachmentCounts = new HashMap<Integer, Integer>();
        final RgMolPartIterator iterator = new RgMolPartIterator(mol);
        while (iterator.hasNext()) {
            final RgMolPart part = iterator.next();
            final MolAtom[] atoms = part.getMol().getAtomArray();

            // Counted separately for each part, starting again at zero.
            int attachmentCount = 0;
            for (MolAtom atom : atoms) {
                if (atom.getAtno() == 134) {
                    // Check if the number of attachments of the R-group is consistent with definition and/or occurrences.                
                    checkAttachmentCount(atom.getRgroup(), attachmentCounts, atom.getBondCount());
                }
                if (atom.getAtno() == 138) {
                    attachmentCount++;
                }
            }

            // The root part may hold no attachment points at all.
            if (part.isRoot()) {
                if (attachmentCount > 0) {
                    throw new IllegalArgumentException("Having an attachment point in the root structure is not supported.");
                }
            } else {
                // Check if the number of attachments of the R-group is consistent with definition and/or occurrences.                
                checkAttachmentCount(part.getRgroupId(), attachmentCounts, attachmentCount);
            }
        }
        return attachmentCounts;
    }

    private static void checkAttachmentCount(final int rgroupId, final Map<Integer, Integer> attachmentCounts, int newCount) {
        // The first count seen for an id becomes the reference; a later equal count is ignored,
        // and a different one throws.
        if (attachmentCounts.get(rgroupId) != null) {
            if (attachmentCounts.get(rgroupId) != newCount) {
                throw new IllegalArgumentException("R-group R" + rgroupId + " has inconsistent attachment requirements in definitions and/or R-atoms.");
            }
        } else {
            attachmentCounts.put(rgroupId, newCount);
        }
    }
}
