/*
 * Serves both classifier interfaces from one Molecule, lazily caching per-atom atomic numbers,
 * mass numbers and filtered neighbour lists, plus whole-molecule atom and bond type counts. A
 * HomologyRingClassifier, when kept, answers ring queries, matchable atoms and atom type counts.
 * Without one, ring queries return false or 0 and structure queries use data for the whole
 * molecule. Caches fill on their first request and are never cleared, so later changes to the
 * molecule are not reflected.
 */
package beldetia.enumeration.homology;

import beldetia.common.util.IntVector;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;

class HomologyPropertyEnumerationClassifier implements HomologyPropertyRingClassifier, HomologyPropertyStructureClassifier {

    HomologyRingClassifier ringClassifier = null;
    Molecule molecule = null;
    private int[] atomicNumbers;
    private int[] attachAtomIndices;
    private int[][] neighbourCache;
    private int[] isotopes;
    private int[] matchableAtoms;
    private int[] atomTypeCounts;
    private int[] bondTypeCounts;

    /**
     * The ring classifier is built only when hasRingClassify is true. It is dropped again when it
     * finds no rings, which sends every ring query to its fallback value.
     */
    public HomologyPropertyEnumerationClassifier(Molecule mol, boolean hasRingClassify) {
        this.molecule = mol;
        if (hasRingClassify) {
            this.ringClassifier = new HomologyRingClassifier(mol);
            final int[][] rings = ringClassifier.getRings();
            if (rings == null || rings.length == 0) {
                this.ringClassifier = null;
            }
        }
    }

    public boolean getFused(int i) {
        if (ringClassifier != null) {
            return ringClassifier.getFused(i);
        }
        return false;
    }

    public int getNumberOfRingAtoms(int i) {
        if (ringClassifier != null) {
            return ringClassifier.getNumberOfRingAtoms(i);
        }
        return 0;
    }

    public int getNumberOfRings(int i) {
        if (ringClassifier != null) {
            return ringClassifier.getNumberOfRings(i);
        }
        return 0;
    }

    public boolean getSaturated(int i) {
        if (ringClassifier != null) {
            return ringClassifier.getSaturated(i);
        }
        return false;
    }

    public boolean getUnsaturated(int i) {
        if (ringClassifier != null) {
            return ringClassifier.getUnsaturated(i);
        }
        return false;
    }


    /**
     * The array is sized by the graph-union atom count. A cached 0 counts as unfilled, so an atom
     * with atomic number 0 is read from the molecule on every call.
     */
    public int getAtNoOfAtom(int atom) {
        if (atomicNumbers == null) {
            atomicNumbers = new int[this.molecule.getGraphUnion().getAtomCount()];
        }
        if (atomicNumbers[atom] == 0) {
            atomicNumbers[atom] = this.molecule.getAtom(atom).getAtno();
        }
        return atomicNumbers[atom];
    }

    /**
     * The atom argument is ignored. The result is the indices of all atoms with attachments in the
     * molecule, computed once.
     */
    public int[] getAttachAtoms(int atom) {
        if (attachAtomIndices == null) {
            MolAtom[] attaches = MolImportUtil.getAtomsWithAttachments(this.molecule);
            attachAtomIndices = new int[attaches.length];
            for (int i = 0; i < attaches.length; i++) {
                attachAtomIndices[i] = this.molecule.indexOf(attaches[i]);
            }
        }
        return attachAtomIndices;
    }


    /**
     * Ligands whose atomic number is 138 are left out. Each atom's list is built once and shared
     * by getNeighbours.
     */
    public int[] getHgMappableNeighbours(int atom) {
        if (neighbourCache == null) {
            neighbourCache = new int[this.molecule.getGraphUnion().getAtomCount()][];
        }
        if (neighbourCache[atom] == null) {
            final MolAtom molAtom = this.molecule.getAtom(atom);
            final MolAtom[] ligands = molAtom.getLigands();
            IntVector iv = new IntVector();
            for (MolAtom a : ligands) {
                if (a.getAtno() != 138) {
                    iv.add(this.molecule.indexOf(a));
                }
            }
            neighbourCache[atom] = iv.toArray();
        }
        return neighbourCache[atom];
    }

    /**
     * The array is pre-filled with -1 to mark unfilled slots, so a mass number of 0 is still
     * cached after its first read.
     */
    public int getIsotopeOfAtom(int atom) {
        if (isotopes == null) {
            isotopes = new int[this.molecule.getGraphUnion().getAtomCount()];
            Arrays.fill(isotopes, -1);
        }
        if (isotopes[atom] == -1) {
            isotopes[atom] = this.molecule.getAtom(atom).getMassno();
        }
        return isotopes[atom];
    }


    /**
     * Without a ring classifier, the argument is ignored and every atom index 0..n-1 is returned.
     */
    public int[] getMatchableAtoms(int atom) {
        if (ringClassifier != null) {
            return ringClassifier.getMatchableAtoms(atom);
        }
        if (matchableAtoms == null) {
            matchableAtoms = new int[this.molecule.getGraphUnion().getAtomCount()];
            for (int i = 0; i < matchableAtoms.length; i++) {
                matchableAtoms[i] = i;
            }
        }
        return matchableAtoms;
    }

    public int[] getNeighbours(int atom) {
        return getHgMappableNeighbours(atom);
    }

    /**
     * Without a ring classifier, the counts cover the whole molecule, indexed by atomic number
     * 0-138. The atom argument is ignored.
     */
    public int getQuantityOfAtomType(int atom, int type) {
        if (ringClassifier != null) {
            return ringClassifier.getQuantityOfAtomType(atom, type);
        }
        if (atomTypeCounts == null) {
            atomTypeCounts = new int[139];
            for (final MolAtom ma : this.molecule.getAtomArray()) {
                atomTypeCounts[ma.getAtno()]++;
            }
        }
        return atomTypeCounts[type];
    }


    /**
     * Counts bonds of types 0-9 over the whole molecule, skipping higher types, and adds the
     * aromatic contribution for this atom and type. The type must be below 10 to index the array.
     */
    public int getQuantityOfBonds(int atom, int type) {
        if (bondTypeCounts == null) {
            bondTypeCounts = new int[9 + 1];
            for (final MolBond mb : this.molecule.getBondArray()) {
                final int bt = mb.getType();
                if (bt < bondTypeCounts.length) {
                    bondTypeCounts[bt]++;
                }
            }
        }
        return bondTypeCounts[type] + HomologyConversionUtil.getAdditionalBondsFromAromatic(atom, type, this);
    }
}
