package beldetia.enumeration;

import beldetia.enumeration.util.RandomGenerator;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class of the enumerators: an enumeration of the structures a generic
 * feature of a molecule stands for.
 *
 * In random mode an enumerator delivers the requested number of enumerates:
 * they are shared among its branches in proportion to
 * <code>randomPossibilities</code>, and each branch is enumerated once for all
 * the enumerates it got, which the next enumerator takes on.
 */
public abstract class MolEnumerator implements Cloneable {

    protected static final Logger logger = Logger.getLogger(MolEnumerator.class.getName());

    protected RandomGenerator randomGenerator = new RandomGenerator();

    protected boolean random = false;
    protected boolean enumHomology = false;
    protected boolean origNeeded = false;
    protected int coloring = 0;
    protected String licenseEnvironment = null;
    protected Molecule scaffoldSkeleton = null;

    protected int numOfEnums = 0;
    protected int numOfGeneratedEnumerates = 0;
    protected int[] numOfEnumsFromBranch = null;
    protected double[] randomPossibilities = null;
    protected double[][] rp = null;
    protected int nextLinkNode = 0;

    private boolean alignScaffold = false;
    private boolean enumCodeNeeded = false;

    public boolean hasMoreElements() {
        // In random mode, enumeration stops at the requested number even when more structures
        // exist.
        if (random && numOfGeneratedEnumerates >= numOfEnums) {
            return false;
        }
        return hasMoreElements0();
    }

    public Molecule nextElement() {
        Molecule mol = nextElement0();
        if (mol != null) {
            // Only delivered structures count toward the random quota.
            numOfGeneratedEnumerates++;
        }
        return mol;
    }

    protected abstract boolean hasMoreElements0();

    protected Molecule nextElement0() {
        return null;
    }

    @Override
    public Object clone() {
        try {
            MolEnumerator e = (MolEnumerator) super.clone();
            // Each clone draws down its own branch shares. The other arrays stay shared, as with
            // any shallow clone.
            if (numOfEnumsFromBranch != null) {
                e.numOfEnumsFromBranch = numOfEnumsFromBranch.clone();
            }
            return e;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because this class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    public void setMol(Molecule mol) {
        setMolInternal(mol);
    }

    public void setMol(Molecule mol, RgMolecule rgMol) {
        setMolInternal(mol, rgMol);
    }

    public void setMolInternal(Molecule mol) {
    }

    /**
     * By default the R-group query is ignored and only the molecule is set.
     */
    public void setMolInternal(Molecule mol, RgMolecule rgMol) {
        setMol(mol);
    }

    // settings

    public void setRandom(boolean random) {
        this.random = random;
    }

    public boolean isRandom() {
        return random;
    }

    public void setEnumerateHomology(boolean on) {
        enumHomology = on;
    }

    public boolean isHomologyEnumerated() {
        return enumHomology;
    }

    /**
     * Sets the coloring flags: 1 scaffold, 2 R-groups.
     */
    protected void setColoring(int coloring) {
        this.coloring = coloring;
    }

    public boolean isScaffoldColoring() {
        return (coloring & 1) != 0;
    }

    public boolean isRgroupColoring() {
        return (coloring & 2) != 0;
    }

    public void setAlignScaffold(boolean align) {
        alignScaffold = align;
    }

    public boolean getAlignScaffold() {
        return alignScaffold;
    }

    public void setEnumCodeNeeded(boolean needed) {
        enumCodeNeeded = needed;
    }

    public boolean getEnumCodeNeeded() {
        return enumCodeNeeded;
    }

    protected void setFeatures(int features) {
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Markush Enumeration Plugin", licenseEnvironment);
    }

    // Markush code

    /**
     * Appends the code of an enumeration step to the "Markush code" property.
     */
    public void addEnumCode(Molecule mol, String code) {
        String codes = (String) mol.getProperty("Markush code");
        // A missing or empty property takes the code alone. Otherwise codes are separated by one
        // space.
        mol.setProperty("Markush code", codes == null || codes.isEmpty() ? code : codes + " " + code);
    }

    public void setEnumCode(MoleculeGraph mol, String code) {
        // The graph must be a Molecule, or the cast throws ClassCastException.
        addEnumCode((Molecule) mol, code);
    }

    // branches

    protected int getBranchIndex() {
        return 0;
    }

    protected int getBranchCount() {
        return 1;
    }

    protected int getRandomBranchIndex() {
        return 0;
    }

    protected int incrementAndGetBranchIndex() {
        return 1;
    }

    protected int getEnumeratorLabel() {
        return -1;
    }

    // random enumeration

    public void setNumberOfRandomEnumeratesToGenerate(int n) {
        numOfEnums = n;
        numOfGeneratedEnumerates = 0;
        numOfEnumsFromBranch = null;
    }

    public int getNumberOfRandomEnumeratesToGenerate() {
        return numOfEnums;
    }

    public int getNumberOfEnumeratesGeneratedSoFar() {
        return numOfGeneratedEnumerates;
    }

    /**
     * Shares the enumerates still to generate among the branches, drawing each
     * with the branch weights.
     */
    public void initNumOfEnumsFromBranch() {
        numOfEnumsFromBranch = new int[getBranchCount()];
        // Only the enumerates not yet generated are shared. For example, 10 requested with 4 done
        // gives 6 draws, and a remainder of zero or less draws nothing.
        for (int i = numOfEnums - numOfGeneratedEnumerates; i > 0; i--) {
            numOfEnumsFromBranch[getRandomBranchIndex()]++;
        }
    }

    /**
     * Returns the branch of the next enumerate: the current one while it has
     * enumerates left, else the next that has.
     */
    public int getIndexOfBranchToEnumerateFrom() {
        int branch = getBranchIndex();
        // Needs initNumOfEnumsFromBranch first and a positive share on some branch.
        while (numOfEnumsFromBranch[branch] == 0) {
            branch = incrementAndGetBranchIndex();
        }
        numOfEnumsFromBranch[branch]--;
        return branch;
    }

    /**
     * Returns the enumerates left on the current branch.
     */
    public int getNumOfEnumsFromBranch() {
        if (numOfEnumsFromBranch == null) {
            // Before shares are drawn, the whole remainder belongs to the current branch.
            return numOfEnums - numOfGeneratedEnumerates;
        }
        return numOfEnumsFromBranch[getBranchIndex()];
    }

    /**
     * Counts the enumerates left on the current branch as generated (the next
     * enumerator made them) and moves to the next branch.
     */
    public void switchToTheNextBranch() {
        // The next enumerator generated these enumerates, so they count here without passing
        // through nextElement.
        numOfGeneratedEnumerates += getNumOfEnumsFromBranch();
        if (numOfEnumsFromBranch != null) {
            numOfEnumsFromBranch[getBranchIndex()] = 0;
            incrementAndGetBranchIndex();
        }
    }

    public int getRemainingEnumeratesOnTheBranches() {
        if (numOfEnumsFromBranch == null) {
            return numOfEnums - numOfGeneratedEnumerates;
        }
        return Arrays.stream(numOfEnumsFromBranch).sum();
    }

    public void logState() {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("branch " + getBranchIndex() + " of " + getBranchCount() + ", enumerates on the branches: "
                    + Arrays.toString(numOfEnumsFromBranch));
        }
    }
}
