/*
 * Lays out the atom indexes of an R-group molecule's graph union: the root atoms come first, then
 * the atoms of each member of each R-group, in group and member order. From that layout it maps a
 * union atom index back to its R-group and member. Lazily, it also maps an atom to the union
 * indexes of the R-group atoms (atomic number 134) whose members contain it. The id-to-index map
 * is built lazily too and is shared by both lookups.
 */
package beldetia.enumeration.homology;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.HashMap;

public final class StaticRgMoleculeUtil {

    /**
     * The processed RgMolecule.
     */
    private RgMolecule rgMolecule = null;

    /**
     * indices of the first atom of each member of each R-group
     */
    private int[][] memberFirstAtomIndexes = null;

    /**
     * each element corresponds to an atom of the graph union;
     * its value is an IntVector of the indexes of its parent R-group atoms
     */
    private IntVector[] parentIndexes = null;

    /**
     * Maps R-group IDs to R-group indexes.
     */
    private HashMap<Integer, Integer> rgIndexById = null;

    public StaticRgMoleculeUtil(RgMolecule rgp) {

        rgMolecule = rgp;
        computeMemberOffsets();
    }

    /**
     * Pairs an R-group index with a member index; (-1, -1) marks an atom outside every member.
     */
    public class RgroupMemberShip {
        int rgIndex;
        int rgMemberIndex;

        RgroupMemberShip(int rgIndex, int rgMemberIndex) {
            this.rgIndex = rgIndex;
            this.rgMemberIndex = rgMemberIndex;
        }

        public final int getRgIndex() {
            return rgIndex;
        }

        public final int getRgMemberIndex() {
            return rgMemberIndex;
        }

    }

    /**
     * Example: with a 5-atom root and R-group 0 holding members of 3 and 2 atoms, those members
     * start at 5 and 8, and R-group 1's first member starts at 10.
     */
    private void computeMemberOffsets() {
        // the member atoms follow the root atoms

        memberFirstAtomIndexes = new int[rgMolecule.getRgroupCount()][];
        int atomIdx = rgMolecule.getRoot().getAtomCount();

        for (int rgIndex = 0, rgroupCount = rgMolecule.getRgroupCount(); rgIndex < rgroupCount; ++rgIndex) {
            int memberCount = rgMolecule.getRgroupMemberCount(rgIndex);
            memberFirstAtomIndexes[rgIndex] = new int[memberCount];
            for (int rgMemberIndex = 0; rgMemberIndex < memberCount; ++rgMemberIndex) {
                memberFirstAtomIndexes[rgIndex][rgMemberIndex] = atomIdx;
                atomIdx += rgMolecule.getRgroupMember(rgIndex, rgMemberIndex).getAtomCount();
            }
        }
    }

    /**
     * The clone copies only the outer array, so the per-group rows are still shared with this
     * object.
     */
    int[][] getMemberFirstAtomIndexes() {
        return memberFirstAtomIndexes.clone();
    }

    public final int getMemberFirstAtomIndex(int rgIndex, int rgMemberIndex) {
        return memberFirstAtomIndexes[rgIndex][rgMemberIndex];
    }

    /**
     * Assumes the union lists atoms in the same root-then-members order as computeMemberOffsets.
     * Each R-group atom is added as a parent of every atom from the first atom of its group's
     * first member through the last atom of its last member.
     */
    private void buildParentIndexes() {

        if (parentIndexes != null) {
            return;
        }
        MoleculeGraph rgpUnion = rgMolecule.getGraphUnion();
        int rgpAtomCount = rgpUnion.getAtomCount();

        parentIndexes = new IntVector[rgpAtomCount];
        // creating IntVectors:
        for (int i = 0; i < parentIndexes.length; ++i) {
            parentIndexes[i] = new IntVector();
        }

        if (rgIndexById == null) {
            rgIndexById = buildRgIdMap();
        }
        MolAtom atom;
        int rgId;
        Integer rgIndexObj;

        for (int i = 0; i < rgpAtomCount; ++i) {

            atom = rgpUnion.getAtom(i);
            if (atom.getAtno() == 134) { // R-group atom, parent of the member atoms

                rgId = atom.getRgroup();
                rgIndexObj = rgIndexById.get(rgId);
                // Ids with no matching R-group, and groups without members, add no parents.
                if (rgIndexObj != null && rgMolecule.getRgroupMemberCount(rgIndexObj) > 0) {
                    int rgIndex = rgIndexObj.intValue();
                    int firstChildAtomIndex = getMemberFirstAtomIndex(rgIndex, 0);
                    int lastMemberIndex = rgMolecule.getRgroupMemberCount(rgIndex) - 1;
                    // Example: with the offsets above, group 0's last member starts at 8 and has 2
                    // atoms, so the span runs from atom 5 to atom 9.
                    int lastChildAtomIndex =
                            getMemberFirstAtomIndex(rgIndex, lastMemberIndex)
                                    + rgMolecule.getRgroupMember(rgIndex, lastMemberIndex).
                                    getAtomCount() - 1;

                    for (int childAtomIdx = firstChildAtomIndex; childAtomIdx <= lastChildAtomIndex; ++childAtomIdx) {
                        parentIndexes[childAtomIdx].add(i);
                    }
                }
            }
        }
    }

    /**
     * If two R-groups report the same id, the later index replaces the earlier one.
     */
    private HashMap<Integer, Integer> buildRgIdMap() {

        HashMap hm = new HashMap<Integer, Integer>();
        for (int i = 0, cnt = rgMolecule.getRgroupCount(); i < cnt; ++i) {

            Integer id = rgMolecule.getRgroupId(i);
            hm.put(id, i);
        }
        return hm;
    }

    /**
     * Returns the stored vector itself, not a copy, so a caller's changes show up in later calls;
     * the member offsets are recomputed before the first build.
     */
    public IntVector getParentIndexes(int idx) {

        if (parentIndexes == null) {
            computeMemberOffsets();
            buildParentIndexes();
        }
        return parentIndexes[idx];
    }

    /**
     * Returns -1 for an id that no R-group has.
     */
    public int getRgIndexFromId(int rgId) {

        if (rgIndexById == null) {
            rgIndexById = buildRgIdMap();
        }
        Integer rgIndex = rgIndexById.get(rgId);
        return rgIndex == null ? -1 : rgIndex.intValue();
    }

    public final int getRgroupMemberCount(int rgIndex) {
        return memberFirstAtomIndexes[rgIndex].length;
    }

    /**
     * Scans the members in layout order for the first one starting after index, and the member
     * just before it holds the atom. Example with the offsets above: index 9 stops at R-group 1
     * member 0 (start 10), which yields R-group 0 member 1.
     */
    public RgroupMemberShip getRgroupMemberShip(int index) {

        // Atoms before the first member start, that is root atoms, and molecules without R-groups
        // give (-1, -1).
        if (memberFirstAtomIndexes.length < 1 || index < memberFirstAtomIndexes[0][0]) {
            return new RgroupMemberShip(-1, -1);
        }
        for (int rgIndex = 0, rgCount = memberFirstAtomIndexes.length; rgIndex < rgCount; ++rgIndex) {
            for (int rgMembIndex = 0, memCount = memberFirstAtomIndexes[rgIndex].length; rgMembIndex < memCount; ++rgMembIndex) {
                if (index < memberFirstAtomIndexes[rgIndex][rgMembIndex]) {
                    if (rgMembIndex > 0) {
                        return new RgroupMemberShip(rgIndex, rgMembIndex - 1);
                    } else {
                        // return the last member of the previous R-group
                        return new RgroupMemberShip(rgIndex - 1, memberFirstAtomIndexes[rgIndex - 1].length - 1);
                    }
                }
            }
        }
        // Any index at or beyond the last member start falls in the last member of the last
        // R-group.
        return new RgroupMemberShip(memberFirstAtomIndexes.length - 1,
                memberFirstAtomIndexes[memberFirstAtomIndexes.length - 1].length - 1);
    }
}
