/*
 * Decides whether atoms and bonds of an R-group molecule lie in a ring, giving a three-valued
 * answer that may stay UNKNOWN. classify must run first: it builds the graph union of root and
 * members, ring-classifies that union once, and creates one memo record per union atom. Each query
 * goes to computeMembership. It reuses a cached result, rejects atoms with too few connections,
 * and accepts atoms or bonds the union classifier already places in a ring. Otherwise it climbs to
 * the R-atoms that hold the atom's part, tests pairs of attachment points for ring closure, and
 * recurses into the parents to collect ring and non-ring walks. The overloads that take a walk
 * resolve an UNKNOWN answer against those stored walks.
 */
package com.beldetia.search.util.rgmol;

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

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.List;

public class RgMolBondClassifier implements RingClassifier, RgMolRingClassifier {

    /**
     * The molecule from the last classify call; a plain Molecule is wrapped as the root of a new
     * RgMolecule.
     */
    private RgMolecule rgMolecule = null;
    private MoleculeGraph graphUnion = null;
    private BondClassifier unionClassifier = null;
    /**
     * Reclassified on every isRingPathThrough call, because the part it sees carries a temporary
     * bond.
     */
    private BondClassifier partClassifier = null;
    private StaticRgMoleculeUtil rgUtil = null;
    /**
     * Filled lazily by getLigandAtomIndex and cleared by classify, so a table from an earlier
     * molecule is never reused.
     */
    private int[][] ctabCache = null;

    /**
     * Indexed by graph-union atom index; each record caches membership and parent walks keyed by a
     * (b, a, c) triple, where -1 means no atom.
     */
    private RingMembershipRecord[] membershipRecords = null;

    public RgMolBondClassifier() {

    }

    @Override
    public void classify(MoleculeGraph mol) {
        if (!(mol instanceof Molecule)) {
            throw new IllegalArgumentException("RgMoleculeBondClassifier accepts only Molecule objects.");
        }
        if (mol instanceof RgMolecule) {
            this.rgMolecule = (RgMolecule) mol;
        } else {
            this.rgMolecule = new RgMolecule();
            this.rgMolecule.setRoot((Molecule) mol);
        }

        // Every query index refers to this union graph, which also sets the size of the memo
        // records.
        this.graphUnion = rgMolecule.getGraphUnion();
        this.ctabCache = null;
        this.membershipRecords = new RingMembershipRecord[this.graphUnion.getAtomCount()];

        // New records drop every result cached for an earlier molecule.
        for (int i = 0; i < membershipRecords.length; i++) {
            membershipRecords[i] = new RingMembershipRecord();
        }

        this.partClassifier = new BondClassifier();
        this.unionClassifier = new BondClassifier();

        unionClassifier.classify(graphUnion);

        rgUtil = new StaticRgMoleculeUtil(rgMolecule);
    }

    public boolean isRingAtom(int atomIndex) {
        // Both UNKNOWN and FALSE map to false here.
        return getRingmembershipOfAtom(atomIndex) == TernaryBoolean.TRUE;
    }

    public boolean isRingBond(int atom1, int atom2) {
        // Besides UNKNOWN and FALSE, a null result for two unbonded atoms also gives false.
        return getRingmembershipOfBond(atom1, atom2) == TernaryBoolean.TRUE;
    }

    /**
     * Main algorithm for bond membership determination.
     * 
     * Returns whether atom a lies within any ring involving atom b, c and/or at least one R-group member part.
     * 
     * @param b
     *            sequential atom index (not R-atom) or -1.<br>
     * @param a
     *            sequential atom index (not R-atom).<br>
     * @param c
     *            sequential atom index (not R-atom) or -1 if only two atoms involved
     */
    private TernaryBoolean computeMembership(int b, int a, int c) {
        // A negative index is the -1 no-atom placeholder, which never lies in a ring.
        if (a < 0) {
            return TernaryBoolean.FALSE;
        }

        TernaryBoolean membership = membershipRecords[a].getMembership(b, a, c);
        // A null value means this triple has not yet been computed for atom a.
        if (membership != null) {
            return membership;
        }

        MolAtom atom = graphUnion.getAtom(a);
        MoleculeGraph parent = atom.getParent();
        // This early FALSE is not cached, unlike the other outcomes below.
        if (!(parent instanceof Molecule)) {
            return TernaryBoolean.FALSE;
        }
        Molecule parMol = (Molecule) parent;

        int explicitDegree = MolImportUtil.countBondsAndAttachments(atom);
        // A cycle needs at least two bonds or attachment points at the atom. An atom with atomic
        // number 138 and exactly one connection still continues to the later checks.
        if (explicitDegree < 2 && !(explicitDegree == 1 && atom.getAtno() == 138)) {
            membershipRecords[a].setMembership(b, a, c, TernaryBoolean.FALSE);
            return TernaryBoolean.FALSE;
        }

        // A ring already visible in the whole union is enough, so no parent walking is needed.
        if (isInRingContext(b, a, c)) {
            membershipRecords[a].setMembership(b, a, c, TernaryBoolean.TRUE);
            return TernaryBoolean.TRUE;
        }

        return computeMembershipViaAttachments(b, a, c, parMol);
    }

    private TernaryBoolean computeMembershipViaAttachments(int b, int a, int c, Molecule parMol) {
        MolAtom[] attachments = MolImportUtil.getAttachments(parMol);

        // This is a lone-atom part with no attachment points, so its ring status comes only from
        // the R-atoms holding it. Each parent is evaluated as an isolated atom, and its walks are
        // stored under the (-1, a, -1) triple.
        if (parMol.getAtomCount() == 1 && attachments.length == 0) {
            int[] parentRAtoms = getParentRAtoms(a);
            if (parentRAtoms.length == 0) {
                membershipRecords[a].setMembership(b, a, c, TernaryBoolean.FALSE);
                return TernaryBoolean.FALSE;
            }
            for (int ra : parentRAtoms) {
                // fictive walk of [notAtom - a - notAtom]
                propagateWalks(new int[] { -1, a, -1 }, new int[] { -1, ra, -1 }, new IntVector());
            }
            membershipRecords[a].mergeParentWalks(b, a, c);
            return membershipRecords[a].getMembership(b, a, c);
        }

        // extendParentWalks appends grandparents to parents during the loop. Because the bound
        // parents.size() is re-read on each pass, those grandparents are visited too. walkedChains
        // stays parallel to parents by index.
        IntVector parents = new IntVector(getParentRAtoms(a));
        ArrayList<IntVector> walkedChains = createWalkLists(parents);

        for (int k = 0; k < parents.size(); k++) {
            int parentAtom = parents.get(k);
            IntVector walkedChainsOfK = walkedChains.get(k);

            MoleculeGraph parentGraph = graphUnion.getAtom(parentAtom).getParent();
            if (!(parentGraph instanceof Molecule)) {
                continue;
            }

            // An R-atom alone in its part closes no ring there, so the search moves on to that
            // R-atom's own parents.
            if (parentGraph.getAtomCount() == 1) {
                extendParentWalks(parents, walkedChains, k);
                continue;
            }

            // check all pairs of attachments (=ring closure) via each parent
            for (int j = 0; j < attachments.length; j++) {
                // i < j visits each unordered pair of attachment points once.
                for (int i = 0; i < j; i++) {
                    if (!isCycleClosing(attachments[j], attachments[i], b, a, c, parMol)) {
                        continue;
                    }
                    // Attachment position j matches ligand order j + 1 of the R-atom; for example,
                    // attachments 0 and 1 map to its neighbours with ligand order 1 and 2.
                    int first = getLigandAtomIndex(parentAtom, j + 1);
                    int second = getLigandAtomIndex(parentAtom, i + 1);
                    if (first == -1 || second == -1) {
                        continue;
                    }
                    // The parent triple first–R-atom–second is evaluated recursively, and its
                    // walks are attached to this triple through the current chain.
                    propagateWalks(new int[] { b, a, c }, new int[] { first, parentAtom, second }, walkedChainsOfK);
                } // one attachment atom pair
            } // all attachments
        } // iterate as parent

        // default false if not found true in previous parents
        if (membershipRecords[a].getRingParentWalks(b, a, c).size() == 0) {
            membershipRecords[a].setMembership(b, a, c, TernaryBoolean.FALSE);
        }

        membershipRecords[a].mergeParentWalks(b, a, c);
        return membershipRecords[a].getMembership(b, a, c);
    }

    /**
     * Computes the membership of walk uvw and adds its parent walks to the record of walk xyz.
     */
    private void propagateWalks(int[] xyz, int[] uvw, IntVector walkedChainsOfK) {

        int x = xyz[0], y = xyz[1], z = xyz[2];
        int u = uvw[0], v = uvw[1], w = uvw[2];

        // This call runs for its side effect of filling v's record with walks; its return value is
        // not used.
        computeMembership(u, v, w);

        List<IntVector> ringPar = membershipRecords[v].getRingParentWalks(u, v, w);
        List<IntVector> nonRingPar = membershipRecords[v].getNonRingParentWalks(u, v, w);

        membershipRecords[y].addParentWalks(x, y, z, ringPar, walkedChainsOfK, true);
        membershipRecords[y].addParentWalks(x, y, z, nonRingPar, walkedChainsOfK, false);
    }

    private int getLigandAtomIndex(int rAtom, int attNo) {
        if (ctabCache == null) {
            ctabCache = graphUnion.getCtab();
        }

        int[] neighbors = ctabCache[rAtom];
        MolAtom rAt = graphUnion.getAtom(rAtom);
        for (int n : neighbors) {
            MolAtom nb = graphUnion.getAtom(n);
            // The neighbour whose ligand order on the R-atom equals attNo is the atom bonded at
            // that attachment point.
            if (rAt.getLigandOrder(nb) == attNo) {
                return n;
            }
        }
        return -1;
    }

    private void extendParentWalks(IntVector parents, ArrayList<IntVector> walkedChains, int parentIdx) {
        int parent = parents.get(parentIdx);
        int[] grandParents = getParentRAtoms(parent);

        // Appending the grandparents here lets the caller's loop visit them in later iterations.
        parents.addAll(new IntVector(grandParents));

        IntVector grandParentsWalk = new IntVector();
        // Every grandparent gets the same chain: the parent's chain plus the parent. For example,
        // chain [] for parent 7 becomes [7].
        grandParentsWalk.addAll(walkedChains.get(parentIdx));
        grandParentsWalk.add(parent);

        for (int gp : grandParents) {
            walkedChains.add(grandParentsWalk);
        }
    }

    /**
     * Creates a list of an empty IntVector for each element of parents.
     */
    private ArrayList<IntVector> createWalkLists(IntVector parents) {
        ArrayList<IntVector> walkedChains = new ArrayList<>();
        for (int i = 0; i < parents.size(); i++) {
            walkedChains.add(new IntVector());
        }
        return walkedChains;
    }

    /**
     * Returns R-atoms containing atom a.
     */
    public int[] getParentRAtoms(int a) {
        if (a < 0)
            return new int[0];
        return rgUtil.getParentIndexes(a).toArray();
    }

    /**
     * Returns true if atom a is one of the two attachment atoms, or if it is part of a ring path
     * when the two attachment atoms are bonded.
     */
    private boolean isCycleClosing(MolAtom att1, MolAtom att2, int b, int a, int c, Molecule parTarget) {
        MolAtom atom = graphUnion.getAtom(a);
        if (atom != att1 && atom != att2) {
            boolean ret = false;
            // A temporary bond between the two attachment atoms stands in for the path through the
            // outside of the R-atom. The bond is removed right after the test, so the part is left
            // as it was.
            if (att1 != att2 && !att1.isBoundTo(att2)) {
                MolBond bond = new MolBond(att1, att2);
                parTarget.add(bond);
                ret = isRingPathThrough(parTarget, b, a, c);
                parTarget.removeBond(bond);
            }
            return ret;
        }
        return true;
    }

    /**
     * Returns true if atom a is a ring atom in target and its bonds to the existing neighbors b and c are ring bonds.
     */
    private boolean isRingPathThrough(Molecule target, int b, int a, int c) {
        MolAtom atom = graphUnion.getAtom(a);
        // The part is reclassified on each call because the temporary bond changes its rings.
        partClassifier.classify(target);
        // partClassifier works in the part's own numbering, so union atoms are mapped with
        // indexOf.
        int parIdx = target.indexOf(atom);

        if (partClassifier.isRingAtom(parIdx)) {
            for (int nb : new int[] { b, c }) {
                if (nb < 0) {
                    continue;
                }
                MolAtom neighbor = graphUnion.getAtom(nb);
                if (!partClassifier.isRingBond(parIdx, target.indexOf(neighbor))) {
                    // bond to this neighbor is not in ring
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean isInRingContext(int b, int a, int c) {
        // one neighbor is notAtom(-1)
        if (b == -1 && c == -1) {
            return unionClassifier.isRingAtom(a);
        } else if (b == -1) {
            return unionClassifier.isRingBond(a, c);
        } else if (c == -1) {
            return unionClassifier.isRingBond(a, b);
        }

        // both neighbors exist
        if (graphUnion.getAtom(a).getBondCount() < 4) {
            return unionClassifier.isRingBond(a, c) && unionClassifier.isRingBond(a, b);
        } else {
            if (!(unionClassifier.isRingBond(a, c) && unionClassifier.isRingBond(a, b))) {
                return false;
            }
        }

        // b, a and c must lie within one ring
        MolAtom mAtom = graphUnion.getAtom(a);
        MoleculeGraph parent = mAtom.getParent();
        if (parent == null) {
            return false;
        }

        // The SSSR uses the parent part's numbering, so all three atoms are converted to it.
        int atomIdx = parent.indexOf(mAtom);
        int bIdx = parent.indexOf(graphUnion.getAtom(b));
        int cIdx = parent.indexOf(graphUnion.getAtom(c));

        int[][] sssr = parent.getSSSR();
        for (int[] ring : sssr) {
            if (Ints.contains(ring, bIdx) && Ints.contains(ring, atomIdx) && Ints.contains(ring, cIdx))
                return true;
        }
        return false;
    }

    @Override
    public TernaryBoolean getRingmembershipOfAtom(int atomIdx) {
        return computeMembership(-1, atomIdx, -1);
    }

    @Override
    public TernaryBoolean getRingmembershipOfAtom(int atomIdx, int[] walk) {
        TernaryBoolean result = getRingmembershipOfAtom(atomIdx);
        if (result != TernaryBoolean.UNKNOWN) {
            return result;
        } else {
            int[] clearedWalk = removeDuplicateNeighbors(walk);
            // Only an UNKNOWN result is refined; consecutive repeats are removed from the walk
            // before the record matches it against stored parent walks.
            return membershipRecords[atomIdx].getRingMembership(-1, atomIdx, -1, clearedWalk);
        }
    }

    @Override
    public TernaryBoolean getRingmembershipOfBond(int atom1, int atom2) {
        if (null == rgMolecule.getAtom(atom1).getBondTo(rgMolecule.getAtom(atom2))) {
            return null;
        }
        // The larger index takes the b slot and the smaller the a slot, so both argument orders
        // share one cache entry; for example, (5, 2) and (2, 5) both query (5, 2, -1).
        return computeMembership(atom1 < atom2 ? atom2 : atom1, atom1 < atom2 ? atom1 : atom2, -1);
    }

    @Override
    public TernaryBoolean getRingmembershipOfBond(int atom1, int atom2, int[] walk) {
        TernaryBoolean result = getRingmembershipOfBond(atom1, atom2);
        if (result != TernaryBoolean.UNKNOWN) {
            return result;
        } else {
            int a = atom1 < atom2 ? atom1 : atom2;
            int b = atom1 < atom2 ? atom2 : atom1;
            int[] clearedWalk = removeDuplicateNeighbors(walk);
            // A walk ending at the larger atom is rewritten to end at the smaller one, which owns
            // the record.
            if (clearedWalk.length > 0 && clearedWalk[clearedWalk.length - 1] == b) {
                clearedWalk[clearedWalk.length - 1] = a;
            }
            return membershipRecords[a].getRingMembership(b, a, -1, clearedWalk);
        }
    }

    private int[] removeDuplicateNeighbors(int[] walk) {
        if (walk.length < 2)
            return walk;
        IntVector fw = new IntVector(walk);
        // The loop runs backward so removals never shift unvisited entries; for example,
        // [3,3,5,5,5] becomes [3,5].
        for (int i = fw.size() - 1; i >= 1; i--) {
            if (fw.get(i) == fw.get(i - 1)) {
                fw.remove(i);
            }
        }
        return fw.toArray();
    }

}
