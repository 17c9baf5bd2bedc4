/*
 * Floods a molecule breadth-first from one atom along its bonds. It skips atoms registered through
 * exclude and ligands the molecule does not contain, and isReached then tells whether an atom is
 * connected to the start. Exclusions persist across runs, while each run clears the reached set.
 */
package com.beldetia.search.util;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Breadth-first search over the atoms of a molecule, which does not pass the
 * excluded atoms.
 */
public final class MolBreadthFirstSearch {

	private final Molecule molecule;
	private final Set<MolAtom> excluded = new HashSet<MolAtom>();
	private final Set<MolAtom> reached = new HashSet<MolAtom>();

	public MolBreadthFirstSearch(Molecule molecule) {
		this.molecule = molecule;
	}

	public void exclude(MolAtom atom) {
		excluded.add(atom);
	}

	public void run(MolAtom start) {
		reached.clear();
		ArrayDeque<MolAtom> queue = new ArrayDeque<MolAtom>();
		reached.add(start);
		queue.add(start);
		while (!queue.isEmpty()) {
			MolAtom atom = queue.poll();
			for (int i = 0; i < atom.getBondCount(); i++) {
				MolAtom ligand = atom.getLigand(i);
				// reached.add is also the visited test: it returns false for an atom already seen,
				// so no atom is queued twice. The start itself is marked even if it is excluded.
				if (!excluded.contains(ligand) && molecule.indexOf(ligand) >= 0 && reached.add(ligand)) {
					queue.add(ligand);
				}
			}
		}
	}

	public boolean isReached(MolAtom atom) {
		return reached.contains(atom);
	}
}
