package beldetia.enumeration;

import beldetia.common.util.IntVector;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

public class ExpansionUtil {

    public static final int MAX_ENUM_COUNT = 10;

    private static final String ORIGINDEX = "ORIGINDEX";

    private static final String LINKNODE_ALLBONDS = "LINKNODE_ALLBONDS";
    private static final String LINKNODE_OUTERBONDS = "LINKNODE_OUTERBONDS";
    private static final String LINKNODE_REPETITIONS = "LINKNODE_REPETITIONS";

    private static final String HELPER = "HELPER";

    /**
     * Possible bond types for each bond type value. Bond lists have more
     * than one element, all other types map to themselves.
     */
    public static final int[][] BOND_TYPES = new int[0x10][];
    static {
        // Entries 0x0, 0x5, 0x6 and 0x7 list several types. Every other index maps to itself, so
        // isBondList is true only for those four.
        BOND_TYPES[0x0] = new int[]{1, 2, 3};
        BOND_TYPES[0x5] = new int[]{1, 2};
        BOND_TYPES[0x6] = new int[]{4, 1};
        BOND_TYPES[0x7] = new int[]{4, 2};
        for (int i = 0; i < BOND_TYPES.length; ++i) {
            if (BOND_TYPES[i] == null) {
                BOND_TYPES[i] = new int[]{i};
            }
        }
    }
    
    /**
     * Clones the given molecule and disables valence check on the clone.
     *
     * @param mol a {@link beldetia.struc.Molecule} object.
     * @return a {@link beldetia.struc.Molecule} object.
     */
    public static Molecule cloneMolecule(Molecule mol) {
        // The clone has valence checking off; the original is unchanged.
        Molecule clone = mol.cloneMolecule();
        clone.setValenceCheckEnabled(false);
        return clone;
    }

    /**
     * <p>cloneBond.</p>
     *
     * @param bond a {@link beldetia.struc.MolBond} object.
     * @param origAtom a {@link beldetia.struc.MolAtom} object.
     * @param atom a {@link beldetia.struc.MolAtom} object.
     * @param otherAtom a {@link beldetia.struc.MolAtom} object.
     * @return a {@link beldetia.struc.MolBond} object.
     */
    public static MolBond cloneBond(MolBond bond, MolAtom origAtom, MolAtom atom, MolAtom otherAtom) {
        // The clone keeps the bond's direction: atom takes origAtom's end.
        if (bond.getAtom1() == origAtom) {
            return bond.cloneBond(atom, otherAtom);
        } else {
            return bond.cloneBond(otherAtom, atom);
        }
    }

    /**
     * <p>countAttachments.</p>
     *
     * @param mol a {@link beldetia.struc.Molecule} object.
     * @return a int.
     */
    public static int countAttachments(Molecule mol) {
        return MolImportUtil.countAttachments(mol);
    }

    /**
     * <p>countAttachments.</p>
     *
     * @param atom a {@link beldetia.struc.MolAtom} object.
     * @return a int.
     */
    public static int countAttachments(MolAtom atom) {
        int count = 0;
        // Counts ligands with atno 138.
        for (int i=atom.getBondCount()-1;i>=0;i--) {
            if (atom.getLigand(i).getAtno()==138) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Inserts a new R-group fragment into the given core structure in place
     * of the given R-atom.
     *
     * @param core a {@link beldetia.struc.Molecule} object.
     * @param baseRatom a {@link beldetia.struc.MolAtom} object.
     * @param rgroup a {@link beldetia.struc.Molecule} object.
     * @param allowSuperatomProcess a boolean.
     * @throws IllegalArgumentException if any.
     */
    public static void insertRgroupMember(Molecule core, MolAtom baseRatom, Molecule rgroup,
            boolean allowSuperatomProcess) throws IllegalArgumentException {
        // R-atoms inside a multicenter group are rejected. The message gives the atom's 1-based
        // index in the graph union.
        if (getMulticenterSgroups(core, baseRatom).length > 0) {
            throw new IllegalArgumentException("R-atom in multicenter group: " + (core.getGraphUnion().indexOf(baseRatom) + 1));
        }
        
        MolBond[] linkBonds = new MolBond[baseRatom.getBondCount()];
        MolAtom[] outerAtoms = new MolAtom[linkBonds.length];
        MolAtom[][] ligands = new MolAtom[linkBonds.length][];
        // Bonds are stored by the R-atom's 1-based ligand order, so linkBonds[k] pairs with the
        // k-th attachment of the member. The orders must be distinct within 1..bond count, or a
        // slot stays null.
        for (int i=0;i<linkBonds.length;i++) {
            int index = baseRatom.getLigandOrder(baseRatom.getLigand(i)) - 1;
            linkBonds[index] = baseRatom.getBond(i);
            outerAtoms[index] = baseRatom.getLigand(i);
            if (outerAtoms[index].getAtno() == 134) {
                ligands[index] = MolImportUtil.getLigandsInOrder(outerAtoms[index]);
            }
            // Each outer atom's link-node data is saved before the R-atom is removed, because
            // removal shifts its bond indexes. restoreData rebinds it once the member is attached.
            storeData(core,outerAtoms[index]);
        }
        // A DataSgroup is never used as the parent for the new atoms.
        Sgroup sgroup = core.findSgroupOf(baseRatom);
        if (sgroup instanceof DataSgroup) {
            sgroup = null;
        }
        core.removeAtom(baseRatom);
        
        // PROCESS
        insertRgroupMember(core, baseRatom, rgroup, linkBonds, ligands, 
                allowSuperatomProcess, sgroup);
        
        // CLEANER
        for (int i=0;i<outerAtoms.length;i++) {
            if (outerAtoms[i] != null) {
                restoreData(core, outerAtoms[i]);
            }
        }
    }
    
    /**
     * Inserts a new R-group fragment into the given core structure in place
     * of the given, already removed R-atom.
     *
     * @param core a {@link beldetia.struc.Molecule} object.
     * @param baseRatom a {@link beldetia.struc.MolAtom} object.
     * @param rgroup a {@link beldetia.struc.Molecule} object.
     * @param linkBonds an array of {@link beldetia.struc.MolBond} objects.
     * @param ligands an array of {@link beldetia.struc.MolAtom} objects.
     * @param allowSuperatomProcess a boolean.
     * @param sgroup a {@link beldetia.struc.Sgroup} object.
     * @throws IllegalArgumentException if any.
     */
    public static void insertRgroupMember(Molecule core, MolAtom baseRatom, 
            Molecule rgroup, MolBond[] linkBonds, MolAtom[][] ligands, 
            boolean allowSuperatomProcess, Sgroup sgroup) 
            throws IllegalArgumentException {
        // baseRatom has already been removed, but its bonds still name it as an end.
        MolAtom[] baseAtoms = new MolAtom[linkBonds.length]; // outer atoms
        for (int i=baseAtoms.length-1;i>=0;--i) {
            baseAtoms[i] = linkBonds[i].getOtherAtom(baseRatom);
        }
        
        // find or add rgroup attachments on the rgroup's root representation
        MolAtom[] attachments = MolImportUtil.getAttachments(rgroup);
        // Every attachment must have exactly one ligand, and that ligand must not have atno 138
        // itself.
        for (int i=0;i<attachments.length;i++) {
            MolAtom at = attachments[i];
            if (at.getBondCount() != 1) {
                throw new IllegalArgumentException("R" + baseRatom.getRgroup() + ": R-group attachments should have exactly one ligand.");
            } else if (at.getLigand(0).getAtno() == 138) {
                throw new IllegalArgumentException("R" + baseRatom.getRgroup() + ": bond with both end-atoms being attachment is not allowed.");
            }
        }
        MolAtom[] innerAtoms = new MolAtom[baseAtoms.length]; // ligands of attachments
        // Attachments beyond the bond count are removed from the member. With 3 attachments and 2
        // bonds, the third is dropped.
        if (attachments.length >= baseAtoms.length) {
            for (int i=0;i<baseAtoms.length;i++) {
                innerAtoms[i] = attachments[i].getLigand(0);
            }
            for (int i=baseAtoms.length;i<attachments.length;i++) {
                rgroup.removeAtom(attachments[i]);
            }
        } else if (rgroup.getAtomCount()-attachments.length != 1) {
            StringBuilder sb = new StringBuilder();
            sb.append("Inconsistent R-group attachment data for R");
            sb.append(baseRatom.getRgroup());
            sb.append("\n");
            sb.append("attachments.length = ");
            sb.append(attachments.length);
            sb.append("\n");
            sb.append("innerAtoms.length = ");
            sb.append(innerAtoms.length);
            sb.append("\n");
            sb.append("outerAtoms.length = ");
            sb.append(baseAtoms.length);
            throw new IllegalArgumentException(sb.toString());
        } else {
            for (int i=0;i<attachments.length;i++) {
                rgroup.removeAtom(attachments[i]);
            }
            MolAtom repr = rgroup.getAtom(0); // representative atom for all attachments
            Arrays.fill(innerAtoms, repr);
            attachments = new MolAtom[innerAtoms.length];
            for (int i=0;i<attachments.length;++i) {
                attachments[i] = repr.addRgroupAttachmentPoint(i+1, 1);
            }
        }
        
        // transformation
        if (allowSuperatomProcess && innerAtoms.length != 0 && baseAtoms.length != 0) {
            transformRgroupMember(core, baseRatom, rgroup, innerAtoms, baseAtoms);
        }
        
        // fuse rgroup
        core.fuse(rgroup, false);
        // Fused atoms join the R-atom's enclosing sgroup.
        if (sgroup != null) { // readd atoms to supergroup if possible
            for (int i=rgroup.getAtomCount()-1;i>=0;--i) {
                core.setSgroupParent(rgroup.getAtom(i), sgroup, true);
            }
        }
        
        // add bonds
        for (int i=0;i<linkBonds.length;i++) {
            MolAtom[] ligandsInner = null;
            if (innerAtoms[i].getAtno() == 134) {
                ligandsInner = MolImportUtil.getLigandsInOrder(innerAtoms[i]);
            }
            // setSeq and the inner atom's ligand order are read before the attachment is removed,
            // because both depend on its bond.
            int setSeq = getSetSeq(attachments[i]);
            core.removeAtom(attachments[i]);
            // The new bond keeps the original direction, with the inner atom at the end where the
            // R-atom was.
            MolBond bond = cloneBond(linkBonds[i], baseAtoms[i], baseAtoms[i], innerAtoms[i]);
            if (setSeq != 0) { // required for connectivity of bonds with helpers
                bond.setSetSeq(setSeq);
            }
            core.add(bond);
            if (ligandsInner != null) {
                // fix ligand order
                replace(ligandsInner, attachments[i], baseAtoms[i]);
                boolean success = MolImportUtil.setLigandOrders(innerAtoms[i], ligandsInner);
                assert success;
            }
            if (ligands != null && ligands[i] != null) {
                replace(ligands[i], baseRatom, innerAtoms[i]);
                boolean success = MolImportUtil.setLigandOrders(baseAtoms[i], ligands[i]);
                assert success;
            }
        }
        
        // When the first two attachments sit on one atom and it passes isSpecialAromatic, one
        // implicit H is taken away, never going below 0.
        if (innerAtoms.length >= 2 && innerAtoms[0].equals(innerAtoms[1]) 
                && isSpecialAromatic(innerAtoms[0])) {
            innerAtoms[0].setImplicitHcount(Math.max(innerAtoms[0].getImplicitHcount() - 1, 0));
        }
    }

    /**
     * setSeq is kept only when the attachment's ligand is a helper atom.
     */
    private static int getSetSeq(MolAtom attachment) {
        return isHelperAtom(attachment.getLigand(0)) ? attachment.getBond(0).getSetSeq() : 0;
    }
    
    /**
     * Replaces the specified element. Returns the index of the replaced element
     * or -1.
     *
     * @param array an array of {@link beldetia.struc.MolAtom} objects.
     * @param oldAtom a {@link beldetia.struc.MolAtom} object.
     * @param newAtom a {@link beldetia.struc.MolAtom} object.
     * @return a int.
     */
    public static int replace(MolAtom[] array, MolAtom oldAtom, MolAtom newAtom) {
        // Matches by identity and replaces only the first match.
        for (int i=0; i < array.length; i++) {
            if (array[i] == oldAtom) {
                array[i] = newAtom;
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Specifies whether the provided atom is a N, P or negatively charged C
     * atom with at least two aromatic bonds.
     *
     * @param atom a {@link beldetia.struc.MolAtom} object.
     * @return a boolean.
     */
    public static boolean isSpecialAromatic(MolAtom atom) {
        int atno = atom.getAtno();
        int aromCount = 0;
        // && binds tighter than ||, so the charge test applies to carbon only.
        if (atno == 7 || atno == 15 || atno == 6 && atom.getCharge() == -1) {
            for (int i=atom.getBondCount() - 1; i >= 0; --i) {
                if (atom.getBond(i).getType() == MolBond.AROMATIC) {
                    ++aromCount;
                }
            }
        }
        return aromCount >= 2;
    }
    
    private static void transformRgroupMember(Molecule core, MolAtom baseRatom,
            Molecule rgroup, MolAtom[] innerAtoms, MolAtom[] baseAtoms) {
        // The translation puts the superatom, when the inner atom is in a superatom sgroup, or the
        // inner atom itself onto the R-atom's position.
        SuperatomSgroup sgroup = MolImportUtil.getContainingSuperatomSgroup(innerAtoms[0]);
        MolAtom innerCenter = sgroup != null ? sgroup.getSuperAtom() : innerAtoms[0];
        CTransform3D transform = new CTransform3D();
        transform.setTranslation(
                baseRatom.getX() - innerCenter.getX(),
                baseRatom.getY() - innerCenter.getY(),
                baseRatom.getZ() - innerCenter.getZ());
        rgroup.transform(transform);
        if (baseAtoms.length <= 1) {
            return;
        }
        // Fragments are computed before the member is fused, so they cover only core atoms. The
        // fragment of the first non-null base atom stays put; a base atom in any other fragment
        // moves that fragment by its inner atom's offset from the R-atom.
        int[] frags = core.getFragIds(1);
        int i = 0;
        while (i < baseAtoms.length && baseAtoms[i] == null) {
            ++i;
        }
        if (i == baseAtoms.length) {
            return;
        }
        int frag1Id = frags[core.indexOf(baseAtoms[i])];
        for (int j=i+1;j<baseAtoms.length;j++) {
            if (baseAtoms[j] != null) {
                int fragId = frags[core.indexOf(baseAtoms[j])];
                if (fragId != frag1Id) {
                    SelectionMolecule frag = new SelectionMolecule();
                    core.findFragById(fragId, 1, frag);
                    transform = new CTransform3D();
                    transform.setTranslation(
                            innerAtoms[j].getX() - baseRatom.getX(),
                            innerAtoms[j].getY() - baseRatom.getY(),
                            innerAtoms[j].getZ() - baseRatom.getZ());
                    frag.transform(transform);
                }
            }
        }
    }

    /**
     * <p>getLinkBonds.</p>
     *
     * @param mol a {@link beldetia.struc.Molecule} object.
     * @param linkNode a {@link beldetia.struc.MolAtom} object.
     * @return an array of {@link beldetia.struc.MolBond} objects.
     */
    public static MolBond[] getLinkBonds(Molecule mol, MolAtom linkNode) {
        // The first two entries are the bonds to outer atoms 0 and 1. The third is whichever has
        // the smaller type, bond1 on a tie, and joins the repeated copies.
        MolBond bond1 = linkNode.getBond(linkNode.getLinkNodeOuterAtom(0));
        MolBond bond2 = linkNode.getBond(linkNode.getLinkNodeOuterAtom(1));
        MolBond bond12 = bond1;
        if (bond12.getType() > bond2.getType()) {
            bond12 = bond2;
        }
        return new MolBond[]{bond1, bond2, bond12};
    }

    /**
     * <p>insertLinkPart.</p>
     *
     * @param mol a {@link beldetia.struc.Molecule} object.
     * @param linkNode a {@link beldetia.struc.MolAtom} object.
     * @param repetitions a int.
     * @throws IllegalArgumentException if any.
     */
    public static void insertLinkPart(Molecule mol, MolAtom linkNode, int repetitions) 
            throws IllegalArgumentException {
        insertLinkPart(mol, linkNode, repetitions, null);
    }

    /**
     * <p>insertLinkPart.</p>
     *
     * @param mol a {@link beldetia.struc.Molecule} object.
     * @param linkNode a {@link beldetia.struc.MolAtom} object.
     * @param repetitions a int.
     * @param setSeqEnabled a boolean.
     * @throws IllegalArgumentException if any.
     */
    public static void insertLinkPart(Molecule mol, MolAtom linkNode, int repetitions, boolean setSeqEnabled) 
            throws IllegalArgumentException {
        insertLinkPart(mol, linkNode, repetitions, null, setSeqEnabled);
    }
    
    /**
     * <p>insertLinkPart.</p>
     *
     * @param mol a {@link beldetia.struc.Molecule} object.
     * @param linkNode a {@link beldetia.struc.MolAtom} object.
     * @param repetitions a int.
     * @param linkPart a {@link beldetia.struc.SelectionMolecule} object.
     * @throws IllegalArgumentException if any.
     */
    public static void insertLinkPart(Molecule mol, MolAtom linkNode, int repetitions, SelectionMolecule linkPart)
            throws IllegalArgumentException {
        insertLinkPart(mol, linkNode, repetitions, linkPart, false);
    }
    
    
    private static final String LIGAND_INDEX = "LIGAND_INDEX";
    
    /**
     * <p>insertLinkPart.</p>
     *
     * @param mol a {@link beldetia.struc.Molecule} object.
     * @param linkNode a {@link beldetia.struc.MolAtom} object.
     * @param repetitionCount a int.
     * @param linkPart a {@link beldetia.struc.SelectionMolecule} object.
     * @param setSeqEnabled a boolean.
     * @throws IllegalArgumentException if any.
     */
    public static void insertLinkPart(Molecule mol, MolAtom linkNode, int repetitionCount, 
            SelectionMolecule linkPart, boolean setSeqEnabled)
            throws IllegalArgumentException {
        // init some data
        MolBond[] linkBonds = getLinkBonds(mol, linkNode);
        MolBond bondX = linkBonds[0];
        MolBond bondY = linkBonds[1];
        MolBond bondN = linkBonds[2];
        MolAtom atomX = bondX.getOtherAtom(linkNode);
        MolAtom atomY = bondY.getOtherAtom(linkNode);
        int linkNodeIndex = mol.indexOf(linkNode);
        int atomXIndex = mol.indexOf(atomX);
        int atomYIndex = mol.indexOf(atomY);
        MolAtom[] ligandsX = atomX.getAtno() == 134 ? 
                MolImportUtil.getLigandsInOrder(atomX) : null;
        MolAtom[] ligandsY = atomY.getAtno() == 134 ? 
                MolImportUtil.getLigandsInOrder(atomY) : null;
        MolAtom[] ligandsN = linkNode.getAtno() == 134 ? 
                MolImportUtil.getLigandsInOrder(linkNode) : null;
        // indexX and indexY are the slots of atomX and atomY in linkNode's ligand order. Every
        // other ligand records its slot in LIGAND_INDEX.
        int indexX = -1; // position of atomX and atomY in ligands[] of linkNode
        int indexY = -1;
        if (ligandsN != null) {
            for (int i=0;i<ligandsN.length;i++) {
                if (ligandsN[i] == atomX) {
                    indexX = i;
                } else if (ligandsN[i] == atomY) {
                    indexY = i;
                } else {
                    ligandsN[i].putProperty(LIGAND_INDEX, i);
                }
            }
        }
        
        // delete linkNode from molecule -- bond are restored at the end
        linkNode.setMaxRepetitions(1);
        linkNode.setMinRepetitions(1);
        linkNode.setLinkNodeOuterAtom(0, -1);
        linkNode.setLinkNodeOuterAtom(1, -1);
        // atomX and atomY may be link nodes themselves. Their data is saved before their bonds to
        // linkNode go and is restored at the end.
        storeData(mol,atomX);
        storeData(mol,atomY);
        // Removing both bonds cuts the repeated fragment loose. If linkNode's fragment still holds
        // atomX or atomY, the part to repeat is undefined and the call throws.
        mol.removeBond(bondX);
        mol.removeBond(bondY);
        MulticenterSgroup[] sgroups = getMulticenterSgroups(mol, linkNode);
        boolean[] sgroupControls = new boolean[sgroups.length];
        
        // Form a copy of mol and linkNode to determine the fragment to be repeated.
        Molecule clone = mol.cloneMolecule();
        MolAtom cloneLinkNode = clone.getAtom(linkNodeIndex);
        MulticenterSgroup[] sgroups2 = getMulticenterSgroups(clone, cloneLinkNode);
        // linkNode leaves its multicenter groups, in mol and in the copy, while fragments are
        // computed; it rejoins them before insertion starts.
        for (int j=0;j<sgroups.length;j++) {
            sgroups[j].removeAtom(linkNode);
            sgroups2[j].removeAtom(cloneLinkNode);
        }
        Sgroup sgroup = mol.findSgroupOf(linkNode);
        if (sgroup instanceof DataSgroup) {
            sgroup = null;
        }
        
        // search for fragment to be repeated
        int[] frags = mol.getFragIds(1);
        int fragN = frags[linkNodeIndex];
        int fragX = frags[atomXIndex];
        int fragY = frags[atomYIndex];
        if (fragN == fragX || fragN == fragY) {
            throw new IllegalArgumentException("Link-node repetition fragment is not well defined.");
        }
        Molecule linkFrag = new Molecule();
        clone.findFrag(linkNodeIndex, 1, linkFrag);
        if (sgroup != null && containedInMolecule(sgroup,linkFrag)) {
            sgroup = null;
        }
        // Sgroups not wholly inside linkFrag are ungrouped in linkFrag only. They are collected
        // first and ungrouped in a second pass, because ungrouping shifts sgroup indexes.
        Sgroup[] lFragSgroups = new Sgroup[linkFrag.getSgroupCount()];
        for (int j=linkFrag.getSgroupCount()-1;j>=0;--j) {
            if (!containedInMolecule(linkFrag.getSgroup(j),linkFrag)) {
                lFragSgroups[j] = linkFrag.getSgroup(j);
            }
        }
        for (int j=lFragSgroups.length-1;j>=0;--j) {
            if (lFragSgroups[j] != null) {
                linkFrag.ungroupSgroup(lFragSgroups[j]);
            }
        }
        
        // Atoms with setSeq 0 take linkNode's setSeq, every bond gets 63, and every superatom gets
        // linkNode's setSeq.
        if (setSeqEnabled) {
            int setSeq = linkNode.getSetSeq();
            for (int i=linkFrag.getAtomCount()-1;i>=0;--i) {
                if (linkFrag.getAtom(i).getSetSeq() == 0) {
                    linkFrag.getAtom(i).setSetSeq(setSeq);
                }
            }
            for (int i=linkFrag.getBondCount()-1;i>=0;--i) {
                linkFrag.getBond(i).setSetSeq(63);
            }
            for (int i=linkFrag.getSgroupCount()-1;i>=0;--i) {
                Sgroup sgroup1 = linkFrag.getSgroup(i);
                if (sgroup1 instanceof SuperatomSgroup) {
                    ((SuperatomSgroup)sgroup1).getSuperAtom().setSetSeq(setSeq);
                }
            }
        }
        // search for outer atoms of multicenter groups
        boolean sgroupOuterAtomExists = false;
        // Each multicenter group must lie entirely inside the link fragment or entirely outside
        // it; a mix throws. Groups outside get every new insert point added to them.
        for (int i=0;i<sgroups2.length;i++) {
            boolean outerAtomExists = false;
            for (int j=sgroups2[i].getAtomCount()-1;j>=0;j--) {
                if (linkFrag.indexOf(sgroups2[i].getAtom(j)) != -1) {
                    sgroupControls[i] = true;
                } else {
                    outerAtomExists = true;
                }
            }
            if (outerAtomExists && sgroupControls[i]) {
                throw new IllegalArgumentException(
                        "Illegal multicenter sgroup: contains both link fragment atom and outer atom.");
            }
            if (!sgroupControls[i]) {
                sgroupOuterAtomExists = true;
            }
        }
        SelectionMolecule origLinkFrag = null;
        // origLinkFrag is the fragment as it is in mol; linkPart is seeded with it, so linkPart
        // ends up holding every repeated fragment.
        if (sgroupOuterAtomExists || linkPart != null) {
            origLinkFrag = new SelectionMolecule();
            mol.findFrag(linkNodeIndex, 1, origLinkFrag);
        }
        
        int cloneLinkNodeIndex = linkFrag.indexOf(cloneLinkNode);
        MolAtom prevInsertPoint = linkNode;
        
        // Restore the atoms and bonds having been removed from linkNode:
        for (int i=0;i<sgroups.length;i++) {
            sgroups[i].add(linkNode);
            sgroups2[i].add(cloneLinkNode);
        }
        if (linkPart != null) {
            linkPart.fuse(origLinkFrag, false); // linkPart as root
        }
        // bondX goes back at once, so the original linkNode stays bonded to atomX. bondY is
        // re-created at the end against the last insert point.
        mol.add(bondX);
        if (ligandsX != null) {
            MolImportUtil.setLigandOrders(atomX, ligandsX);
        }
        

        // repeat insertion of linkFrag
        for (int i=1;i<repetitionCount;i++) {
            Molecule insertedFrag = linkFrag;
            if (i<repetitionCount-1) { //if not the last occurrence
                // create a new copy of linkFrag 
                insertedFrag = linkFrag.cloneMolecule(); 
            }
            MolAtom inserter = insertedFrag.getAtom(cloneLinkNodeIndex); // new insert point

            // insert inserter into the structure
            MolBond copy = bondN.cloneBond(inserter, prevInsertPoint);
            copy.setFlags(0, 48);
            if (linkPart != null) {
                linkPart.fuse(insertedFrag, false);
            }
            mol.fuse(insertedFrag, false);
            mol.add(copy);
            
            // The new insert point takes atomY's slot in the previous point's ligand order.
            if (ligandsN != null) {
                // set correct ligand order
                ligandsN[indexY] = inserter;
                MolImportUtil.setLigandOrders(prevInsertPoint, ligandsN);
            }
            
            if (sgroup != null) {
                for (int j=insertedFrag.getAtomCount()-1;j>=0;--j) {
                    mol.setSgroupParent(insertedFrag.getAtom(j), sgroup, true);
                }
            }
            // the inserted atom joins the multicenter groups lying outside the link fragment
            for (int j=0;j<sgroups.length;j++) {
                if (!sgroupControls[j]) {
                    sgroups[j].add(inserter);
                }
            }
            
            // ligandsN is reused as the new point's order: prevInsertPoint takes atomX's slot and
            // other ligands go back to the slot in their LIGAND_INDEX. Every ligand of inserter
            // except prevInsertPoint must therefore carry that property.
            if (ligandsN != null) {
                // prepare the ligand order of the new insert point
                ligandsN[indexX] = prevInsertPoint;
                for (int j=inserter.getBondCount()-1;j>=0;--j) {
                    MolAtom ligand = inserter.getLigand(j);
                    if (ligand != prevInsertPoint) {
                        ligandsN[((Integer) ligand.getProperty(LIGAND_INDEX)).intValue()] = ligand;
                    }
                }
            }
            
            prevInsertPoint = inserter;
        }
        
        // bondY is re-created from the last insert point to atomY, keeping its direction.
        mol.add(cloneBond(bondY, atomY, atomY, prevInsertPoint));
        if (ligandsN != null) {
            // correcting the last insert point
            ligandsN[indexY] = atomY;
            MolImportUtil.setLigandOrders(prevInsertPoint, ligandsN);
            // remove temporary properties
            for (int i=mol.getAtomCount()-1;i>=0;i--) {
                mol.getAtom(i).removeProperty(LIGAND_INDEX);
            }
        }
        if (ligandsY != null) {
            replace(ligandsY, linkNode, prevInsertPoint);
            MolImportUtil.setLigandOrders(atomY, ligandsY);
        }
        
        // Restore atomX and atomY data:
        restoreData(mol,atomX);
        restoreData(mol,atomY);
    }
    
    /** 
     * Returns the bonds crossing the repeating unit (xbonds) and their corresponding 
     * bonds (xbond correspondence) in an array. If the Sgroup has no bond
     * correspondence, two-element arrays are built from its two crossing bonds.
     *
     * @param sgroup a {@link beldetia.struc.sgroup.RepeatingUnitSgroup} object.
     * @return an array of two-dimensional {@link beldetia.struc.MolBond} objects.
     */
    public static MolBond[][] getXBonds(RepeatingUnitSgroup sgroup) {
        MolBond[] xbonds = null;
        MolBond[] xbondCorrespondence = sgroup.getBondCorrespondence();
        // Without correspondence data only exactly two crossing bonds give a result; any other
        // count leaves both arrays null. Connectivity 1 pairs bonds[1] with bonds[0] on both
        // sides; otherwise each bond pairs with itself.
        if (xbondCorrespondence == null) {
            MolBond[] bonds = sgroup.findCrossingBonds();
            if (bonds.length == 2) {
                if (sgroup.getConnectivity() == 1) {
                    xbonds = new MolBond[]{bonds[1], bonds[1]};
                    xbondCorrespondence = new MolBond[]{bonds[0], bonds[0]}; 
                } else {
                    xbonds = new MolBond[]{bonds[0], bonds[1]};
                    xbondCorrespondence = new MolBond[]{bonds[0], bonds[1]};
                }
            }
        } else {
            // With correspondence data xbonds gets four entries, built from the tail bonds by
            // which head bond xbondCorrespondence[1] matches.
            MolBond[] headBonds = sgroup.getHeadCrossingBonds();
            MolBond[] tailBonds = sgroup.getTailCrossingBonds();
            if (xbondCorrespondence[1] == headBonds[0]) {
                xbonds = new MolBond[]{
                    tailBonds[0], tailBonds[0], tailBonds[1], tailBonds[1]};
            } else if (xbondCorrespondence[1] == headBonds[1]) {
                xbonds = new MolBond[]{
                    tailBonds[0], tailBonds[1], tailBonds[1], tailBonds[0]};
            } else {
                xbonds = new MolBond[]{xbondCorrespondence[0], 
                    xbondCorrespondence[1], 
                    xbondCorrespondence[2], 
                    xbondCorrespondence[3]};
            }
        }
        return new MolBond[][]{xbonds, xbondCorrespondence};
    }

    
    private static boolean containedInMolecule(Sgroup sgroup, Molecule mol) {
        for (int i=sgroup.getAtomCount()-1;i>=0;--i) {
            if (mol.indexOf(sgroup.getAtom(i)) == -1) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * <p>insertRepeatingPart.</p>
     *
     * @param mol a {@link beldetia.struc.Molecule} object.
     * @param sgroup a {@link beldetia.struc.sgroup.RepeatingUnitSgroup} object.
     * @param repetitionCount a int.
     * @throws IllegalArgumentException if any.
     */
    public static void insertRepeatingPart(Molecule mol, RepeatingUnitSgroup sgroup, int repetitionCount)
        throws IllegalArgumentException {
        insertRepeatingPart(mol, sgroup, repetitionCount, null);
    }
    
    /**
     * <p>insertRepeatingPart.</p>
     *
     * @param mol a {@link beldetia.struc.Molecule} object.
     * @param sgroup a {@link beldetia.struc.sgroup.RepeatingUnitSgroup} object.
     * @param repetitionCount a int.
     * @param topology a {@link beldetia.struc.SelectionMolecule} object.
     * @throws IllegalArgumentException if any.
     */
    public static void insertRepeatingPart(Molecule mol, RepeatingUnitSgroup sgroup, int repetitionCount,
            SelectionMolecule topology) throws IllegalArgumentException {
        MolBond[][] x = getXBonds(sgroup);
        MolBond[] xbonds = x[0];
        MolBond[] xbondCorrespondence = x[1];
        MoleculeGraph repgraph = sgroup.getSgroupGraph();
        MolAtom[] headAtoms = xbonds != null ?
            sgroup.getCrossingAtoms(xbonds) : null;
        MolAtom[] tailAtoms = xbondCorrespondence != null ?
                sgroup.getCrossingAtoms(xbondCorrespondence) : null;
        // Crossing bonds and atoms are read before the sgroup is ungrouped.
        mol.ungroupSgroup(sgroup, 0);
        insertRepeatingPart(mol, repgraph, repetitionCount, topology, xbonds, headAtoms, xbondCorrespondence, tailAtoms);
    }

    
    /**
     * <p>insertRepeatingPart.</p>
     *
     * @param mol a {@link beldetia.struc.Molecule} object.
     * @param repeatingUnit a {@link beldetia.struc.MoleculeGraph} object. Representation of the repeating unit.
     * @param repetitionCount the number of repetitions.
     * @param topology a {@link beldetia.struc.SelectionMolecule} object. Collects the inserted repeating units if not null.
     * @param xbonds an array of {@link beldetia.struc.MolBond} objects. Bonds attaching repeating unit to tail in some iteration.
     * @param headAtoms an array of {@link beldetia.struc.MolAtom} objects. Atoms in repeating unit connected to "xbonds".
     * @param xbondCorrespondence an array of {@link beldetia.struc.MolBond} objects. Bonds of repeating unit connected to 
     * "xbonds" to be replaced by bonds (connecting repeating units) in structure.
     * @param tailAtoms an array of {@link beldetia.struc.MolAtom} objects. Atoms in repeating unit connected to bonds 
     * in "xbondCorrespondence".
     * @throws IllegalArgumentException if any.
     */
    public static void insertRepeatingPart(
            Molecule mol, MoleculeGraph repeatingUnit, int repetitionCount, SelectionMolecule topology,
            MolBond[] xbonds, MolAtom[] headAtoms, MolBond[] xbondCorrespondence, MolAtom[] tailAtoms)
            throws IllegalArgumentException {
        // Store the original atom indexes
        for (int i=repeatingUnit.getAtomCount()-1;i>=0;i--) {
            // ORIGINDEX tags each unit atom with its position in repeatingUnit, so that copies and
            // the ligand-order restore can map atoms back to their originals. The tag is removed
            // from every atom of mol at the end.
            repeatingUnit.getAtom(i).putProperty(ORIGINDEX, Integer.valueOf(i));
        }
        int[] headIndexes = null;
        int[] tailIndexes = null;
        int[] fromAtoms = new int[repeatingUnit.getAtomCount()];
        // A null xbonds makes the unit a monomer: copies are fused with no connecting bonds. Four
        // xbonds add a second pair of attachment atoms, the R side, which is joined in parallel
        // with the L side.
        boolean monomer = xbonds == null;
        boolean LatomExists = !monomer && xbonds.length == 4;
        ArrayList<MolAtom> rgroupAtoms = new ArrayList<>();
        Hashtable<Integer, MolAtom[]> rgroupData = new Hashtable<>();
        if (repetitionCount > 0) {
            if (!monomer) {
                // Link-node data and ligand order of the unit's boundary atoms are saved before
                // any bond is removed, because removal shifts bond indexes. Copies get the same
                // data through updateData.
                storeRepunitData(mol, rgroupAtoms, rgroupData, tailAtoms[0]);
                if (headAtoms[1] != tailAtoms[0]) {
                    storeRepunitData(mol, rgroupAtoms, rgroupData, headAtoms[1]);
                }
            }
            if (LatomExists) {
                if (!rgroupAtoms.contains(tailAtoms[2])) {
                    storeRepunitData(mol, rgroupAtoms, rgroupData, tailAtoms[2]);
                }
                if (!rgroupAtoms.contains(headAtoms[3])) {
                    storeRepunitData(mol, rgroupAtoms, rgroupData, headAtoms[3]);
                }
            }
        }
        MolAtom bottomAtom = null;
        MolAtom[] bottomLigands = null;
        if (!monomer) {
            bottomAtom = xbonds[1].getOtherAtom(headAtoms[1]);
            storeData(mol,bottomAtom);
            if (bottomAtom.getAtno() == 134) {
                bottomLigands = MolImportUtil.getLigandsInOrder(bottomAtom); 
            }
            // The bond to the atom below the unit is removed here. It is re-created as tailLbond
            // by the last pass, or bridged over when repetitionCount is 0.
            mol.removeBond(xbonds[1]);
        }
        MolAtom bottomRatom = null;
        MolAtom[] bottomRligands = null;
        if (LatomExists) {
            bottomRatom = xbonds[3].getOtherAtom(headAtoms[3]);
            storeData(mol,bottomRatom);
            if (bottomRatom.getAtno() == 134) {
                bottomRligands = MolImportUtil.getLigandsInOrder(bottomRatom);
            }
            mol.removeBond(xbonds[3]);
        }
        if (repetitionCount > 0 && topology != null) {
            topology.fuse(repeatingUnit, false);
        }
        MoleculeGraph kthUnit = null;
        boolean kthBlock = true;
        MolAtom tailLatom = monomer ? null : headAtoms[1];
        MolAtom tailRatom = LatomExists ? headAtoms[3] : null;
        MolAtom kthLatom = null;
        MolAtom kthRatom = null;
        MolBond tailLbond = null;
        MolBond tailRbond = null;
        int[] indexes = null;
        // With zero repetitions the whole unit is deleted and the atoms on either side of it are
        // joined directly by a clone of xbonds[1]. No bond is made when both sides are the same
        // atom, since that bond would run from the atom to itself.
        if (repetitionCount == 0) {
            MolAtom[] ligandslatom = null;
            MolAtom[] ligandsratom = null;
            if (!monomer) {
                tailLatom = xbonds[0].getOtherAtom(headAtoms[0]);
                kthLatom = bottomAtom;
                if (tailLatom.getAtno() == 134) {
                    ligandslatom = MolImportUtil.getLigandsInOrder(tailLatom);
                }
                if (LatomExists) {
                    tailRatom = xbonds[2].getOtherAtom(headAtoms[2]);
                    kthRatom = bottomRatom;
                    if (tailRatom.getAtno() == 134) {
                        ligandsratom = MolImportUtil.getLigandsInOrder(tailRatom);
                    }
                }
            }
            for (int i=repeatingUnit.getAtomCount()-1;i>=0;i--) {
                mol.removeAtom(repeatingUnit.getAtom(i));
            }
            if (!monomer) {
                if (tailLatom != kthLatom && (!LatomExists || tailRatom != kthLatom)) {
                    tailLbond = xbonds[1].cloneBond(tailLatom, kthLatom);
                    tailLbond.setFlags(0, 48);
                }
                if (tailRatom != kthRatom && tailRatom != kthLatom) {
                    tailRbond = xbonds[3].cloneBond(tailRatom, kthRatom);
                    tailRbond.setFlags(0, 48);
                }
                if (tailLbond != null) {
                    mol.add(tailLbond);
                }
                if (LatomExists && tailRbond != null) {
                    mol.add(tailRbond);
                }
                if (ligandslatom != null) {
                    restoreRLigandData(tailLatom,ligandslatom);
                }
                if (ligandsratom != null) {
                    restoreRLigandData(tailRatom,ligandsratom);
                }
            }
        }
        // REPEAT
        for (int iteration = repetitionCount; iteration > 0; iteration--) {
            if (iteration > 1) { // not the last occurrence
                getAtomIndexes(fromAtoms, repeatingUnit, mol);
                kthUnit = new Molecule();
                // For an RgMolecule the unit is copied from its root.
                Molecule source = mol instanceof RgMolecule ? ((RgMolecule)mol).getRoot() : mol;
                source.clonecopy(fromAtoms, kthUnit);
                // The map from ORIGINDEX to position in the copy is built from the first copy only
                // and reused for all later copies. This relies on every copy having the same atom
                // order.
                if (!monomer && headIndexes == null) {
                    indexes = new int[kthUnit.getAtomCount()];
                    for (int i = kthUnit.getAtomCount() - 1; i >= 0; --i) {
                        indexes[((Integer) kthUnit.getAtom(i).getProperty(ORIGINDEX)).intValue()] = i;
                    }
                    headIndexes = getAtomIndexes(headAtoms, kthUnit, indexes);
                    tailIndexes = getAtomIndexes(tailAtoms, kthUnit, indexes);
                }
                if (!monomer) {
                    kthLatom = kthBlock ? kthUnit.getAtom(headIndexes[0]) : kthUnit.getAtom(tailIndexes[0]);
                }
            } else {    // last occurrence
                kthLatom = bottomAtom;
            }
            if (!monomer) {
                tailLbond = kthBlock ? xbonds[1].cloneBond(tailLatom, kthLatom) 
                                     : xbondCorrespondence[1].cloneBond(tailLatom, kthLatom);
                tailLbond.setFlags(0, 48); // set default style
            }
            if (LatomExists) {
                MolAtom nextRatom;
                if (iteration > 1) {
                    nextRatom = kthBlock ? kthUnit.getAtom(headIndexes[2]) 
                                         : kthUnit.getAtom(tailIndexes[2]);
                } else { // last occurrence
                    nextRatom = bottomRatom;
                }
                tailRbond = kthBlock ? xbonds[3].cloneBond(tailRatom, nextRatom)
                                     : xbondCorrespondence[3].cloneBond(tailRatom, nextRatom);
                tailRbond.setFlags(0, 48); // set default style
            }
            if (iteration > 1) {
                if (!monomer) {
                    tailLatom = kthBlock ? kthUnit.getAtom(tailIndexes[1]) 
                                         : kthUnit.getAtom(headIndexes[1]);
                    tailRatom = LatomExists ? (kthBlock ? kthUnit.getAtom(tailIndexes[3]) 
                                                         : kthUnit.getAtom(headIndexes[3])) : null;
                    // update link node data of the copied atoms
                    updateData(tailAtoms[0], repeatingUnit, kthUnit.getAtom(tailIndexes[0]), kthUnit, indexes, rgroupAtoms);
                    // Skips atoms that coincide with one already updated, so no atom is added
                    // twice to rgroupAtoms.
                    if (headIndexes[1] != tailIndexes[0]) {
                        updateData(headAtoms[1], repeatingUnit, kthUnit.getAtom(headIndexes[1]), kthUnit, indexes, rgroupAtoms);
                    }
                    if (LatomExists) {
                        if (tailIndexes[2] != tailIndexes[0]) {
                            updateData(tailAtoms[2], repeatingUnit, kthUnit.getAtom(tailIndexes[2]), kthUnit, indexes, rgroupAtoms);
                        }
                        if (headIndexes[3] != tailIndexes[2] && headIndexes[3] != headIndexes[1]) {
                            updateData(headAtoms[3], repeatingUnit, kthUnit.getAtom(headIndexes[3]), kthUnit, indexes, rgroupAtoms);
                        }
                    }
                }
                mol.fuse(kthUnit, false);
                if (topology != null) {
                    topology.fuse(kthUnit, false);
                }
            }
            if (!monomer) {
                mol.add(tailLbond);
                if (LatomExists) {
                    mol.add(tailRbond);
                }
            }
            // Flips after every pass, so successive copies are joined alternately through their
            // head atoms and through their tail atoms. The bond cloned for the join alternates
            // between xbonds and xbondCorrespondence.
            kthBlock = !kthBlock;
        }
        if (!monomer) {
            for (MolAtom atom : rgroupAtoms) {
                restoreData(mol,atom);
            }
            restoreData(mol,bottomAtom);
            if (bottomRatom != null) {
                restoreData(mol, bottomRatom);
            }
            // Ligand orders of the boundary atoms are restored last, once every new bond exists.
            restoreRLigandData(rgroupData, rgroupAtoms, bottomAtom, bottomLigands, bottomRatom, bottomRligands);
        }
        // getAtom may return null here, so each entry is checked.
        for (int i=mol.getAtomCount()-1;i>=0;--i) {
            MolAtom a = mol.getAtom(i);
            if (a != null) {
                a.removeProperty(ORIGINDEX);
            }
        }
    }
    
    /**
     * Saves link-node data and, for atno 134, the ligand order keyed by ORIGINDEX, then queues the
     * atom for restore.
     */
    private static void storeRepunitData(Molecule mol, Collection<MolAtom> atoms,
            Hashtable<Integer, MolAtom[]> ligands, MolAtom atom) {
        storeData(mol,atom);
        if (atom.getAtno() == 134) {
            storeRLigandData(ligands,atom);
        }
        atoms.add(atom);
    }
    
    private static void storeRLigandData(Hashtable<Integer, MolAtom[]> ligands, MolAtom atom) {
        ligands.put((Integer) atom.getProperty(ORIGINDEX), MolImportUtil.getLigandsInOrder(atom));
    }
    
    private static void restoreRLigandData(Hashtable<Integer, MolAtom[]> ligands, List<MolAtom> atoms, MolAtom atomX, 
            MolAtom[] ligandsX, MolAtom atomY, MolAtom[] ligandsY) throws IllegalArgumentException {
        if (ligandsX != null) {
            restoreRLigandData(atomX,ligandsX);
        }
        if (ligandsY != null) {
            restoreRLigandData(atomY,ligandsY);
        }
        MolAtom lastX = atomX;
        MolAtom lastY = atomY;
        // Works outward along each chain. An atom bound to the last resolved atom on the X side
        // (or Y side) gets that neighbour in place of the saved reference atom, then becomes the
        // new end of the chain. Atoms that cannot be resolved yet wait for a later pass. A pass
        // that resolves nothing throws rather than looping forever. Atoms whose atno is not 134
        // are dropped unchanged.
        while (!atoms.isEmpty()) {
            int size = atoms.size();
            for (int i=size-1;i>=0;i--) {
                MolAtom atom = atoms.get(i);
                if (atom.getAtno() == 134) {
                    MolAtom[] mas = ligands.get(atom.getProperty(ORIGINDEX));
                    if (atom.isBoundTo(lastX)) {
                        if (setLigandOrders(atom,mas,atomX,lastX)) {
                            lastX = atom;
                            atoms.remove(i);
                        }
                    } else if (lastY != null && atom.isBoundTo(lastY)) {
                        if (setLigandOrders(atom,mas,atomY,lastY)) {
                            lastY = atom;
                            atoms.remove(i);
                        }
                    } else {
                        if (setLigandOrders(atom,mas,null,null)) {
                            atoms.remove(i);
                        }
                    }
                } else {
                    atoms.remove(i);
                }
            }
            if (size == atoms.size()) {
                throw new IllegalArgumentException("Cannot set R-ligand order! Enumeration failed.");
            }
        }
    }
    
    /**
     * Set R-ligand order of representative R-atom in mol.
     */
    private static boolean setLigandOrders(MolAtom ratom, MolAtom[] atoms, MolAtom refAtom1, MolAtom refAtom2) {
        // Rebuilds a saved ligand order against the current ligands. refAtom1 maps to refAtom2,
        // and every other saved ligand maps to the current ligand with the same ORIGINDEX. A
        // single empty slot is filled with the first current ligand not used yet. Returns false
        // without touching ratom if any slot stays empty. atoms must hold at least as many entries
        // as ratom has ligands.
        MolAtom[] ligands = ratom.getLigands();
        MolAtom[] mas = new MolAtom[atoms.length];
        for (int i=0;i<ligands.length;i++) {
            MolAtom atom = atoms[i]; // original ligand of ratom subject to atom's actual ligand
            if (atom == refAtom1) {
                mas[i] = refAtom2;
            } else {
                Integer ii = (Integer)atom.getProperty(ORIGINDEX);
                if (ii != null) {
                    for (MolAtom ligand : ligands) {
                        if (ii.equals(ligand.getProperty(ORIGINDEX))) {
                            mas[i] = ligand;
                            break;
                        }
                    }
                }
            }
        }
        int indexOf = indexOf(mas, null);
        if (indexOf != -1) {
            for (MolAtom ligand : ligands) {
                if (indexOf(mas, ligand) == -1) {
                    mas[indexOf] = ligand;
                    break;
                }
            }
        }
        if (indexOf(mas, null) != -1) {
            return false;
        } else {
            MolImportUtil.setLigandOrders(ratom,mas);
            return true;
        }
    }
    
    /**
     * Restores a saved ligand order by identity. At most one current ligand may be missing from
     * the saved array; it is kept in hydrogen and takes the first empty slot.
     */
    private static void restoreRLigandData(MolAtom ratom, MolAtom[] atoms) {
        MolAtom[] mas = new MolAtom[atoms.length];
        MolAtom hydrogen = null;
        int count = ratom.getBondCount();
        for (int i=0;i<count;i++) {
            MolAtom ligand = ratom.getLigand(i);
            int indexOf = indexOf(atoms, ligand);
            if (indexOf != -1) {
                mas[indexOf] = ligand;
            } else {
                assert (hydrogen == null);
                hydrogen = ligand;
            }
        }
        if (hydrogen != null) {
            int indexOf = indexOf(mas, null);
            assert (indexOf != -1);
            mas[indexOf] = hydrogen;
        }
        MolImportUtil.setLigandOrders(ratom,mas);
    }
    
    /**
     * forks maps an ORIGINDEX value to a position in mol. Every atom passed in must carry
     * ORIGINDEX.
     */
    private static int[] getAtomIndexes(MolAtom[] atoms, MoleculeGraph mol, int[] forks) {
        int[] indexes = new int[atoms.length];
        for (int j=0;j<atoms.length;j++) {
            indexes[j] = forks[((Integer) atoms[j].getProperty(ORIGINDEX)).intValue()];
        }
        return indexes;
    }
    
    /**
     * Gets the indexes in mol of all atoms of the repeating unit.
     *
     * @param atomindexes a int[] object.
     * @param repeatingUnit a {@link beldetia.struc.MoleculeGraph} object.
     * @param mol a {@link beldetia.struc.Molecule} object.
     */
    public static void getAtomIndexes(int[] atomindexes, MoleculeGraph repeatingUnit, Molecule mol) {
        for (int j=repeatingUnit.getAtomCount()-1;j>=0;j--) {
            atomindexes[j] = mol.indexOf(repeatingUnit.getAtom(j));
        }
    }
    
    /**
     * <p>createHelperAtom.</p>
     *
     * @param setSeq a int.
     * @return a {@link beldetia.struc.MolAtom} object.
     */
    public static MolAtom createHelperAtom(int setSeq) {
        MolAtom atom = createHelperAtom();
        atom.setSetSeq(setSeq);
        return atom;
    }
    
    /**
     * <p>createHelperAtom.</p>
     *
     * @return a {@link beldetia.struc.MolAtom} object.
     */
    public static MolAtom createHelperAtom() {
        // Helpers are recognised by the HELPER key alone; its value is never read.
        MolAtom helper = new MolAtom(131);
        helper.putProperty(HELPER, "true");
        return helper;
    }

    /**
     * <p>isHelperAtom.</p>
     *
     * @param atom a {@link beldetia.struc.MolAtom} object.
     * @return a boolean.
     */
    public static boolean isHelperAtom(MolAtom atom) {
        return atom.containsPropertyKey(HELPER);
    }

    /**
     * <p>splitBond.</p>
     *
     * @param mol a {@link beldetia.struc.Molecule} object.
     * @param bond a {@link beldetia.struc.MolBond} object.
     * @param variable a {@link beldetia.struc.MolAtom} object.
     * @param arom a {@link beldetia.struc.RgMolecule} object.
     */
    public static void splitBond(Molecule mol, MolBond bond, MolAtom variable, RgMolecule arom) {
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
        AromUtil.copyAmbigAromRingMarkers(variable, atom1, atom2);
        // The new atom sits at the bond's midpoint.
        variable.setXYZ((atom1.getX() + atom2.getX()) / 2.0, (atom1.getY() + atom2.getY()) / 2.0, (atom1.getZ() + atom2.getZ()) / 2.0);
        
        // Halves get setSeq {1, 2} or {2, 1}. A bond with setSeq 2 gives 2 then 1; any other value
        // gives 1 then 2.
        MolBond newBond1 = cloneBond(bond, atom1, atom1, variable);
        int setSeq = newBond1.getSetSeq();
        if (setSeq != 2) {
            newBond1.setSetSeq(1);
            setSeq = 1;
        }
        MolBond newBond2 = cloneBond(bond, atom2, atom2, variable);
        newBond2.setSetSeq(3 - setSeq);
        
        // Ligand orders are read before the bond is removed. variable then takes the slot the
        // other end atom had.
        MolAtom[] mas = MolImportUtil.getLigandsInOrder(atom1);
        MolAtom[] mas1 = MolImportUtil.getLigandsInOrder(atom2);
        mol.removeBond(bond);
        mol.add(newBond1);
        mol.add(newBond2);
        ExpansionUtil.replace(mas, atom2, variable);
        ExpansionUtil.replace(mas1, atom1, variable);
        MolImportUtil.setLigandOrders(atom1, mas);
        MolImportUtil.setLigandOrders(atom2, mas1);
    }

    /**
     * Link-node settings held across a bond merge.
     */
    private static class LinkNodeData {
        MolAtom outerAtom;
        MolAtom otherOuterAtom;
        int minRepetitions;
        int maxRepetitions;
        
        /**
         * <p>Constructor for LinkNodeData.</p>
         *
         * @param outerAtom a {@link beldetia.struc.MolAtom} object.
         * @param otherOuterAtom a {@link beldetia.struc.MolAtom} object.
         * @param minRepeat a int.
         * @param maxRepeat a int.
         */
        LinkNodeData(MolAtom outerAtom, MolAtom otherOuterAtom, int minRepeat, int maxRepeat) {
            this.outerAtom = outerAtom;
            this.otherOuterAtom = otherOuterAtom;
            this.minRepetitions = minRepeat;
            this.maxRepetitions = maxRepeat;
        }
    }
    
    /**
     * <p>unsplitBond.</p>
     *
     * @param mol a {@link beldetia.struc.Molecule} object.
     * @param atom a {@link beldetia.struc.MolAtom} object.
     */
    public static void unsplitBond(Molecule mol, MolAtom atom) {
        // The atom must have exactly two bonds.
        assert atom.getBondCount() == 2;
        MolAtom outerAtom1 = atom.getLigand(0);
        MolAtom outerAtom2 = atom.getLigand(1);
        int order1 = outerAtom1.getLigandOrder(atom);
        int order2 = outerAtom2.getLigandOrder(atom);
        
        // Link-node data is captured with the removed atom replaced by the other neighbour, so the
        // outer atoms still point to real ligands after the merge.
        LinkNodeData linkNodeData1 = getLinkNodeData(outerAtom1, atom, outerAtom2);
        LinkNodeData linkNodeData2 = getLinkNodeData(outerAtom2, atom, outerAtom1);
        
        MolBond bond2 = atom.getBond(0);
        mol.removeAtom(atom);
        // The merged bond is a copy of the atom's first bond with setSeq 0.
        MolBond newBond = bond2.cloneBond(outerAtom1, outerAtom2);
        newBond.setSetSeq(0);
        mol.add(newBond);
        setLinkNodeData(linkNodeData1, outerAtom1);
        setLinkNodeData(linkNodeData2, outerAtom2);
        // Each neighbour takes the other at the ligand slot the removed atom had.
        outerAtom1.setLigandOrder(order1, outerAtom2);
        outerAtom2.setLigandOrder(order2, outerAtom1);
    }
    
    private static void setLinkNodeData(LinkNodeData data, MolAtom linknode) {
        if (data.outerAtom != null) {
            linknode.setLinkNodeOuterAtom(0, linknode.getLigandIndex(data.outerAtom));
            linknode.setLinkNodeOuterAtom(1, linknode.getLigandIndex(data.otherOuterAtom));
            linknode.setMinRepetitions(data.minRepetitions);
            linknode.setMaxRepetitions(data.maxRepetitions);
        }
    }
    
    private static LinkNodeData getLinkNodeData(MolAtom atom, MolAtom sourceAtom, MolAtom otherAtom) {
        // An outer-atom index of -1 marks a non-link-node. The data then has a null outerAtom, and
        // setLinkNodeData skips it.
        if (atom.getLinkNodeOuterAtom(0) == -1) {
            return new LinkNodeData(null, null, -1, -1);
        } else {
            MolAtom rootAtom = atom.getLigand(atom.getLinkNodeOuterAtom(0));
            if (rootAtom == sourceAtom) {
                rootAtom = otherAtom;
            }
            MolAtom nonRootAtom = atom.getLigand(atom.getLinkNodeOuterAtom(1));
            if (nonRootAtom == sourceAtom) {
                nonRootAtom = otherAtom;
            }
            return new LinkNodeData(rootAtom, nonRootAtom, atom.getMinRepetitions(), atom.getMaxRepetitions());
        }
        
    }
    
    /**
     * Saves a link node's bonds, its two outer bonds and its repetition limits as properties.
     * Bonds are kept as objects rather than indexes, because later removals and additions shift
     * ligand indexes. Atoms that are not link nodes are left untouched.
     */
    private static void storeData(Molecule mol, MolAtom atom) {
        if (atom.isLinkNode()) {
            atom.putProperty(LINKNODE_ALLBONDS, getBonds(atom));
            MolBond root = atom.getBond(atom.getLinkNodeOuterAtom(0));
            MolBond nonRoot = atom.getBond(atom.getLinkNodeOuterAtom(1));
            atom.putProperty(LINKNODE_OUTERBONDS, new MolBond[]{root, nonRoot});
            atom.putProperty(LINKNODE_REPETITIONS, new int[]{atom.getMinRepetitions(), atom.getMaxRepetitions()});
        }
    }
    
    /**
     * Carries saved link-node data from an original unit atom over to its copy, translating the
     * saved bonds to the copy's bonds. The copy is added to atoms so that it is restored along
     * with the rest.
     */
    private static void updateData(MolAtom originAtom, MoleculeGraph originMol, MolAtom atom, 
            MoleculeGraph from, int[] forks, Collection<MolAtom> atoms) {
        MolBond[] linkNodeOuterBonds = (MolBond[])originAtom.getProperty(LINKNODE_OUTERBONDS);
        if (linkNodeOuterBonds != null) {
            MolBond[] linkNodeAllBonds = (MolBond[])originAtom.getProperty(LINKNODE_ALLBONDS);
            linkNodeOuterBonds = transformBondData(linkNodeOuterBonds, originMol, from, forks);
            linkNodeAllBonds = transformBondData(linkNodeAllBonds, originMol, from, forks);
            atom.putProperty(LINKNODE_OUTERBONDS, linkNodeOuterBonds);
            atom.putProperty(LINKNODE_ALLBONDS, linkNodeAllBonds);
        }
        if (originAtom.containsPropertyKey(LINKNODE_REPETITIONS)) {
            atom.putProperty(LINKNODE_REPETITIONS, originAtom.getProperty(LINKNODE_REPETITIONS));
        } else {
            atom.removeProperty(LINKNODE_REPETITIONS);
        }
        atoms.add(atom);
    }
    
    /**
     * Maps each saved bond to the bond between the corresponding atoms of the copy: index in
     * originMol first, then through forks. A bond with an end outside originMol becomes null.
     */
    private static MolBond[] transformBondData(MolBond[] bonds, MoleculeGraph originMol, MoleculeGraph from, int[] forks) {
        MolBond[] newBonds = new MolBond[bonds.length];
        for (int i=0;i<newBonds.length;i++) {
            int index = originMol.indexOf(bonds[i].getAtom1());
            if (index != -1) {
                int index2 = originMol.indexOf(bonds[i].getAtom2());
                if (index2 != -1) {
                    newBonds[i] = from.getAtom(forks[index]).getBondTo(from.getAtom(forks[index2]));
                }
            }
        }
        return newBonds;
    }
    
    /**
     * Re-derives the outer-atom indexes by finding the saved bond objects among the current bonds.
     * A current bond that is not among the saved bonds counts as a replacement and fills the first
     * outer slot still at -1, slot 0 before slot 1. If there are several such bonds, the
     * lowest-indexed one wins, since the scan runs downward. The properties are removed, so each
     * store can be restored only once.
     */
    private static void restoreData(Molecule mol, MolAtom atom) {
        MolBond[] linkNodeOuterBonds = (MolBond[])atom.getProperty(LINKNODE_OUTERBONDS);
        if (linkNodeOuterBonds != null) {
            MolBond[] linkNodeAllBonds = (MolBond[]) atom.getProperty(LINKNODE_ALLBONDS);
            int xBond = -1;
            atom.setLinkNodeOuterAtom(0, -1);
            atom.setLinkNodeOuterAtom(1, -1);
            for (int i=atom.getBondCount()-1;i>=0;i--) {
                MolBond bond = atom.getBond(i);
                if (bond == linkNodeOuterBonds[0]) {
                    atom.setLinkNodeOuterAtom(0, i);
                } else if (bond == linkNodeOuterBonds[1]) {
                    atom.setLinkNodeOuterAtom(1, i);
                } else {
                    if (indexOf(linkNodeAllBonds,bond) == -1) {
                        xBond = i;
                    }
                }
            }
            if (xBond != -1) {
                if (atom.getLinkNodeOuterAtom(0) == -1) {
                    atom.setLinkNodeOuterAtom(0, xBond);
                } else if (atom.getLinkNodeOuterAtom(1) == -1) {
                    atom.setLinkNodeOuterAtom(1, xBond);
                }
            }
            int[] minmaxint = (int[]) atom.getProperty(LINKNODE_REPETITIONS);
            atom.setMinRepetitions(minmaxint[0]);
            atom.setMaxRepetitions(minmaxint[1]);
            atom.removeProperty(LINKNODE_OUTERBONDS);
            atom.removeProperty(LINKNODE_ALLBONDS);
            atom.removeProperty(LINKNODE_REPETITIONS);
        }
    }
    
    private static int indexOf(Object[] array, Object obj) {
        for (int i=0;i<array.length;i++) {
            if (array[i] == obj) {
                return i;
            }
        }
        return -1;
    }
    
    private static MolBond[] getBonds(MolAtom linkNode) {
        int count = linkNode.getBondCount();
        MolBond[] bonds = new MolBond[count];
        for (int i=0;i<count;i++) {
            bonds[i] = linkNode.getBond(i);
        }
        return bonds;
    }
    
    public static Molecule fixRgroupDefs(RgMolecule mol) {
        return addRgroupDefs(mol.getRoot(), mol);
    }
    
    public static Molecule addRgroupDefs(Molecule root, RgMolecule mol) {
        // The root is returned unchanged when there are no R-groups or none is referenced.
        // Otherwise a new RgMolecule holds clones of only the referenced groups' members.
        if (mol.getRgroupCount() == 0) {
            return root;
        }
        int[] indices = getReferencedRgroupIndexes(root, mol);
        if (indices.length == 0) {
            return root;
        }
        RgMolecule simplifiedRgroups = (RgMolecule) mol.newInstance();
        simplifiedRgroups.setRoot(root);
        simplifiedRgroups.setName(null);
        for (int i=0;i<indices.length;i++) {
            int index = indices[i];
            int rgi = mol.getRgroupId(index);
            int memberCount = mol.getRgroupMemberCount(index);
            int newIndex = -1;
            for (int j=0;j<memberCount;j++) {
                newIndex = simplifiedRgroups.addRgroup(rgi, mol.getRgroupMember(index,j).cloneMolecule());
            }
            // A referenced group with no members leaves newIndex at -1.
            assert newIndex != -1;
            simplifiedRgroups.setRlogic(newIndex, mol.getRlogic(index));
            simplifiedRgroups.setRlogicRange(newIndex, mol.getRlogicRange(index));
        }
        return simplifiedRgroups.getSimplifiedMolecule();
    }

    /**
     * Determines the array of indexes of R-groups used in this molecule.
     *
     * @param mol a {@link beldetia.struc.RgMolecule} object.
     * @return the indexes of the referenced R-groups.
     */
    public static int[] getReferencedRgroupIndexes(RgMolecule mol) {
        return getReferencedRgroupIndexes(mol.getRoot(), mol);
    }
    
    public static int[] getReferencedRgroupIndexes(Molecule root, RgMolecule mol) {
        IntVector rgroupIndexes = new IntVector();
        for (int i=root.getAtomCount()-1;i>=0;i--) {
            MolAtom atom = root.getAtom(i);
            if (atom.getAtno() == 134) {
                int rgi = mol.findRgroupIndex(atom.getRgroup());
                if (rgi != -1 && !rgroupIndexes.contains(rgi)) {
                    rgroupIndexes.add(rgi);
                }
            }
        }
        // listSize is fixed so that only directly referenced groups are expanded here; nested ones
        // are handled by the recursion. The contains check prevents duplicates and stops reference
        // cycles.
        int listSize = rgroupIndexes.size();
        for (int i = 0; i < listSize; ++i) {
            addReferencedRgroupIndexes(rgroupIndexes.get(i), rgroupIndexes, mol);
        }
        return rgroupIndexes.toArray();
    }
    
    private static void addReferencedRgroupIndexes(int index, IntVector rgroupIndexes, RgMolecule mol) {
        for (int i = mol.getRgroupMemberCount(index) - 1; i >= 0; --i) {
            Molecule member = mol.getRgroupMember(index, i);
            for (int j = member.getAtomCount() - 1; j >= 0; --j) {
                MolAtom atom = member.getAtom(j);
                if (atom.getAtno() == 134) {
                    int rgi = mol.findRgroupIndex(atom.getRgroup());
                    if (rgi != -1 && !rgroupIndexes.contains(rgi)) {
                        rgroupIndexes.add(rgi);
                        addReferencedRgroupIndexes(rgi, rgroupIndexes, mol);
                    }
                }
            }
        }
    }
    
    /**
     * Collects the multicenter sgroups of the given molecule.
     *
     * @param mol the molecule
     * @return an array of {@link beldetia.struc.sgroup.MulticenterSgroup}
     */
    public static MulticenterSgroup[] getMulticenterSgroups(Molecule mol) {
        return getMulticenterSgroups(mol, null);
    }

    /**
     * Collects the multicenter sgroups of the given molecule atom.
     *
     * @param mol a {@link beldetia.struc.Molecule} object.
     * @param atom a {@link beldetia.struc.MolAtom} object.
     * @return an array of {@link beldetia.struc.sgroup.MulticenterSgroup} objects.
     */
    public static MulticenterSgroup[] getMulticenterSgroups(Molecule mol, MolAtom atom) {
        // A null atom returns every type 14 group; otherwise groups that contain the atom or have
        // it as central atom. Groups come in reverse index order.
        ArrayList list = new ArrayList(mol.getSgroupCount());
        for (int i=mol.getSgroupCount()-1;i>=0;i--) {
            Sgroup g = mol.getSgroup(i);
            if (g.getType() == 14) {
                if (atom == null || g.hasAtom(atom) ||
                        ((MulticenterSgroup)g).getCentralAtom() == atom) {
                    list.add(g);
                }
            }
        }
        MulticenterSgroup[] sgroups = new MulticenterSgroup[list.size()];
        list.toArray(sgroups);
        return sgroups;
    }

    /**
     * Specifies whether the given molecule is Markush, involving
     * R-groups, atom lists, bond lists, multicenter sgroups,
     * repeating unit sgroups and homology sgroups as well.
     *
     * @param mol a {@link beldetia.struc.Molecule} object.
     * @return a boolean.
     */
    public static boolean isMarkushMolecule(Molecule mol) {
        return isMarkushMoleculeExceptHomology(mol) || HomologyConstants.containsHomology(mol);
    }

    /**
     * Specifies whether the given molecule is Markush, involving
     * R-groups, atom lists, bond lists, multicenter sgroups
     * and repeating unit sgroups but not homology marks.
     *
     * @param mol a {@link beldetia.struc.Molecule} object.
     * @return a boolean.
     */
    public static boolean isMarkushMoleculeExceptHomology(Molecule mol) {
        return containsRgroup(mol) || isMarkushMoleculeExceptHomologyAndRgroup(mol);
    }

    /**
     * Specifies whether the given molecule is Markush, involving
     * atom lists, link nodes, bond lists, multicenter sgroups and repeating
     * unit sgroups but not R-groups or homology marks.
     *
     * @param mol a {@link beldetia.struc.Molecule} object.
     * @return a boolean.
     */
    public static boolean isMarkushMoleculeExceptHomologyAndRgroup(Molecule mol) {
        return containsAtomList(mol) || containsLinkNode(mol) || containsBondList(mol) || containsMulticenter(mol) || containsRepeatingUnit(mol);
    }
    
    /**
     * Specifies whether the given molecule contains R-group definition(s).
     *
     * @param mol a {@link beldetia.struc.Molecule} object.
     * @return a boolean.
     */
    public static boolean containsRgroup(Molecule mol) {
        return mol instanceof RgMolecule && ((RgMolecule)mol).getRgroupCount() > 0;
    }

    /**
     * Specifies whether the given molecule contains atom list(s).
     *
     * @param mol a {@link beldetia.struc.Molecule} object.
     * @return a boolean.
     */
    public static boolean containsAtomList(Molecule mol) {
        for (int i=0, n=mol.getAtomCount(); i<n; i++) {
            if (mol.getAtom(i).getAtno() == 128) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Specifies whether the given molecule contains link-node(s).
     *
     * @param mol a {@link beldetia.struc.Molecule} object.
     * @return a boolean.
     */
    public static boolean containsLinkNode(Molecule mol) {
        for (int i=0, n=mol.getAtomCount(); i<n; i++) {
            if (mol.getAtom(i).isLinkNode()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Specifies whether the given molecule contains bond list(s).
     *
     * @param mol a {@link beldetia.struc.Molecule} object.
     * @return a boolean.
     */
    public static boolean containsBondList(Molecule mol) {
        for (int i=0, n=mol.getBondCount(); i<n; i++) {
            if (isBondList(mol.getBond(i)))
                return true;
        }
        return false;
    }
    
    /**
     * Specifies whether the given molecule contains multicenter bond(s).
     *
     * @param mol a {@link beldetia.struc.Molecule} object.
     * @return a boolean.
     */
    public static boolean containsMulticenter(Molecule mol) {
        for (int i=0, n=mol.getBondCount(); i<n; i++) {
            MolBond bond = mol.getBond(i);
            // Skips type 9 bonds and bonds with neither end at atno 137.
            if (bond.getType() == 9 ||
                    (bond.getAtom1().getAtno() != 137) &&
                    (bond.getAtom2().getAtno() != 137)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Specifies whether the given molecule contains non-polymer repeating
     * unit Sgroup(s) with at most 4 crossing bonds.
     *
     * @param mol the molecule
     * @return true if repeating units with at most 4 crossing bonds are found
     */
    public static boolean containsRepeatingUnit(Molecule mol) {
        for (int i=mol.getSgroupCount()-1;i>=0;i--) {
            Sgroup sgroup = mol.getSgroup(i);
            // Only non-polymer repeating units with at most 4 crossing bonds count.
            if (sgroup instanceof RepeatingUnitSgroup
                    && !PolymerUtil.isPolymerSgroup(sgroup)
                    && sgroup.findCrossingBonds().length <= 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Specifies whether the given bond is a bond list as opposed to 
     * standard bond types or stereoonly bond types.
     *
     * @param bond a MolBond to test
     * @return boolean depending on whether type is bond list or not
     */
    public static boolean isBondList(MolBond bond) {
        // Bond types must lie within 0..15, the size of BOND_TYPES.
        return BOND_TYPES[bond.getType()].length > 1; 
    }
}
