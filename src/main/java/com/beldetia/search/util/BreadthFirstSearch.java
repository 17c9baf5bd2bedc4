/*
 * Runs a breadth-first search over a connection table in which entry i holds the neighbour indices
 * of atom i. run fills the distance and predecessor arrays from one start atom, and isReached,
 * getDistance and getPath only read them, so those queries reflect the latest run. An atom that
 * was not reached keeps -1 in both arrays.
 */
package com.beldetia.search.util;

import java.util.ArrayDeque;
import java.util.Arrays;

import com.google.common.base.Optional;

/**
 * Breadth-first search from one atom over a connection table.
 */
public final class BreadthFirstSearch {

	private final int[][] ctab;
	private final int[] distances;
	private final int[] predecessors;

	public BreadthFirstSearch(int[][] ctab) {
		this.ctab = ctab;
		this.distances = new int[ctab.length];
		this.predecessors = new int[ctab.length];
	}

	public void run(int startAtomIndex) {
		Arrays.fill(distances, -1);
		Arrays.fill(predecessors, -1);
		ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
		distances[startAtomIndex] = 0;
		queue.add(startAtomIndex);
		while (!queue.isEmpty()) {
			int atom = queue.poll();
			for (int neighbour : ctab[atom]) {
				// A negative distance marks an unvisited atom, so each atom is queued at most once
				// and keeps the first distance found, which is the shortest.
				if (distances[neighbour] < 0) {
					distances[neighbour] = distances[atom] + 1;
					predecessors[neighbour] = atom;
					queue.add(neighbour);
				}
			}
		}
	}

	public boolean isReached(int atomIndex) {
		return distances[atomIndex] >= 0;
	}

	public int getDistance(int atomIndex) {
		return distances[atomIndex];
	}

	public Optional<int[]> getPath(int targetAtomIndex) {
		if (!isReached(targetAtomIndex)) {
			return Optional.absent();
		}
		int[] path = new int[distances[targetAtomIndex] + 1];
		// Walks predecessors back from the target and fills the array from its end, so the start
		// atom lands at index 0. A target at distance 2 gives the path start, middle, target.
		for (int i = path.length - 1, atom = targetAtomIndex; i >= 0; i--, atom = predecessors[atom]) {
			path[i] = atom;
		}
		return Optional.of(path);
	}

}
