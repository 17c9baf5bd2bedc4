/*
 * Decides whether atoms and bonds of an R-group molecule lie on rings, answering TRUE, FALSE or
 * UNKNOWN, including rings that close only through parent R-atoms. classify must run first: it
 * builds the graph union, one RingMembershipRecord per union atom, and a classifier over the whole
 * union. Every query goes through classifyAtomRing, which tries the cache, a bond-count rule and
 * the union's own rings. Otherwise it walks from the atom's fragment to its parent R-atoms, tests
 * ring closure through pairs of attachment points, and merges the parents' true and false paths
 * into the atom's record. Queries that carry ancestors fall back to the records' path
 * classification when the plain answer is UNKNOWN.
 */
package beldetia.util;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.common.util.TernaryBoolean;
import beldetia.core.calculations.BondClassifier;
import beldetia.core.calculations.RingClassifier;
import beldetia.enumeration.homology.StaticRgMoleculeUtil;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Classifies the bonds of RgMolecules.
 *
 */
public class RgMoleculeBondClassifier
        implements RingClassifier, RgMoleculeRingClassifier {

    /**
     * Holds the classified molecule, or a fresh wrapper whose root is the plain Molecule;
     * graphUnion is its union graph, and the membership records and classifiers index atoms in it.
     */
    private RgMolecule rgMolecule;
    private MoleculeGraph graphUnion;

    /**
     * graphClassifier covers the whole union and is set once per classify; fragmentClassifier is
     * reclassified on every fragment probe, so its answers hold only for the last fragment passed
     * to isRingPathInFragment.
     */
    private BondClassifier graphClassifier;
    private BondClassifier fragmentClassifier;
    private StaticRgMoleculeUtil rgUtil;
    /**
     * connectionTable is filled lazily by findNeighborAtom and cleared by classify; memberships is
     * indexed by union atom and caches each answer under its (x, atom, y) triple.
     */
    private int[][] connectionTable;
    private RingMembershipRecord[] memberships;

    public void classify(MoleculeGraph graph) {
        if (!(graph instanceof Molecule)) {
            throw new IllegalArgumentException(
                "RgMoleculeBondClassifier accepts only Molecule objects.");
        }
        // the cached connection table belongs to the previous graph
        connectionTable = null;

        // Wrapping a plain Molecule as the root of a new RgMolecule lets both kinds of input take
        // the same union-based path.
        if (graph instanceof RgMolecule) {
            rgMolecule = (RgMolecule)graph;
        } else {
            rgMolecule = new RgMolecule();
            rgMolecule.setRoot((Molecule)graph);
        }

        graphUnion = rgMolecule.getGraphUnion();
        memberships = new RingMembershipRecord[graphUnion.getAtomCount()];
        for (int i = 0; i < memberships.length; i++) {
            memberships[i] = new RingMembershipRecord();
        }

        fragmentClassifier = new BondClassifier();
        graphClassifier = new BondClassifier();
        // The union is classified once here; isInSameRing reads this result for every later query.
        graphClassifier.classify(graphUnion);

        rgUtil = new StaticRgMoleculeUtil(rgMolecule);
    }

    public boolean isRingAtom(int i) {
        return getRingmembershipOfAtom(i) == TernaryBoolean.TRUE;
    }

    public boolean isRingBond(int i, int j) {
        return getRingmembershipOfBond(i, j) == TernaryBoolean.TRUE;
    }

    /**
     * Classifies atom along the triple (x, atom, y), where x and y are neighbor indexes or -1 for
     * none, so (-1, i, -1) asks about the atom and (j, i, -1) about bond i-j. The checks run in
     * order: negative atom, cache, non-Molecule parent, bond count, union rings, then the fragment
     * walk. The non-Molecule-parent FALSE is not cached.
     */
    private TernaryBoolean classifyAtomRing(int x, int atom, int y) {
        if (atom < 0) {
            //dummy parent
            return TernaryBoolean.FALSE;
        }
        TernaryBoolean result =
            memberships[atom].getMembership(x, atom, y);
        if (result != null) {
            //used cached value
            return result;
        }

        MolAtom atomObj = graphUnion.getAtom(atom);
        MoleculeGraph parent = atomObj.getParent();
        if (!(parent instanceof Molecule)) {
            //dummy parent
            return TernaryBoolean.FALSE;
        }

        Molecule frag = (Molecule)parent;
        int bondCount = MolImportUtil.countBondsAndAttachments(atomObj);

        // An atom with fewer than two bonds and attachments cannot lie on a ring, unless it has
        // exactly one and atomic number 138, in which case it goes on to the ring tests. A carbon
        // with a count of 1 caches FALSE, and a count of 0 caches FALSE whatever the atomic
        // number.
        if (bondCount < 2 && //C6H5- 
            !(bondCount == 1 && atomObj.getAtno() == 138)) { //*-C6H5,C1-*
            memberships[atom].setMembership(
                x, atom, y, TernaryBoolean.FALSE);
            return TernaryBoolean.FALSE;
        }

        // A ring already present in the union graph settles TRUE without walking any R-atom
        // parents.
        if (isInSameRing(x, atom, y)) {
            memberships[atom].setMembership(
                    x, atom, y, TernaryBoolean.TRUE);
            return TernaryBoolean.TRUE;
        }

        return classifyAtomInFragment(x, atom, y, frag);
    }

    /**
     * Runs only when the union shows no ring for the triple; results are merged into
     * memberships[atom] and resolved there.
     */
    private TernaryBoolean classifyAtomInFragment(
                int x, int atom, int y, Molecule frag) {
        MolAtom[] ats = MolImportUtil.getAttachments(frag);

        // A lone atom without attachment points has no ring of its own. With no parent R-atom it
        // is FALSE; otherwise each parent's paths, taken with no neighbors, are copied in before
        // the record is resolved.
        if (frag.getAtomCount() == 1 && ats.length == 0) {
            //But not R1-C6H5!
            int[] parentRAtoms = getParentRAtoms(atom);
            if ( parentRAtoms.length == 0) {
                //No r-atom parent: not a ring
                memberships[atom].setMembership(
                        x, atom, y, TernaryBoolean.FALSE);
                return TernaryBoolean.FALSE;
            }
            for (int parentRAtom : parentRAtoms) {
                int[] frst = new int[] { -1, atom,  -1 };
                int[] scnd = new int[] { -1, parentRAtom, -1 };
                propagateRingPath(frst, scnd, new IntVector());
            }
            memberships[atom].resolve(x, atom, y);
            return memberships[atom].getMembership(x, atom, y);
        }

        // pathEnds and intermediates are parallel lists: entry i holds a parent R-atom and the
        // atoms passed on the way to it. extendPath appends to both, so the loop bound grows as
        // single-atom ends are passed through.
        IntVector pathEnds = new IntVector(getParentRAtoms(atom));
        //List of intermediate atoms in each current path
        ArrayList intermediates = createPathLists(pathEnds);

        for (int i = 0; i < pathEnds.size(); i++) {
            int end = pathEnds.get(i);
            IntVector intermediate = (IntVector)intermediates.get(i);
            MolAtom endObj = graphUnion.getAtom(end);
            MoleculeGraph parent = endObj.getParent();
            if (!(parent instanceof Molecule)) {
                continue;
            }
            Molecule endFrag = (Molecule) parent;
            // A single-atom end fragment cannot close a ring by itself, so the walk continues to
            // that end's own parents with the end recorded as an intermediate.
            if (endFrag.getAtomCount() == 1) {
                //Linear repUnit
                extendPath(pathEnds, intermediates, i);
            } else {
                // Each unordered pair of attachment points (k < j) is tested by joining the two
                // with a temporary bond. When that closes a ring through atom, the parent end's
                // neighbors at ligand orders j+1 and k+1 form the extender triple; attachments 0
                // and 1, for example, map to ligand orders 1 and 2.
                for (int j = 0; j < ats.length; j++) {
                    for (int k = 0; k < j; k++) {
                       if (isRingPathViaBond(
                               ats[j], ats[k], x, atom, y, frag)) {

                            int frstEnd = findNeighborAtom(end, j + 1);
                            int sndEnd = findNeighborAtom(end, k + 1);
                            // When the parent has no neighbor at either ligand order, nothing is
                            // propagated for that pair.
                            if (frstEnd != -1 && sndEnd != -1) {
                                //ring containing atom found
                                propagateRingPath(
                                    new int[] { x, atom, y },
                                    new int[] { frstEnd, end, sndEnd},
                                    intermediate);
                            }
                         }
                    }
                }
            }
        }

        // No true path means that no ring crosses this triple in the fragment, so FALSE is stored
        // before the record resolves the triple.
        List truePaths = memberships[atom].getTruePaths(x, atom, y);
        if (truePaths.size() == 0) {
            //No rings crossing this bond in the fragment
            memberships[atom].setMembership(
                    x, atom, y, TernaryBoolean.FALSE);
        }
        memberships[atom].resolve(x, atom, y);
        return memberships[atom].getMembership(x, atom, y);
    }

    /**
     * Classifies the extender triple first, which may recurse further up the parent chain. Its
     * true and false paths are then copied into atom's record under the toExtend triple, tagged
     * with the intermediate atoms.
     */
    private void propagateRingPath(int[] toExtend, int[] extender,
                         IntVector intermediateAtoms) {
        int x = toExtend[0];
        int y = toExtend[2];
        int atom = toExtend[1];

        int extenderX = extender[0];
        int extenderY = extender[2];
        int extenderAtom = extender[1];

        classifyAtomRing(extenderX, extenderAtom, extenderY);
        List truePaths = memberships[extenderAtom].getTruePaths(extenderX, extenderAtom, extenderY);
        List falsePaths = memberships[extenderAtom].getFalsePaths(extenderX, extenderAtom, extenderY);

        memberships[atom].addPaths(
            x, atom, y, truePaths, intermediateAtoms, true);
        memberships[atom].addPaths(
            x, atom, y, falsePaths, intermediateAtoms, false);
    }

    /**
     * Returns the neighbor of r whose ligand order, as seen from r, equals ligandOrder, or -1 when
     * none does.
     */
    private int findNeighborAtom(int r, int ligandOrder) {
        if (connectionTable == null) {
            connectionTable = graphUnion.getCtab();
        }
        int[] neighbors = connectionTable[r];
        MolAtom rObj = graphUnion.getAtom(r);
        for (int neighbor : neighbors) {
            if (rObj.getLigandOrder(graphUnion.getAtom(neighbor)) == ligandOrder) {
                //Attachment points can be in random order
                return neighbor;
            }
        }
        return -1;
    }

    /**
     * Adds the parent R-atoms of pathEnds[i] as new ends, each paired with the intermediates of
     * entry i plus that end; the same IntVector instance is added once per new end.
     */
    private void extendPath(IntVector pathEnds, ArrayList intermediates, int i) {
        int end = pathEnds.get(i);
        int[] newEnds = getParentRAtoms(end);
        pathEnds.addAll(new IntVector(newEnds));

        IntVector path = new IntVector();
        path.addAll((IntVector)intermediates.get(i));
        path.add(end);
        for (int newEnd : newEnds) {
            intermediates.add(path);
        }
    }

    /**
     * One empty intermediate path is created per initial end, so the indexes match pathEnds.
     */
    private ArrayList createPathLists(IntVector array) {
        ArrayList a = new ArrayList();
        for (int i = 0; i < array.size(); i++) {
            a.add(new IntVector());
        }
        return a;
    }

    /**
     * Negative indexes are the -1 placeholders for missing neighbors, so they get no parents.
     */
    public int[] getParentRAtoms(int atom) {
        if (atom < 0) {
            return new int[0];
        }
        return rgUtil.getParentIndexes(atom).toArray();
    }

    /**
     * Returns true at once when atom is itself one of the two attachment points. For two distinct,
     * unbound attachments, a bond is added to frag for the test and removed afterwards, so frag is
     * changed while the call runs. The same atom, or an already bound pair, gives false.
     */
    private boolean isRingPathViaBond(
            MolAtom o1, MolAtom o2, int x, int atom, int y, Molecule frag) {
        MolAtom atomObj = graphUnion.getAtom(atom);
        if (atomObj == o1 || atomObj == o2) {
            return true;
        }
        boolean ok = false;
        if (!(o1 == o2 || o1.isBoundTo(o2))) {

            MolBond b = new MolBond(o1, o2);
            frag.add(b);
            ok = isRingPathInFragment(frag, x, atom, y);
            frag.removeBond(b);
        }
        return ok;
    }

    /**
     * Requires atom to be a ring atom in the freshly classified fragment, and each present
     * neighbor x or y to share a ring bond with it; -1 neighbors are skipped.
     */
    private boolean isRingPathInFragment(Molecule fragment, int x, int atom, int y) {
        MolAtom atomObj = graphUnion.getAtom(atom);
        fragmentClassifier.classify(fragment);
        int i = fragment.indexOf(atomObj);
        if (fragmentClassifier.isRingAtom(i)) {
            for (int k = 0; k < 2; k++) {
                int r = (k == 0) ? x : y;
                if (r < 0) {
                    continue;
                }
                int j = fragment.indexOf(graphUnion.getAtom(r));
                if (!fragmentClassifier.isRingBond(i, j)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * y is the center and x, z its neighbors or -1, all as union indexes. With one or both
     * neighbors missing, the atom or bond ring test decides. Below four bonds, two ring bonds
     * count as one shared ring. At four or more bonds, all three atoms must appear together in one
     * SSSR ring of y's parent.
     */
    private boolean isInSameRing(int x, int y, int z) {
        if (x == -1 && z == -1) {
            return graphClassifier.isRingAtom(y);
        }
        if (x == -1) {
            return graphClassifier.isRingBond(y, z);
        }
        if (z == -1) {
            return graphClassifier.isRingBond(y, x);
        }
        if (graphUnion.getAtom(y).getBondCount() < 4) {
            return graphClassifier.isRingBond(y, z) &&
                   graphClassifier.isRingBond(y, x);
        }
        if (graphClassifier.isRingBond(y, z) &&
                graphClassifier.isRingBond(y, x)) {
            MolAtom atomObj = graphUnion.getAtom(y);
            MoleculeGraph parent = atomObj.getParent();
            if (parent == null) {
                return false;
            }
            int j = parent.indexOf(atomObj);
            int k = parent.indexOf(graphUnion.getAtom(x));
            int l = parent.indexOf(graphUnion.getAtom(z));

            int[][] rings = parent.getSSSR();
            for (int i = 0; i < rings.length; i++) {
                int[] ring = rings[i];
                if (ArrayTools.contains(ring, k) &&
                    ArrayTools.contains(ring, j) &&
                    ArrayTools.contains(ring, l)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns if the atom is in a ring of the considered fragment of the
     * RgMolecule
     *
     * @param i index of the atom.
     * @return TernaryBoolean.TRUE in case of ring atoms, TernaryBoolean.FALSE in
     *         case of atoms that are not in any ring, TernaryBoolean.UNKNOWN
     *         when insufficient information is available.
     */
    public TernaryBoolean getRingmembershipOfAtom(int i) {
        return classifyAtomRing(-1, i, -1);
    }

    /**
     * Falls back to path classification only when the atom alone is UNKNOWN, and collapses
     * repeated ancestors first.
     */
    public TernaryBoolean getRingmembershipOfAtom(int i, int[] ancestors) {
        TernaryBoolean ownRingClassification = getRingmembershipOfAtom(i);
        if (ownRingClassification != TernaryBoolean.UNKNOWN)
            return ownRingClassification;
        ancestors = removeConsecutiveDuplicates(ancestors);
        return memberships[i].classifyPath(-1, i, -1, ancestors);
    }

    /**
     * Returns if the two atoms are in a bond of the considered fragment of the
     * RgMolecule and the bond is in a ring or not.
     *
     * @param i1 one atom of the bond.
     * @param i2 other atom of the bond.
     * @return <code>null</code> if the atoms are not bonded,
     *         TernaryBoolean.TRUE if the bond is in a ring of which atoms are
     *         all ring atoms, TernaryBoolean.FALSE if
     *         the bond is not in the ring of the safely classified ring
     *         atoms, TernaryBoolean.UNKNOWN when insufficient information is
     *         available.
     */
    public TernaryBoolean getRingmembershipOfBond(int i1, int i2) {
        // Bond existence is checked on rgMolecule, and a pair that is not bonded gives null
        // instead of a TernaryBoolean.
        if (rgMolecule.getAtom(i1).getBondTo(rgMolecule.getAtom(i2)) == null) {
            return null;
        }
        // The lower index becomes the center and the higher one the x neighbor, so (5, 2) and (2,
        // 5) both become the triple (5, 2, -1) and share one cache entry.
        int min = (i1 < i2) ? i1 : i2;
        int max = (i1 < i2) ? i2 : i1;
        return classifyAtomRing(max, min, -1);
    }

    public TernaryBoolean getRingmembershipOfBond(int i1, int i2, int[] ancestors) {
        TernaryBoolean ownRingClassification = getRingmembershipOfBond(i1, i2);
        if (ownRingClassification != TernaryBoolean.UNKNOWN)
            return ownRingClassification;
        int min = (i1 < i2) ? i1 : i2;
        int max = (i1 < i2) ? i2 : i1;
        ancestors = removeConsecutiveDuplicates(ancestors);
        // For bond (2, 5) with ancestors [1, 4, 5], the last entry becomes 2, giving [1, 4, 2].
        if (ancestors.length > 0 && ancestors[ancestors.length - 1] == max) {
            //Invariant: endAtom is min
            ancestors[ancestors.length - 1] = min;
        }
        return memberships[min].classifyPath(max, min, -1, ancestors);
    }

    /**
     * Collapses runs of equal entries, scanning from the end so that removals do not shift entries
     * still to be visited; [3, 3, 5, 5, 5, 2] becomes [3, 5, 2]. Arrays shorter than two are
     * returned unchanged.
     */
    private int[] removeConsecutiveDuplicates(int[] ancestors) {
        if (ancestors.length < 2) {
            return ancestors;
        }
        IntVector v = new IntVector(ancestors);
        for (int i = v.size() - 1; i >= 1; i--) {
            if (v.get(i) == v.get(i - 1)) {
                v.remove(i);
            }
        }
        return v.toArray();
    }
}
