package com.beldetia.search.util.rgmol;

import beldetia.common.util.IntVector;
import beldetia.common.util.TernaryBoolean;

import java.util.ArrayList;
import java.util.List;

/**
 * Ring memberships keyed by (aa, ab, q). Index i in keys, memberships, ringParentWalks and
 * nonRingParentWalks describes the same entry, so the four lists only grow together. Lookup is a
 * linear scan.
 */
class RingMembershipRecord {

    private List<int[]> keys = null;
    private List<TernaryBoolean> memberships = null;
    private List<List<IntVector>> ringParentWalks = null; // source and end walks through vertices in a ring
    private List<List<IntVector>> nonRingParentWalks = null; // source and end walks through vertices that are not in a ring

    RingMembershipRecord() {
        this.keys = new ArrayList<int[]>();
        this.memberships = new ArrayList<TernaryBoolean>();
        this.ringParentWalks = new ArrayList<List<IntVector>>();
        this.nonRingParentWalks = new ArrayList<List<IntVector>>();
    }

    /**
     * Returns the membership of an atom in either direction of the given bond.
     * @param aa one endpoint of the bond
     * @param ab the other endpoint of the bond
     * @param q query atom index
     * @return the membership of the query atom
     */
    TernaryBoolean getMembership(final int aa, final int ab, final int q) {
        // null means there is no entry, which is distinct from a stored UNKNOWN.
        final int index = findEntryIndex(aa, ab, q);
        if (index != -1) {
            return memberships.get(index);
        } else {
            return null;
        }
    }

    private int findEntryIndex(final int aa, final int ab, final int q) {
        for (int i = 0; i < keys.size(); i++) {
            final int[] key = keys.get(i);
            // Keys are stored as {aa, ab, q}. ab must match exactly, while aa and q may each match
            // key[0] or key[2], so (3,5,7) and (7,5,3) find the same entry. The first match in
            // insertion order wins.
            if (key[1] != ab) {
                // "core" vertex is different
                continue;
            }
            if (aa == key[0] || aa == key[2]) {
                if (q == key[0] || q == key[2]) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Sets membership of an object and resets its parent walks. Nothing changes if the
     * membership is already the given value.
     * @param aa one endpoint of the core bond
     * @param ab the other endpoint of the core bond
     * @param q target vertex
     * @param value the new membership
     */
    void setMembership(final int aa, final int ab, final int q, final TernaryBoolean value) {
        // Setting the same value keeps the existing walks; any real change discards them. Setting
        // null on a missing entry returns here, so no entry is created.
        if(getMembership(aa, ab, q) == value) {
            // no change
            return;
        }

        final int index;
        final int id = findEntryIndex(aa, ab, q);
        if (id == -1) {
            // record not found, adding to lists
            keys.add(new int[]{aa, ab, q});
            memberships.add(value);
            ringParentWalks.add(new ArrayList<IntVector>());
            nonRingParentWalks.add(new ArrayList<IntVector>());
            index = keys.size() - 1;
        } else {
            index = id;
            // resetting records
            memberships.set(id, value);
            ringParentWalks.set(id, new ArrayList<IntVector>());
            nonRingParentWalks.set(id, new ArrayList<IntVector>());
        }

        // A null value on an existing entry is stored like UNKNOWN: the entry stays, with no
        // walks.
        if((value == TernaryBoolean.UNKNOWN) || (value == null)) {
            // unknown membership
            // no parent walks
            return;
        }

        final List<List<IntVector>> parentWalks = 
                (value == TernaryBoolean.TRUE) ? ringParentWalks : nonRingParentWalks;

        final List<IntVector> walks = new ArrayList<IntVector>();
        // The seed walk is just the core vertex. Walks are compared from their end, so {ab} is a
        // suffix of every path ending at ab and fixes the answer for all of them.
        final IntVector trivialWalk = new IntVector(new int[]{ab});
        walks.add(trivialWalk);

        parentWalks.set(index, walks);
    }

    /**
     * Returns all possible walks to the root vertex through ring vertices starting from the source of the given entry.
     * @param aa one endpoint of the core bond
     * @param ab root vertex
     * @param q target vertex
     * @return the walks through vertices in a ring relevant to the given arguments.
     */
    public List<IntVector> getRingParentWalks(final int aa, final int ab, final int q) {
        int index = findEntryIndex(aa, ab, q);
        if (index == -1) {
            return new ArrayList<IntVector>();
        } else {
            return ringParentWalks.get(index);
        }
    }
    
    /**
     * Returns all possible walks to the root vertex through non-ring vertices starting from the source of the given entry.
     * @param aa one endpoint of the core bond
     * @param ab root vertex
     * @param q target vertex
     * @return the walks through non-ring vertices relevant to the given arguments.
     */
    public List<IntVector> getNonRingParentWalks(final int aa, final int ab, final int q) {
        int index = findEntryIndex(aa, ab, q);
        if (index == -1) {
            return new ArrayList<IntVector>();
        } else {
            return nonRingParentWalks.get(index);
        }
    }

    /**
     * Adds walks through ring and non-ring vertices to an existing entry. 
     * Initializes a new entry filled with <code>UNKNOWN</code> value if it does not
     * exist.
     * @param aa one endpoint of the core bond
     * @param ab the other endpoint of the core bond
     * @param q target vertex
     * @param walks where from walks
     * @param suffix the walk from walks to the current vertex
     * @param ring ring or non-ring walks?
     */
    public void addParentWalks(final int aa, final int ab, final int q, final List<IntVector> walks, final IntVector suffix, final boolean ring) {
        int index = findEntryIndex(aa, ab, q);
        if (index == -1) {
            // record not found, initializing a new record
            setMembership(aa, ab, q, TernaryBoolean.UNKNOWN);
            // Valid because a missing entry never reads as UNKNOWN (getMembership gives null), so
            // setMembership always appends here.
            index = keys.size() - 1; // index of the new record
        }

        final List<IntVector> parentWalks = (ring) ? ringParentWalks.get(index) : nonRingParentWalks.get(index);

        // Each stored walk is walk + suffix + ab. Example: walk [1,2], suffix [4], ab 5 gives
        // [1,2,4,5].
        for (IntVector walk : walks) {
            walk = walk.clone();
            walk.addAll(suffix);
            walk.add(ab); // adding the core vertex
            parentWalks.add(walk);
        }

        // Adding non-ring walks to a TRUE entry, or ring walks to a FALSE one, turns it UNKNOWN.
        updateMembershipState(aa, ab, q);
    }

    /**
     * Executes the compatibility check of the ring and non-ring parent walks of the 
     * given member. Removes incompatible walks if necessary.
     * @param aa one endpoint of the core bond
     * @param ab the other endpoint of the core bond
     * @param q target vertex
     */
    public void mergeParentWalks(final int aa, final int ab, final int q) {
        final int index = findEntryIndex(aa, ab, q);
        if (index == -1) {
            return;
        }
        // Pruning first means the cross-check below compares the shortest walks only.
        pruneSubsumedWalks(ringParentWalks.get(index));
        pruneSubsumedWalks(nonRingParentWalks.get(index));

        List<IntVector> trueWalks = ringParentWalks.get(index);
        List<IntVector> falseWalks = nonRingParentWalks.get(index);
        // A ring walk that is a suffix of a non-ring walk wins and the non-ring walk is dropped.
        // Iterating j downward keeps the remaining indices valid while removing.
        for (IntVector trueWalk : trueWalks) {
            for (int j = falseWalks.size() - 1; j >= 0; j--) {
                IntVector falseWalk = falseWalks.get(j);
                if (isSubsetOf(trueWalk, falseWalk)) {
                    falseWalks.remove(j);
                }
            }
        }
        // Once only one kind is left, it collapses to the seed walk {ab}, so the entry then
        // answers for every path ending at ab.
        if (trueWalks.size() == 0 && falseWalks.size() > 0) {
            falseWalks.clear();
            falseWalks.add(new IntVector(new int[]{ab}));
        }
        if (falseWalks.size() == 0 && trueWalks.size() > 0) {
            trueWalks.clear();
            trueWalks.add(new IntVector(new int[]{ab}));
        }
        updateMembershipState(aa, ab, q);
    }

    /**
     * Updates the membership state of the target vertex of the given entry.
     * The membership becomes <code>TRUE</code> if only ring parent walks exist,
     * <code>FALSE</code> if only non-ring parent walks exist, and
     * <code>UNKNOWN</code> otherwise.
     * @param aa one endpoint of the core bond
     * @param ab the other endpoint of the core bond
     * @param q target vertex
     */
    private void updateMembershipState(final int aa, final int ab, final int q) {
        int index = findEntryIndex(aa, ab, q);
        if (index == -1) {
            return;
        }
        final List<IntVector> ringWalks = ringParentWalks.get(index);
        final List<IntVector> nonRingWalks = nonRingParentWalks.get(index);
        if (nonRingWalks.size() == 0 && ringWalks.size() != 0) {
            // update membership to true
            memberships.set(index, TernaryBoolean.TRUE);
        } else if (nonRingWalks.size() != 0 && ringWalks.size() == 0) {
            // update membership to false
            memberships.set(index, TernaryBoolean.FALSE);
        } else {
            memberships.set(index, TernaryBoolean.UNKNOWN);
        }
    }

    /**
     * Removes subsumed vertex walks from the given list.
     * If one walk is a right-justified subset of another, the longer walk is removed.
     * @param walks walks to treat
     */
    private void pruneSubsumedWalks(final List<IntVector> walks) {
        // The shorter suffix is kept: of [2,5] and [1,2,5], [1,2,5] is removed; of two equal walks
        // one stays. Both loops run downward, so removing j never shifts i. The break is needed
        // because walk1 is gone once index i is removed.
        for (int i = walks.size() - 1; i >= 0; i--) {
            final IntVector walk1 = walks.get(i);
            for (int j = walks.size() - 1; j > i; j--) {
                final IntVector walk2 = walks.get(j);
                if (isSubsetOf(walk1, walk2)) {
                    walks.remove(j);
                } else if (isSubsetOf(walk2, walk1)) {
                    walks.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Checks if the first walk is right-justified subset of the
     * second vertex walk i.e. the first walk describes a (non-integral) sub-path with
     * target vertex equal to the target of the second walk.
     * If the first walk is an empty set then this method returns true
     * @param walk1 the possible sub-path
     * @param walk2 the walk to check against
     * @return true if the first walk is right-justified subset of the
     * second vertex walk
     */
    static boolean isSubsetOf(final IntVector walk1, final IntVector walk2) {
        // Suffix test: [2,5] is a subset of [1,2,5] but not of [2,5,1]. An empty walk is a subset
        // of every walk.
        final int size1 = walk1.size();
        final int size2 = walk2.size();
        if (size1 > size2) {
            return false;
        }
        for (int i = 1; i <= size1; i++) {
            if (walk1.get(size1 - i) != walk2.get(size2 - i)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Determines the ring membership of the target vertex along the given path
     * from the parent walks of the entry:
     * <ul>
     * <li><code>TRUE</code> or <code>FALSE</code> if a ring or non-ring parent walk is a
     * right-justified subset of the path (ring walks are checked first)</li>
     * <li>otherwise <code>UNKNOWN</code> if the path is a right-justified subset of both a ring
     * and a non-ring parent walk, <code>TRUE</code> or <code>FALSE</code> if only of one kind</li>
     * <li><code>null</code> if none of the above applies</li>
     * </ul>
     * 
     * @param aa one endpoint of the core bond
     * @param ab the other endpoint of the core bond
     * @param q target vertex
     * @param path vertex walk from one endpoint of the bond to the target vertex or vice versa
     * @return ring membership of the target vertex as the end of the walk
     */
    public TernaryBoolean getRingMembership(final int aa, final int ab, final int q, final int[] path) {
        // null only when there is no entry. Ring walks are checked first, so TRUE wins when both a
        // ring and a non-ring walk are suffixes of the path.
        final int index = findEntryIndex(aa, ab, q);
        if (index == -1) {
            return null;
        }
        final IntVector walk = new IntVector(path);
        
        // Check if the vertex walk matches any entire stored path or its sub-path
        final List<IntVector> ringParentWalks = this.ringParentWalks.get(index);
        final List<IntVector> nonRingParentWalks = this.nonRingParentWalks.get(index);

        // check if the given walk extends an already known ring walk
        for (IntVector trueWalk : ringParentWalks) {
            if (isSubsetOf(trueWalk, walk)) {
                return TernaryBoolean.TRUE;
            }
        }

        // check if the given walk extends an already known non-ring walk
        for (IntVector falseWalk : nonRingParentWalks) {
            if (isSubsetOf(falseWalk, walk)) {
                return TernaryBoolean.FALSE;
            }
        }

        // Reached only when no recorded walk is a suffix of the path. Example: path [2,5] with
        // recorded ring walk [1,2,5] gives TRUE, unless some non-ring walk also ends in [2,5].
        boolean trueExtensionExists = false;
        boolean falseExtensionExists = false;

        for (IntVector w : ringParentWalks) {
            if (isSubsetOf(walk, w)) {
                // The path is a subpath of a recorded ring path.
                trueExtensionExists = true;
            }
        }
        for (IntVector w : nonRingParentWalks) {
            if (isSubsetOf(walk, w)) {
                // The path is a subpath of a recorded non-ring path.
                falseExtensionExists = true;
            }
        }

        if(trueExtensionExists && falseExtensionExists){
            return TernaryBoolean.UNKNOWN;
        } 
        
        if(trueExtensionExists){
            return TernaryBoolean.TRUE;
        }
        
        if(falseExtensionExists){
            return TernaryBoolean.FALSE;
        }

        return null;
    }
}
