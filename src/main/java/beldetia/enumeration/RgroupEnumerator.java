/*
 * Builds molecules by replacing one R-group atom of a template with a member of its R-group
 * definition. Members are taken either in order or by weighted random choice. setMolInternal
 * stores the template and R-group molecule, then locates the node, which fixes rgroupIndex and
 * branchCount and resets branchIndex to 0. hasMoreElements0 and nextElement0 then drive
 * generateExpansion, which clones the template, inserts a clone of the chosen member at the node
 * and can add an enumeration code. Random weights and per-branch quotas are computed on the first
 * random request and reused afterwards.
 */
package beldetia.enumeration;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.math.BigInteger;

/**
 * Enumerator that works for R-group enumeration.
 * 
 */
public class RgroupEnumerator extends MolEnumerator {

    /**
     * Counts the expansions reachable through each R-group member; here it is used only to weight
     * the random choice of branch.
     */
    private ExpansionCounter expansionCounter = new ExpansionCounter();
    
    private Molecule templateMolecule = null;
    private RgMolecule rgMolecule = null;
    /**
     * Position of the chosen R-group atom in templateMolecule, or -1 when there is none, which
     * makes hasMoreElements0 return false.
     */
    private int rgroupNodeIndex = -1;
    private int rgroupIndex = -1;
    
    private int branchIndex = -1; // number of the next branch to iterate
    private int branchCount = -1; // number of branches

    public static final String REAGENT_RGROUP_LABEL = "reagent";

    /**
     * Finds the r-group node in the molecule.
     * @param   mol     the molecule
     * @param   rgMol   the r-group molecule
     * @return          the index of the r-group node in the molecule
     *                  or -1 if there is no r-group node
     */    
    private static int findRgroupNode(Molecule mol, RgMolecule rgMol) {
        if (rgMol == null) {
            return -1;
        }
        int atomCount = mol.getAtomCount();
        
        for (int i = 0; i < atomCount; i++) {
            MolAtom a = mol.getAtom(i);
            // isSelected is true unless the atom was explicitly marked unselected, so atoms never
            // touched by SelectionUtil qualify. An atom whose R-group number has no definition in
            // rgMol is skipped and the search goes on.
            if (SelectionUtil.isSelected(a) && a.getAtno() == 134) {
                // Select first r-group atom
                int rgroupAtomRgroup = a.getRgroup();
                if (rgMol.findRgroupIndex(rgroupAtomRgroup) != -1) {
                    return i;
                } 
            }
        }

        return -1;
    }
    
    @Override
    public void setMolInternal(Molecule mol) {
        // Delegates to the two-argument setMol with no R-group molecule.
        setMol(mol, null);
    }

    @Override
    public void setMolInternal(Molecule mol, RgMolecule rgMol) {
        rgMolecule = rgMol;
        if (rgMol != null) {
            templateMolecule = mol;
            initRgroupState();
        } else {
            // The other state fields keep their old values here and in initRgroupState when no
            // node is found; the -1 node index alone makes the enumerator empty.
            templateMolecule = null;
            rgroupNodeIndex = -1;
        }
    }

    @Override
    public Object clone() {
        RgroupEnumerator cloned = (RgroupEnumerator) super.clone();
        // The copy shares the template and R-group molecule objects and continues from the same
        // branch position.
        cloned.templateMolecule = templateMolecule;
        cloned.rgMolecule = rgMolecule;
        cloned.rgroupNodeIndex = rgroupNodeIndex;
        cloned.rgroupIndex = rgroupIndex;
        cloned.branchIndex = branchIndex;
        cloned.branchCount = branchCount;
        cloned.numOfEnums = numOfEnums;
        return cloned;
    }
    
    private void initRgroupState() {
        rgroupNodeIndex = findRgroupNode(templateMolecule, rgMolecule);
        if (rgroupNodeIndex != -1) {
            rgroupIndex = rgMolecule.findRgroupIndex(
                    templateMolecule.getAtom(rgroupNodeIndex).getRgroup());
            // One branch per R-group member: three members give branchCount 3, and sequential
            // enumeration yields branches 0, 1 and 2.
            branchCount = rgMolecule.getRgroupMemberCount(rgroupIndex);
            branchIndex = 0;
        }
    }
    
    @Override
    protected boolean hasMoreElements0() {
        boolean hasMoreElements = (rgroupNodeIndex != -1 && branchIndex < branchCount);
        // In random mode enumeration stops once numOfGeneratedEnumerates reaches numOfEnums, e.g.
        // 5 of 5. generateExpansion does not advance branchIndex in that mode, so this quota is
        // what ends it.
        if ( random && 
                (numOfEnums - numOfGeneratedEnumerates) <= 0)
                hasMoreElements = false;
        return hasMoreElements;
    }


    @Override
    protected Molecule nextElement0() {
        assert(random == random);
        if (hasMoreElements0()) {
            return generateExpansion(random);
        }

        return null;
    }

    
    @Override
    protected int getBranchIndex() {
        return branchIndex;
    }

    
    @Override
    protected int getBranchCount() {
        return branchCount;
    }
    
    @Override
    protected int getRandomBranchIndex() {
        // Weighted draw using the per-branch weights that generateExpansion stores in
        // randomPossibilities.
        return randomGenerator.generate(randomPossibilities);
    }

    
    @Override
    protected int incrementAndGetBranchIndex() {
        return ++branchIndex;
    }

    private Molecule generateExpansion(boolean random) throws IllegalArgumentException {
        
        Molecule m = ExpansionUtil.cloneMolecule(templateMolecule);
        if (isRgroupColoring()) {
            new MDocument(m).cloneSets(templateMolecule.getDocument());
        }

        // rgroupNodeIndex was found in templateMolecule and is used here to locate the node in the
        // clone m.
        MolAtom rgroupAtom = m.getAtom(rgroupNodeIndex);
        int branchIdx = 0;
        
        if (random) {
            // Weights are computed once; later random calls reuse randomPossibilities.
            if (randomPossibilities == null) {
                // count of possibilities is needed
                expansionCounter.setEnumerateHomology(isHomologyEnumerated());

                final Molecule mClone = templateMolecule.cloneMolecule();
                Molecule reps = ExpansionUtil.addRgroupDefs(mClone, rgMolecule);
                expansionCounter.setMolecule(reps);
                randomPossibilities = new double[branchCount];

                try {
                    BigInteger[] counts = expansionCounter.countExpansionsInRgroupMemberNodesLarge(rgroupNodeIndex);
                    // When counting returns null, every branch gets weight 1, and reps is
                    // aromatized by finishAromatize.
                    if (counts == null) {
                        AromUtil.finishAromatize(reps);
                    }
                    for (int i = 0; i < branchCount; i++) {
                        // doubleValue turns the BigInteger counts into relative weights: counts 2
                        // and 6 give the first branch a one-in-four chance.
                        randomPossibilities[i] = counts != null ? counts[i].doubleValue() : 1;
                    }
                } catch (ExpansionException e) {
                    // if counting fails, every branch gets the same weight
                    for (int i = 0; i < branchCount; i++) {
                        randomPossibilities[i] = 1;
                    }
                }
            }

            if (numOfEnumsFromBranch == null) {
                // initialized lazily on first random request
                initNumOfEnumsFromBranch();
            }

            // The branch comes from the weights and per-branch quotas, not from branchIndex.
            branchIdx = getIndexOfBranchToEnumerateFrom();

        } else {
            // The increment leaves branchIndex at the next branch, which hasMoreElements0 compares
            // with branchCount.
            branchIdx = branchIndex;
            ++branchIndex;
        }

        Molecule rgroupMember = rgMolecule.getRgroupMember(rgroupIndex, branchIdx);
        Molecule rgmClone = rgroupMember.cloneMolecule();
        rgmClone.setValenceCheckEnabled(false);

        AromUtil.aromatize(rgroupAtom, rgmClone);
        AromUtil.markushAromatize(rgroupAtom, rgmClone);

        if (isRgroupColoring()) {
            // set the set seq of the inserted fragment to that of the r-group atom's
            int rgrpAtomSetSeq = rgroupAtom.getSetSeq();
            // Atoms, bonds and superatoms of the fragment all take the R-group atom's set
            // sequence, so the fragment joins the set of the node it replaces.
            for (int i = rgmClone.getAtomCount() - 1; i >= 0; --i) {
                rgmClone.getAtom(i).setSetSeq(rgrpAtomSetSeq);
            }
            for (int i = rgmClone.getBondCount() - 1; i >= 0; --i) {
                rgmClone.getBond(i).setSetSeq(rgrpAtomSetSeq);
            }
            // superatoms of the fragment get the same set seq
            for (int i = rgmClone.getSgroupCount() - 1; i >= 0; --i) {
                Sgroup sg = rgmClone.getSgroup(i);
                if (sg instanceof SuperatomSgroup) {
                    ((SuperatomSgroup) sg).getSuperAtom().setSetSeq(rgrpAtomSetSeq);
                }
            }
        }
        
        // Property rootIndex needs to be copied over to the whole branch
        copyRootIndex(rgroupAtom, rgmClone);

        // Insertion comes after coloring and rootIndex copying, so those properties are already on
        // the fragment's atoms when it is inserted.
        ExpansionUtil.insertRgroupMember(m, rgroupAtom, rgmClone, true);

        if (getEnumCodeNeeded()) {
            String label = null;
            boolean foundReag = false;
            int nSg = rgroupMember.getSgroupCount();
            // the reagent label is taken from a data sgroup of the r-group member, if present
            if (nSg > 0) {
                for (int i = 0; i < nSg; i++) {
                    Sgroup sg = rgroupMember.getSgroup(i);
                    // Only sgroups of type 10 are cast to DataSgroup. The first one whose field
                    // name matches REAGENT_RGROUP_LABEL, ignoring case, supplies the label.
                    if (sg.getType() == 10) {
                        if (((DataSgroup) sg).getFieldName().equalsIgnoreCase(REAGENT_RGROUP_LABEL)) {
                            label = ((DataSgroup) sg).getData();
                            foundReag = true;
                            break;
                        }
                    }
                }
            }
            if (!foundReag) {
                // Without a reagent label, the EnumIndex property of the member's first atom, made
                // one-based, becomes the label.
                label = "" + (((Integer) rgroupMember.getAtom(0).getProperty("EnumIndex")).intValue() + 1);
            }
            // Example: R-group number 1, node EnumIndex 0 and label 3 give the code R1(1):3.
            addEnumCode(m, "R" + templateMolecule.getAtom(rgroupNodeIndex).getRgroup() + "("
                    + (((Integer) templateMolecule.getAtom(rgroupNodeIndex).getProperty("EnumIndex")).intValue() + 1) + 
                    ")" + ":" + label);
        }
        
        return m;
    }

    /**
     * Copy 'rootIndex' property to the whole branch.
     * 
     * @param rgroupAtom The r-group atom in main molecule
     * @param enumerated The enumerated branch
     */
    private void copyRootIndex(MolAtom rgroupAtom, Molecule enumerated) {
        // Nothing is copied when the R-group atom has no rootIndex; otherwise every atom of the
        // branch gets the same value object.
        if (rgroupAtom.containsPropertyKey("rootIndex")) {
            Object rootIndexValue = rgroupAtom.getProperty("rootIndex");
            MolAtom[] atoms = enumerated.getAtomArray();
            for (MolAtom a : atoms) {
                a.putProperty("rootIndex", rootIndexValue);
            }
        }
    }
    
    @Override
    protected int getEnumeratorLabel() {
        // Returns the R-group's position in rgMolecule, not its R-group number.
        return rgroupIndex;
    }
}
