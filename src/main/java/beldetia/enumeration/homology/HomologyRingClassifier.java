/*
 * Finds the ring systems of a molecule and classifies each one for homology matching. On first
 * request it computes the SSSR rings and their bonds and counts the atoms every pair of rings
 * shares. Rings sharing at least two atoms are grouped into systems, and each system's distinct
 * atoms are collected. From those it derives bit flags (monocyclic or fused, aliphatic or
 * aromatic, carbocyclic or hetero, saturated or unsaturated, heteroaromatic) plus per-element atom
 * counts. Results stay cached until setMolecule resets them: getRings, getRingTypes, getRingIndex
 * and getRing trigger the computation, while several other accessors read the cached arrays
 * directly and so expect one of those calls first.
 */
package beldetia.enumeration.homology;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.core.calculations.SSSR;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Classifies the ring systems of a molecule for use with HomologyProperties.
 *
 * @see HomologyProperties
 */
public class HomologyRingClassifier implements HomologyPropertyRingClassifier, HomologyPropertyStructureClassifier {

    /**
     * ring system index of each atom, -1 if not in a ring
     */
    private int[] atomRingIndexes;
    /**
     * atom indexes for each ring system
     */
    private int[][] ringAtomIndexes = null;
    /**
     * type flags of the ring systems
     */
    private int[] ringTypeFlags;

    /**
     * Bit positions within each ring system's entry in ringTypeFlags; each flag is 1 shifted left
     * by its offset, so HETAROM_OFF uses bit 8 (value 256).
     */
    private final static int MONOCYC_OFF = 0;
    private final static int FUSED_OFF = 1;
    private final static int ALIPH_OFF = 2;
    private final static int AROM_OFF = 3;
    private final static int CARBO_OFF = 4;
    private final static int HETERO_OFF = 5;
    private final static int SAT_OFF = 6;
    private final static int UNSAT_OFF = 7;
    private final static int HETAROM_OFF = 8;

    /**
     * number of atoms of each atomic number in each ring system
     */
    private int[][] atomNumberCounts = null;

    /**
     * Every ring system starts as monocyclic, carbocyclic, aliphatic and saturated; classification
     * then adds the fused, aromatic, hetero, unsaturated and heteroaromatic bits and clears the
     * opposite bits where needed.
     */
    private final static int DEFAULT_RING_TYPE = (1 << MONOCYC_OFF) | (1 << CARBO_OFF) | (1 << ALIPH_OFF) | (1 << SAT_OFF);

    /**
     * ring atom indexes
     */
    private int[][] sssrRings = null;
    /**
     * ring bond indexes
     */
    private int[][] sssrBonds = null;

    /**
     * SSSR ring indexes of each ring system (rings fused to each other)
     */
    private int[][] ringSystems;

    private final static Logger logger = Logger.getLogger(HomologyRingClassifier.class.getName());

    /**
     * Shared-atom count at which two SSSR rings are treated as fused. buildFusionMatrix stops
     * counting there, so a pair sharing a single atom stays at 1 and ends up in separate systems.
     */
    public final static int CONNECTION_FUSED = 2;

    /**
     * Set by findRingSystems and used to size every per-system array.
     */
    int ringSystemCount = 0;

    Molecule molecule = null;


    public HomologyRingClassifier() {
    }

    public HomologyRingClassifier(Molecule mol) {
        setMolecule(mol);
    }

    /**
     * Reinitializes for given molecule.
     */
    public void setMolecule(Molecule mol) {
        // Clearing ringAtomIndexes is what makes the next lazy query reclassify. Until that
        // happens, getHgMappableNeighbours sees every atom as outside all rings, because
        // atomRingIndexes is refilled with -1.
        molecule = mol;
        ringAtomIndexes = null;
        ringTypeFlags = null;
        ringSystemCount = 0;
        atomRingIndexes = ArrayTools.createArray(molecule.getAtomCount(), -1);
        ringSystems = null;
    }

    /**
     * Ring classification.
     */

    private void classifyRings() {

        // A non-null ringAtomIndexes means the current molecule is already classified, so repeated
        // calls do no work.
        if (ringAtomIndexes != null) // classification done
            return;

        if (molecule == null) // no molecule
            return;

        computeSssr();  // sssr calculation

        int[][] fusionMatrix = buildFusionMatrix();

        // Grouping goes through the shared-atom matrix and also sets ringSystemCount, which sizes
        // the arrays allocated next.
        ringSystems = findRingSystems(fusionMatrix);

        ringAtomIndexes = new int[ringSystemCount][];
        ringTypeFlags = ArrayTools.createArray(ringSystemCount, DEFAULT_RING_TYPE);
        // Counts are kept only for atomic numbers 0 to 109; classifyRing skips any atom numbered
        // 110 or higher, which would not fit.
        atomNumberCounts = new int[ringSystemCount][110];
        for (int[] row: atomNumberCounts)
            Arrays.fill(row, 0);

        // Every atom starts at -1, and only atoms reached through a system's rings receive that
        // system's index.
        atomRingIndexes = ArrayTools.createArray(molecule.getAtomCount(), -1);

        for (int ringSystem = 0; ringSystem < ringSystemCount; ringSystem++) { // calculate for each ringSystem

            IntVector vec = new IntVector();

            // is it a single ring or a fused ring system?
            setFusedFlag(ringSystem,  (ringSystems[ringSystem].length > 1));

            // used marks atoms already collected for this system, so atoms shared by fused rings
            // are listed once; two six-membered rings sharing two atoms give a system of 10 atoms,
            // not 12.
            boolean[] used = new boolean[molecule.getAtomCount()];

            for (int n = 0; n < ringSystems[ringSystem].length; n++) { // for each ring in the ringSystem

                int ring =  ringSystems[ringSystem][n];

                for (int atomIndex = 0; atomIndex < sssrRings[ring].length; atomIndex++) {

                    int currentAtom = sssrRings[ring][atomIndex];

                    if (!used[currentAtom]) {
                        vec.add(currentAtom);
                        atomRingIndexes[currentAtom] = ringSystem;

                        used[currentAtom] = true;
                    }
                }
            }

            ringAtomIndexes[ringSystem] = vec.toArray(); // atom indexes of all the atoms belonging to the rings of this ringSystem

            // Flags can only be derived after the system's atom list is stored, because
            // classifyRing reads it.
            classifyRing(ringSystem);
        }
    }

    /**
     * Works in two passes: the atom pass sets hetero flags and element counts, and the bond pass
     * over each SSSR ring's bonds sets aromatic and saturation flags. A bond shared by fused rings
     * is visited once per ring, which changes nothing because each update only sets or clears
     * bits.
     */
    private void classifyRing(int ringSystem) {
        for (int ringAtomIdx = 0; ringAtomIdx < ringAtomIndexes[ringSystem].length; ringAtomIdx++) {
            MolAtom atom = molecule.getAtom(ringAtomIndexes[ringSystem][ringAtomIdx]); //the actual atom in the ring
            switch (getAtomClass(atom)) {
                case 1:
                    // Class 1 marks the system hetero and clears carbocyclic; class 2 marks it
                    // hetero but keeps the carbocyclic bit.
                    setHeteroFlags(ringSystem, true, false);
                    break;
                case 2:
                    setHeteroFlags(ringSystem, true, true);
                    break;
                default:
                    break;
            }
            if (atom.getAtno() < 110)
                atomNumberCounts[ringSystem][atom.getAtno()]++;
        }

        for (int i = 0; i < ringSystems[ringSystem].length; i++) {
            int ring = ringSystems[ringSystem][i];
            for (int bndix = 0; bndix < sssrBonds[ring].length; bndix++) {

                MolBond bond = molecule.getBond(sssrBonds[ring][bndix]);
                int type = bond.getType();
                MolAtom atom1 = bond.getAtom1();
                MolAtom atom2 = bond.getAtom2();

                boolean hasHeteroAtom = false;
                // A bond counts as touching a hetero atom when either end has a nonzero atom
                // class, class 2 included.
                if ((getAtomClass(atom1) != 0) || (getAtomClass(atom2) != 0)) {
                    hasHeteroAtom = true;
                }
                switch (type) {
                    // Type 0 sets aromatic, and heteroaromatic when an end is hetero, without
                    // clearing aliphatic; it then adds the unsaturated bit while keeping the
                    // saturated one.
                    case 0:
                        setAromaticFlags(ringSystem, true, true, hasHeteroAtom);
                        setSaturationFlags(ringSystem, true, true);
                        break;
                    case MolBond.AROMATIC:
                        // An aromatic bond sets aromatic and clears aliphatic, then falls through
                        // so it also clears saturated, exactly like a double or triple bond.
                        setAromaticFlags(ringSystem, true, false, hasHeteroAtom);
                        // falls through
                    case MolBond.DOUBLE:
                    case MolBond.TRIPLE:
                        setSaturationFlags(ringSystem, true, false);
                        break;
                    // Type 5 adds unsaturated but keeps saturated; type 6 sets aromatic, keeps
                    // aliphatic and leaves saturation alone; type 7 sets aromatic, keeps aliphatic
                    // and clears saturated.
                    case 5:
                        setSaturationFlags(ringSystem, true, true);
                        break;
                    case 6:
                        setAromaticFlags(ringSystem, true, true, hasHeteroAtom);
                        break;
                    case 7:
                        setAromaticFlags(ringSystem, true, true, hasHeteroAtom);
                        setSaturationFlags(ringSystem, true, false);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns 1 for heteroatoms, 2 for the query atom types 131 and 132, 0 otherwise.
     */
    private int getAtomClass(MolAtom atom) {
        int atno = atom.getAtno();
        // Any element other than carbon and hydrogen up to atomic number 109 is class 1; numbers
        // of 110 and above give 0 unless they are 131 or 132.
        if (atno != 6 && atno != 1 && atno <= 109)
            return 1;
        if (atno == 131)
            return 2;
        if (atno == 132)
            return 2;
        return 0;
    }

    /**
     * useit true sets the unsaturated bit, and saturated false then clears the saturated bit, so
     * (true, false) leaves only unsaturated and (true, true) leaves both bits set.
     */
    private void setSaturationFlags(int ringSystem, boolean useit, boolean saturated) {
        ringTypeFlags[ringSystem] =
                useit ? ringTypeFlags[ringSystem] | (1 << UNSAT_OFF) : ringTypeFlags[ringSystem] & (~(1 << UNSAT_OFF));
        ringTypeFlags[ringSystem] =
                saturated ? ringTypeFlags[ringSystem] : ringTypeFlags[ringSystem] & (~(1 << SAT_OFF));
    }

    /**
     * Sets or clears aromatic, clears aliphatic when aliphatic is false, and sets heteroaromatic
     * when requested; heteroaromatic is never cleared here.
     */
    private void setAromaticFlags(int ringSystem, boolean useit, boolean aliphatic, boolean heteroAromatic) {
        ringTypeFlags[ringSystem] =
                useit ? ringTypeFlags[ringSystem] | (1 << AROM_OFF) : ringTypeFlags[ringSystem] & (~(1 << AROM_OFF));
        ringTypeFlags[ringSystem] =
                aliphatic ? ringTypeFlags[ringSystem] : ringTypeFlags[ringSystem] & (~(1 << ALIPH_OFF));
        ringTypeFlags[ringSystem] =
                heteroAromatic ? ringTypeFlags[ringSystem] | (1 << HETAROM_OFF) : ringTypeFlags[ringSystem];
    }

    /**
     * hetero sets or clears the hetero bit; carboHydro false clears the carbocyclic bit, while
     * true leaves it as it is.
     */
    private void setHeteroFlags(int ringSystem, boolean hetero, boolean carboHydro) {
        ringTypeFlags[ringSystem] =
                hetero ? ringTypeFlags[ringSystem] | (1 << HETERO_OFF) : ringTypeFlags[ringSystem] & (~(1 << HETERO_OFF));
        ringTypeFlags[ringSystem] =
                carboHydro ? ringTypeFlags[ringSystem] : ringTypeFlags[ringSystem] & (~(1 << CARBO_OFF));
    }

    /**
     * Leaves exactly one of the monocyclic and fused bits set.
     */
    private void setFusedFlag(int ringSystem, boolean fused) {

        if (fused) {
            ringTypeFlags[ringSystem] |= (1 << FUSED_OFF); // the monocyclic flag is cleared
            ringTypeFlags[ringSystem] &= ~(1 << MONOCYC_OFF);
        } else {
            ringTypeFlags[ringSystem] |= (1 << MONOCYC_OFF); // the fused flag is cleared
            ringTypeFlags[ringSystem] &= ~(1 << FUSED_OFF);
        }
    }

    /**
     * These flag getters index ringTypeFlags directly and do not trigger classification; the
     * greater-than-zero test works because every flag sits below the sign bit.
     */
    public boolean getMonocyclic(int ringSystem) {
        return (ringTypeFlags[ringSystem] & (1 << MONOCYC_OFF)) > 0;
    }

    @Override
    public boolean getFused(int ringSystem) {
        return (ringTypeFlags[ringSystem] & (1 << FUSED_OFF)) > 0;
    }

    public boolean getAliphatic(int ringSystem) {
        return (ringTypeFlags[ringSystem] & (1 << ALIPH_OFF)) > 0;
    }

    public boolean getAromatic(int ringSystem) {
        return (ringTypeFlags[ringSystem] & (1 << AROM_OFF)) > 0;
    }

    public boolean getHeteroAromatic(int ringSystem) {
        return (ringTypeFlags[ringSystem] & (1 << HETAROM_OFF)) > 0;
    }

    public boolean getCarboHydro(int ringSystem) {
        return (ringTypeFlags[ringSystem] & (1 << CARBO_OFF)) > 0;
    }

    public boolean getHetero(int ringSystem) {
        return (ringTypeFlags[ringSystem] & (1 << HETERO_OFF)) > 0;
    }

    /**
     * Returns the counts gathered by classifyRing; atomNumber must be below 110.
     */
    public int getAtomNumber(int ringSystem, int atomNumber) {
        return atomNumberCounts[ringSystem][atomNumber];
    }

    @Override
    public boolean getSaturated(int ringSystem) {
        return (ringTypeFlags[ringSystem] & (1 << SAT_OFF)) > 0;
    }

    @Override
    public boolean getUnsaturated(int ringSystem) {
        return (ringTypeFlags[ringSystem] & (1 << UNSAT_OFF)) > 0;
    }

    /**
     * Groups the SSSR rings into ring systems of fused rings and sets the ring system count.
     *
     * @return SSSR ring indexes of each ring system.
     */
    private int[][] findRingSystems(int[][] fusionMatrix) {

        // Groups rings by following fusion links from each not-yet-placed ring with an explicit
        // stack, and done keeps a ring from entering two systems. Example: if ring 0 is fused to
        // ring 1 and ring 2 to neither, the result is {0, 1} and {2}, with a count of 2.
        List<int[]> systems = new ArrayList<int[]>();

        boolean[] done = new boolean[sssrRings.length];

        for (int i = 0; i < sssrRings.length; i++) {   // for each ring in SSSR

            if (!done[i]) {
                int ring;
                IntVector system = new IntVector();
                IntVector headNeighbours = new IntVector();
                headNeighbours.add(i);
                while (headNeighbours.size() > 0) {
                    ring = headNeighbours.removeLast();
                    if (done[ring]) {
                        continue;
                    }
                    done[ring] = true;
                    system.add(ring);
                    // The scan for fused neighbours starts after the seed ring i, because every
                    // ring with a lower index has already been placed in a system.
                    for (int j = i + 1; j < sssrRings.length; j++) {      // who is fused to this ring
                        if (fusionMatrix[ring][j] == CONNECTION_FUSED) {
                            headNeighbours.add(j);
                        }
                    }

                }
                systems.add(system.toArray());
            }
        }
        ringSystemCount = systems.size();

        return systems.toArray(new int[0][]);

    }

    /**
     * Compares every atom of ring i with every atom of each later ring j and adds each match to
     * both symmetric cells, stopping at CONNECTION_FUSED; the diagonal stays 0.
     */
    private int[][] buildFusionMatrix() {
        // number of shared atoms of each pair of rings, counted up to CONNECTION_FUSED
        int[][] fusionMatrix = new int[sssrRings.length][sssrRings.length];

        for (int i = 0; i < sssrRings.length; i++) {   // for each ring

            for (int m = 0; m < sssrRings[i].length; m++) {    // atoms of the current ring
                for (int j = i + 1; j < sssrRings.length; j++) {   // remaining rings
                    for (int n = 0; n < sssrRings[j].length; n++) {
                        if (sssrRings[i][m] == sssrRings[j][n]) {
                            if (fusionMatrix[i][j] != CONNECTION_FUSED) {
                                fusionMatrix[i][j]++;
                                fusionMatrix[j][i]++;
                            }
                        }
                    }
                }
            }
        }
        return fusionMatrix;
    }

    /**
     * sssrRings and sssrBonds are indexed by the same ring number, and classifyRing and
     * getQuantityOfBonds rely on that pairing.
     */
    private void computeSssr() {
        SSSR sssr = new SSSR();
        sssr.setGraph(molecule.smol());
        sssr.startRingSearch(false);

        sssrRings = sssr.getRings();
        // which atoms belong to which ring, these are the atom indexes in the molecule

        sssrBonds = sssr.getBondIndexes();
        // which bonds belong to which ring


        if (logger.isLoggable(Level.FINEST))
            logger.finest("sssr: " + dumpIntIntArray(sssrRings));

        // Both dumps are built only when FINEST logging is enabled, which avoids formatting every
        // ring otherwise.
        if (logger.isLoggable(Level.FINEST))
            logger.finest("sssrBonds: " + dumpIntIntArray(sssrBonds));
    }

    /**
     * Classifies lazily on first use and returns the cached array itself, so callers share it with
     * this object.
     */
    public int[][] getRings() {
        if (ringAtomIndexes == null) {
            classifyRings();
        }
        return ringAtomIndexes;
    }

    public int[] getRingTypes() {
        if (ringAtomIndexes == null) {
            classifyRings();
        }
        return ringTypeFlags;
    }

    /**
     * Gives the ring system index of an atom, or -1 for an atom in no ring.
     */
    public int getRingIndex(int atomIndex) {
        if (ringAtomIndexes == null) {
            classifyRings();
        }
        return atomRingIndexes[atomIndex];
    }

    public int[] getRing(int ringSystemid) {
        if (ringAtomIndexes == null) {
            classifyRings();
        }
        return ringAtomIndexes[ringSystemid];
    }

    /**
     * Lists the neighbours that fall inside the matched structure: atoms in any ring system, plus
     * hydrogens. An attached chain carbon is left out, and getAttachAtoms relies on that to find
     * attachment points.
     */
    @Override
    public int[] getHgMappableNeighbours(int index) {
        IntVector neighbourIndexes = new IntVector();
        MolAtom atm = molecule.getAtom(index);
        int lignum = atm.getBondCount();

        for (int i = 0; i < lignum; i++) {
            MolAtom ligand = atm.getLigand(i);
            int ligPosition = molecule.indexOf(ligand);
            if (atomRingIndexes[ligPosition] >= 0 || (molecule.getAtom(ligPosition).getAtno() == 1))
                neighbourIndexes.add(ligPosition);
        }

        return neighbourIndexes.toArray();
    }

    @Override
    public int[] getNeighbours(int index) {

        IntVector neighbourIndexes = new IntVector();
        MolAtom atm = molecule.getAtom(index);
        int lignum = atm.getBondCount();

        for (int i = 0; i < lignum; i++) {    //index of the neighbours
            MolAtom ligand = atm.getLigand(i);
            int ligPosition = molecule.indexOf(ligand);
            neighbourIndexes.add(ligPosition);
        }

        return neighbourIndexes.toArray();
    }

    /**
     * Reads ringAtomIndexes without classifying, so one of the lazy getters must have run first;
     * the same holds for the counts and sizes below.
     */
    @Override
    public int[] getMatchableAtoms(int ringSystemId) {
        return ringAtomIndexes[ringSystemId];
    }

    @Override
    public int getQuantityOfAtomType(int ringSystemId, int atomicNumber) {

        // Hydrogens are not ring members, so they are counted as hydrogen neighbours of the
        // system's atoms rather than taken from atomNumberCounts; a ring carbon with two explicit
        // hydrogen atoms contributes 2.
        if (atomicNumber == 1) { // hydrogens are counted among the neighbours of the ring atoms
            int c = 0;
            int neighbourLength;
            int[] neighbourIndexes;
            int[] ringAtoms = ringAtomIndexes[ringSystemId];
            int ringAtomCount = ringAtoms.length;
            for (int i = 0; i < ringAtomCount; i++) {
                int atomIndex = ringAtoms[i];
                neighbourIndexes = getHgMappableNeighbours(atomIndex);
                neighbourLength = neighbourIndexes.length;

                for (int j = 0; j < neighbourLength; j++) {
                    if (molecule.getAtom(neighbourIndexes[j]).getAtno() == 1) {
                        c++;
                    }
                }
            }
            return c;
        }
        return atomNumberCounts[ringSystemId][atomicNumber];
    }

    @Override
    public int getAtNoOfAtom(int index) {
        return molecule.getAtom(index).getAtno();
    }

    @Override
    public int getIsotopeOfAtom(int index) {
        return molecule.getAtom(index).getMassno();
    }


    @Override
    public int getNumberOfRingAtoms(int ringSystemId) {
        return ringAtomIndexes[ringSystemId].length;
    }

    @Override
    public int getNumberOfRings(int ringSystemId) {
        return ringSystems[ringSystemId].length;
    }

    /**
     * Counts distinct bonds of the given type over the system's SSSR rings, and the contains check
     * counts a bond shared by two fused rings once. The total then adds whatever
     * HomologyConversionUtil.getAdditionalBondsFromAromatic returns for this system and type.
     */
    @Override
    public int getQuantityOfBonds(int ringSystemId, int type) {
        IntVector bonds = new IntVector();
        for (int x : ringSystems[ringSystemId]) {
            for (int i : sssrBonds[x]) {
                if (molecule.getBond(i).getType() == type && !bonds.contains(i)) {
                    bonds.add(i);
                }
            }
        }
        return bonds.size() + HomologyConversionUtil.getAdditionalBondsFromAromatic(ringSystemId, type, this);
    }

    /**
     * Adds each ring atom once for every neighbour that is neither in a ring system nor a
     * hydrogen, so a ring carbon bearing two chain substituents appears twice.
     */
    @Override
    public int[] getAttachAtoms(int ringSystemId) {
        IntVector attachAtoms = new IntVector();

        for (int x : ringAtomIndexes[ringSystemId]) {
            int boundCount = getHgMappableNeighbours(x).length;
            int fullBoundCount = getNeighbours(x).length;
            while (boundCount < fullBoundCount) {
                attachAtoms.add(x);
                boundCount++;
            }
        }
        return attachAtoms.toArray();
    }

    /**
     * Puts each row on its own line for the FINEST log.
     */
    private static String dumpIntIntArray(int[][] intIntArray) {
        StringBuffer sb = new StringBuffer();
        String str = "\n";
        for (int[] a : intIntArray) {
            sb.append(str);
            sb.append(Arrays.toString(a));
        }
        return sb.toString();
    }
}
