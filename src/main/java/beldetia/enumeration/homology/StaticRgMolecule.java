package beldetia.enumeration.homology;

import beldetia.struc.RgMolecule;

/**
 * Helper class for the atom indices of R group members.
 */
class StaticRgMolecule {
    private RgMolecule rgMolecule = null;
    private int[][] memberAtomIndices = null;

    /**
     * Constructor
     *
     * @param mol the R group molecule
     */
    StaticRgMolecule(RgMolecule mol) {
        rgMolecule = mol;
        computeAtomIndices();
    }

    /**
     * Computes the atom indices for the members.
     * Member atoms are counted after the atoms of the root structure.
     */
    private void computeAtomIndices() {
        int ai =0;
        int rgcount;
        int memcount;

        memberAtomIndices = new int[rgMolecule.getRgroupCount()][];
        // The root's atoms take indices 0 to count-1, so member numbering starts at the root's
        // atom count.
        ai = rgMolecule.getRoot().getAtomCount();
        rgcount = rgMolecule.getRgroupCount();
        for (int ri = 0; ri < rgcount; ++ri) {
            memcount = rgMolecule.getRgroupMemberCount(ri);
            memberAtomIndices[ri] = new int[memcount];
            for (int mi = 0; mi < memcount; mi++) {
                memberAtomIndices[ri][mi] = ai;
                // Members of all R groups share one running index, so each member starts right
                // after the previous one. For example, with a 5-atom root and R1 members of 3 and
                // 2 atoms, they start at 5 and 8, and R2 starts at 10.
                ai += rgMolecule.getRgroupMember(ri, mi).getAtomCount();
            }
        }
    }

    /**
     * Returns the first atom indices of the members, per R group.
     *
     * @return a shallow copy of the member atom indices
     */
    int[][] getMemberAtomIndices() {
        // Only the outer array is copied, so writes into the inner arrays change this object's
        // indices.
        return memberAtomIndices.clone();
    }

    /**
     * Returns the atom index of the member of an R group.
     *
     * @param rgroup the R group index
     * @param member the member index
     * @return the atom index of member
     */
    int getMemberAtomIndex(int rgroup, int member) {
        return memberAtomIndices[rgroup][member];
    }

}
