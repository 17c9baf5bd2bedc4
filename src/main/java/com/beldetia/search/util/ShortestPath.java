/*
 * Precomputes one breadth-first search from every atom of a connection table, so each
 * connectivity, distance or path query becomes a lookup in the search started at the first atom.
 * Each query indexes the searches array by that atom's index.
 */
package com.beldetia.search.util;

import beldetia.struc.MoleculeGraph;

import com.google.common.base.Optional;

public final class ShortestPath {
	
	private final BreadthFirstSearch[] searches;

	public ShortestPath(MoleculeGraph moleculeGraph) {
		this(moleculeGraph.getCtab());
	}
	
	public ShortestPath(int[][] ctab) {
		int atomCount = ctab.length;
		searches = new BreadthFirstSearch[atomCount];
		for (int i = 0; i < atomCount; i++) {
			searches[i] = new BreadthFirstSearch(ctab);
			searches[i].run(i);
		}
	}

	public boolean areConnected(int atomIndex1, int atomIndex2) {
		return searches[atomIndex1].isReached(atomIndex2);
	}
	
	public Optional<Integer> getDistance(int atomIndex1, int atomIndex2) {
		int distance = searches[atomIndex1].getDistance(atomIndex2);
		// A negative distance marks an atom the search never reached, so it becomes an absent
		// value.
		if (distance >= 0) {
			return Optional.of(distance);
		} else {
			return Optional.absent();
		}
	}

	public Optional<int[]> getPath(int startAtomIndex, int targetAtomIndex) {
		return searches[startAtomIndex].getPath(targetAtomIndex);
	}

}
