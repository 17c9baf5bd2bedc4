package com.beldetia.search.util.rgmol;

import beldetia.enumeration.ExpansionCounter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import com.beldetia.search.util.MolBreadthFirstSearch;

import java.util.HashSet;
import java.util.Set;

public class RgMolChecker {

	private RgMolChecker() {
	}

	/**
	 * Returns false for a plain molecule or for an enumerable query within
	 * MAX_COMBINATIONS_FOR_SIMPLE_CASE expansions. Returns true when the query needs complex
	 * search. Throws IllegalArgumentException when complex search cannot handle it either.
	 */
	public static boolean isComplexQuery(Molecule rgMol) {
		if (!(rgMol instanceof RgMolecule)) {
			return false;
		} else {
			RgMolecule rgm = (RgMolecule) rgMol;
			boolean enumerable = isEnumerable(rgm);
			boolean rgSearchable = isRgSearchComplexSupported(rgm);
			if (enumerable) {
				ExpansionCounter expCounter = new ExpansionCounter();
				expCounter.setEnumerateHomology(false);
				expCounter.setMolecule(rgMol);
				long expCount;
				try {
					expCount = expCounter.countExpansions();
				} catch (Exception e) {
					// Any failure while counting is rethrown as IllegalArgumentException wrapping
					// the cause.
					throw new IllegalArgumentException(e);
				}
				// The limit is inclusive: 140 expansions still count as simple, while 141 go to
				// complex search.
				if (expCount > MAX_COMBINATIONS_FOR_SIMPLE_CASE) {
					if (rgSearchable) {
						return true;
					} else {
						throw new IllegalArgumentException("R-groups with more than two attachments are not supported "
								+ "if the enumeration count exceeds " + MAX_COMBINATIONS_FOR_SIMPLE_CASE + ".");
					}
				} else {
					return false;
				}
			} else {
				if (rgSearchable) {
					return true;
				} else {
					throw new IllegalArgumentException("Complex R-group logic and R-groups with more than two " + "attachments are not supported together.");
				}
			}
		}
	}

	public static final int MAX_COMBINATIONS_FOR_SIMPLE_CASE = 140;

	/**
	 * Returns false if restH or dependency rlogic specifiers are present,
	 * or if the occurrences do not allow simple enumeration.
	 *
	 * @param target molecule to be checked for simple R-group logic.
	 * @return true if the R-group logic of target is simple, otherwise false
	 */
	public static boolean isEnumerable(Molecule target) {
		// A molecule without R-groups always counts as enumerable.
		if (!(target instanceof RgMolecule)) {
			return true;
		} else {
			RgMolecule rgMol = (RgMolecule) target;
			RGroupLogic[] rlogics = getRGroupLogicArray(rgMol);
			// if restH or dependency specified -> not simple
			if (!checkRestHAndDependency(rgMol, rlogics)) {
				return false;
			}
			// if the R-groups are in repeating brackets -> not simple
			return checkOccurrences(rgMol, rlogics);
		}
	}

	private static boolean checkRestHAndDependency(RgMolecule rgm, RGroupLogic[] rlogics) {
		for (RGroupLogic rdesc : rlogics) {
			if (rdesc.restH) {
				return false;
			}
			if (rdesc.dependency > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a RGroupLogic array corresponding to rgroupArray of rgm.
	 *
	 * @param rgm structure to be described
	 * @return descriptor of rgm's R-groups
	 */
	static RGroupLogic[] getRGroupLogicArray(RgMolecule rgm) {
		// Entry i describes the R-group at index i, not the one with id i.
		RGroupLogic[] ret = new RGroupLogic[rgm.getRgroupCount()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new RGroupLogic(rgm, i);
		}
		return ret;
	}

	private static boolean checkOccurrences(RgMolecule rgMol, RGroupLogic[] rlogics) {
		Set<Integer> wrappedRGroups = collectRepeatableRGroups(rgMol);
		// Every part, the root and each member, must pass the occurrence rule for every R-group.
		RgMolPartIterator it = new RgMolPartIterator(rgMol);
		while (it.hasNext()) {
			RgMolPart next = it.next();
			// Counts are indexed by R-group index, matching rlogics.
			int[] atomCounts = getRAtomOccurrences(rgMol, next.getMol());
			for (int i = 0; i < rlogics.length; i++) {
				if (!areAllOccurrencesRequired(rlogics[i], atomCounts[i], wrappedRGroups)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns rgroup IDs of R-groups that
	 * are in repeating brackets in rgMol.
	 *
	 * @param rgMol structure to be scanned
	 * @return R-group IDs in repeating brackets
	 */
	static Set<Integer> collectRepeatableRGroups(RgMolecule rgMol) {
		Set<Integer> repeatable = new HashSet<>();
		RgMolPartIterator it = new RgMolPartIterator(rgMol);
		while (it.hasNext()) {
			RgMolPart mp = it.next();
			collectRGroupsInLinkNode(mp.getMol(), repeatable);
			collectRGroupsInRepUnit(mp.getMol(), repeatable);
		}
		return repeatable;
	}

	private static void collectRGroupsInRepUnit(Molecule mol, Set<Integer> repeatable) {
		Sgroup[] sgroups = mol.getSgroupArray();
		for (Sgroup sg : sgroups) {
			if (sg instanceof RepeatingUnitSgroup) {
				MolAtom[] atoms = sg.getAtomArray();
				for (MolAtom a : atoms) {
					// Atoms of atomic number 134 inside any repeating unit add their R-group id.
					if (a.getAtno() == 134) {
						repeatable.add(a.getRgroup());
					}
				}
			}
		}
	}

	private static void collectRGroupsInLinkNode(Molecule mol, Set<Integer> repeatable) {
		MolAtom[] atomArr = mol.getAtomArray();
		boolean hasLinknode = false;

		for (MolAtom a : atomArr) {
			if (a.isLinkNode()) {
				hasLinknode = true;
				// The two outer neighbours of the link node are excluded, so the search reaches
				// only atoms connected to the node without passing through them.
				MolBreadthFirstSearch bfs = new MolBreadthFirstSearch(mol);
				bfs.exclude(a.getLigand(a.getLinkNodeOuterAtom(0)));
				bfs.exclude(a.getLigand(a.getLinkNodeOuterAtom(1)));
				bfs.run(a);
				for (MolAtom b : atomArr) {
					if (bfs.isReached(b) && b.getAtno() == 134) {
						repeatable.add(b.getRgroup());
					}
				}
			}
		}
		// When a link node and an atom of atomic number 137 occur together, every atom of atomic
		// number 134 in the part is counted.
		if (hasLinknode && hasMulticenterAtom(atomArr)) {
			for (MolAtom b : atomArr) {
				if (b.getAtno() == 134) {
					repeatable.add(b.getRgroup());
				}
			}
		}
	}

	private static boolean hasMulticenterAtom(MolAtom[] atomArr) {
		for (MolAtom a : atomArr) {
			if (a.getAtno() == 137) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans root and returns its R-atom occurrences.
	 *
	 * @param origin RgMolecule to be scanned.
	 * @param root   root part of origin.
	 * @return occurrence of each R-group of origin in root.
	 */
	static int[] getRAtomOccurrences(RgMolecule origin, Molecule root) {
		int[] ret = new int[origin.getRgroupCount()];
		for (MolAtom a : root.getAtomArray()) {
			if (a.getAtno() == 134) {
				int idx = origin.findRgroupIndex(a.getRgroup());
				// Atoms whose R-group id is not defined in origin are ignored.
				if (idx != -1) {
					ret[idx]++;
				}
			}
		}
		return ret;
	}

	/**
	 * Returns true if the occurrence of a given R-group (with descriptor rdesc) is at least as strict as the
	 * occurrence count of its R-atoms. If the R-group is present in a repeating unit (wrappedRGroups) and has an
	 * occurrence specifier, false is returned.
	 *
	 * @param rdesc          descriptor of a single R-group
	 * @param count          number of occurrences of rdesc in a given <b>atom set</b>.
	 * @param wrappedRGroups set of R-groups present in repeating brackets.
	 * @return true if there are no more R-groups present than permitted by rdesc
	 */
	static boolean areAllOccurrencesRequired(RGroupLogic rdesc, int count, Set<Integer> wrappedRGroups) {

		if (count == 0) {
			return true; // no atom in set
		}

		// An empty occurrence means no restriction. Otherwise any smaller accepted count means not
		// every R-atom is required. For example, "1-3" with count 2 gives false because 1 matches,
		// while ">1" with count 2 gives true.
		if (!"".equals(rdesc.occurrence)) {
			if (wrappedRGroups.contains(rdesc.rgroupId)) {
				return false; // the only exception
			} else {
				OccurrenceParser oParser = new OccurrenceParser(rdesc.occurrence);
				for (int i = 0; i < count; i++) {
					if (oParser.test(i)) {
						return false;
					}
				}
				// The count itself must match, e.g. "5" with count 3 throws.
				if (!oParser.test(count)) {
					throw new IllegalArgumentException("R-group occurrence count cannot be satisfied for R" + rdesc.rgroupId + ".");
				}
			}
		}
		return true;
	}

	private static boolean isRgSearchComplexSupported(RgMolecule rgMol) {
		// The root and every member are checked. Any atom of atomic number 134 with more than two
		// bonds makes complex search unsupported.
		if (hasMultiAttachRgroup(rgMol.getRoot())) {
			return false;
		}
		for (int i = 0; i < rgMol.getRgroupCount(); i++) {
			int memberCount = rgMol.getRgroupMemberCount(i);
			for (int j = 0; j < memberCount; j++) {
				if (hasMultiAttachRgroup(rgMol.getRgroupMember(i, j))) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean hasMultiAttachRgroup(Molecule mol) {
		for (MolAtom atom : mol.getAtomArray()) {
			if (atom.getAtno() == 134 && atom.getBondCount() > 2) {
				return true;
			}
		}
		return false;
	}

}
