package beldetia.util;

import beldetia.core.util.BondTable;
import beldetia.struc.MoleculeGraph;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Calculates the shortest path between two atoms in a molecular graph with a breadth-first search
 * from every atom. Methods to get the distance along with the path from one atom to another
 * through an integer array containing the atom indexes (also from the start/end atoms) in the shortest path.
 */
public class ShortestPath {
    /**
     * Before calculate runs, the arrays are null and atomCount is 0.
     */
    private int atomCount = 0;
    private int[][] predecessors = null;
    private int[][] distances = null;

    public ShortestPath() {
    }

    /** Creates a new ShortestPath instance from specified MolGraph, calculates shortest path distance
     * matrix and stores it in this ShortestPath instance.
     *  */
    public ShortestPath(MoleculeGraph mol) {
        calculate(mol.getBondTable());
    }

    /** Creates a new ShortestPath instance from specified BondTable, calculates shortest path distance
     * matrix and stores it in this ShortestPath instance.
     */
    public ShortestPath(BondTable bondTable) {
        calculate(bondTable);
    }

    /**
     * calculates the shortest path distances in the specified molecule
     * @param mol the molecule, in which the shortest path distances
     * should be calculated
     */
    public void calculate(MoleculeGraph mol) {
        calculate(mol.getBondTable());
    }

    /**
     * returns the shortest distance between two atoms
     * @param fromAtom index of origin atom
     * @param toAtom index of destination atom
     * @return the number of bonds between two atoms.
     */
    public int minDist(int fromAtom, int toAtom) {
        // Unreachable pairs return atomCount, which no real path can reach, since the longest has
        // atomCount - 1 bonds.
        return distances[fromAtom][toAtom];
    }

    /**
     * calculates the distance matrix of all node pairs.
     * <p>
     *            Note: if there is no path between the points the distance is set to the atom count.
     *
     * @return Distance matrix, d[ i ][ j ] is the distance between nodes i and j
     */
    public int[][] getDistanceMatrix() {
        // Returns a copy, so callers cannot change the stored distances.
        int[][] mat = new int[atomCount][atomCount];
        for (int i = 0; i != atomCount; ++i) {
            for (int j = 0; j != atomCount; ++j) {
                mat[i][j] = distances[i][j];
            }
        }
        return mat;
    }

    /**
     * returns the shortest path between two nodes in the graph.
     * @param fromAtom start point, where to calculate the minimum path
     * @param toAtom end point of path
     * @return an array of atom indices which take part in
     *         minimum distance path. The array starts from the start point of the path and ends at the end point.
     */
    public int[] getPath(int fromAtom, int toAtom) {
        // -1 marks an unreachable target, which gives an empty array.
        if (predecessors[fromAtom][toAtom] == -1) {
            return new int[]{};
        }
        int[] path = new int[distances[fromAtom][toAtom] + 1];
        int i = distances[fromAtom][toAtom];

        // The walk stops at fromAtom, whose predecessor is itself. For the chain 0-1-2, the
        // distance is 2 and the array of 3 is filled as 2, 1, then 0.
        while (predecessors[fromAtom][toAtom] != -1 && fromAtom != toAtom) {
            path[i--] = toAtom;
            toAtom = predecessors[fromAtom][toAtom];
        }
        path[i] = fromAtom;

        return path;
    }

    /** Gets minimum distance path into the specified array (must be long enough)
     * @return path length
     */
    public int getPath(int fromAtom, int toAtom, int[] path) {
        if (predecessors[fromAtom][toAtom] == -1) {
            return 0;
        }
        if (path.length < distances[fromAtom][toAtom] + 1) {
            throw new IllegalArgumentException("Array too small");
        }
        // Returns the atom count of the path, one more than its bond count.
        int i = distances[fromAtom][toAtom] + 1;

        for (int j = i - 1; j >= 0; j--) {
            path[j] = toAtom;
            toAtom = predecessors[fromAtom][toAtom];
        }
        path[0] = fromAtom;

        return i;
    }

    /**
     * Not used.
     * @param nodeCount
     */
    public void setNNodes(int nodeCount) {

    }


    /**
     * calculates shortest path among the points of the molecular graph
     * to build the distance matrix, with a breadth-first search from every atom.
     * @param bondTable
     */
    public void calculate(BondTable bondTable) {
        int i;
        int j;
        int k;

        this.atomCount = bondTable.getAtomCount();
        distances = new int[atomCount][atomCount];
        predecessors = new int[atomCount][atomCount];

        // atomCount serves as "unreachable" and -1 as "not yet visited".
        for (i = 0; i != atomCount; ++i) {
            for (j = 0; j < atomCount; j++) {
                predecessors[i][j] = -1;
                distances[i][j] = atomCount;
            }
        }

        // Neighbor lists are built once from the bond table so each search avoids an
        // atomCount-wide scan per atom.
        int[][] neighbors = new int[atomCount][];
        for (i = 0; i != atomCount; ++i) {
            int neighborCount = 0;
            for (j = 0; j < atomCount; ++j) {
                if (bondTable.getBondIndex(i, j) != -1) {
                    neighborCount++;
                }
            }
            neighbors[i] = new int[neighborCount];
            k = 0;
            for (j = 0; j < atomCount; ++j) {
                if (bondTable.getBondIndex(i, j) != -1) {
                    neighbors[i][k++] = j;
                }
            }
        }

        Queue queue = new LinkedList();
        for (i = 0; i < atomCount; i++) {
            distances[i][i] = 0;
            // The start marks itself as visited, so no neighbor search sets its entry again.
            predecessors[i][i] = i;
            queue.add(i);

            // With unit bond lengths, the first visit in breadth-first order already gives the
            // shortest distance. The queue is empty again after each start atom.
            while (!queue.isEmpty()) {
                int act = (Integer)queue.remove();
                for (j = 0; j != neighbors[act].length; ++j) {
                    int neighbor = neighbors[act][j];
                    // not yet visited
                    if (predecessors[i][neighbor] == -1) {
                        distances[i][neighbor] = distances[i][act] + 1;
                        predecessors[i][neighbor] = act;
                        queue.add(neighbor);
                    }
                }
            }
        }
    }
}
