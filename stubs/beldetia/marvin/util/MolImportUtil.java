// Stand-in for the maker's toolkit class beldetia.marvin.util.MolImportUtil: R-group attachment points
// (atoms of atomic number 138 whose R-group number is the attachment order) and R-atom ligand orders.
package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MolImportUtil {

    /** Returns the attachment point atoms of an R-group member in attachment order. */
    public static MolAtom[] getAttachments(Molecule mol) {
        List<MolAtom> attachments = new ArrayList<>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() == 138) {
                attachments.add(mol.getAtom(i));
            }
        }
        attachments.sort(Comparator.comparingInt(MolAtom::getRgroup));
        return attachments.toArray(new MolAtom[0]);
    }

    public static int countAttachments(Molecule mol) {
        return getAttachments(mol).length;
    }

    /** Returns the atoms that carry attachment points. */
    public static MolAtom[] getAtomsWithAttachments(Molecule mol) {
        List<MolAtom> atoms = new ArrayList<>();
        for (MolAtom ap : getAttachments(mol)) {
            for (MolAtom a : ap.getLigands()) {
                if (a.getAtno() != 138 && !atoms.contains(a)) {
                    atoms.add(a);
                }
            }
        }
        return atoms.toArray(new MolAtom[0]);
    }

    /** Removes the attachment points of the atom. */
    public static void clearAttachments(MolAtom atom) {
        for (MolAtom a : atom.getLigands()) {
            if (a.getAtno() == 138) {
                ((Molecule) atom.getParent()).removeAtom(a);
            }
        }
    }

    /** Returns the number of bonds, attachment points included. */
    public static int countBondsAndAttachments(MolAtom atom) {
        return atom.getBondCount();
    }

    /** Returns the ligands of an R-atom in order: the ligand at i takes attachment i + 1. */
    public static MolAtom[] getLigandsInOrder(MolAtom atom) {
        return atom.getLigandsInOrder();
    }

    /** Gives ligands[i] the attachment order i + 1; false if they are not the atom's ligands. */
    public static boolean setLigandOrders(MolAtom atom, MolAtom[] ligands) {
        if (ligands.length != atom.getBondCount()) {
            return false;
        }
        for (MolAtom a : ligands) {
            if (a == null || !atom.isBoundTo(a)) {
                return false;
            }
        }
        for (int i = 0; i < ligands.length; i++) {
            atom.setLigandOrder(i + 1, ligands[i]);
        }
        return true;
    }

    /** Returns the superatom Sgroup that holds the atom, or null. */
    public static SuperatomSgroup getContainingSuperatomSgroup(MolAtom atom) {
        if (!(atom.getParent() instanceof Molecule)) {
            return null;
        }
        for (Sgroup sg : ((Molecule) atom.getParent()).getSgroupArray()) {
            if (sg instanceof SuperatomSgroup && sg.hasAtom(atom)) {
                return (SuperatomSgroup) sg;
            }
        }
        return null;
    }
}
