package beldetia.enumeration;

import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupBracketGenerator;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayUtil;
import beldetia.util.MolFilter;

import java.awt.Color;
import java.util.Stack;
import java.util.logging.Level;

/**
 * This class has the ability of Markush structure enumeration capability. This
 * class can enumerate a Markushish structure based on the choices of side chain
 * elements (defined by atom lists).
 *
 * This class is not thread safe.
 */
public class MarkushEnumerator extends MolEnumerator {
    private MarkushEnumeratorFactory factory = null;

    private RgMolecule rgMolecule = null; // the RgMolecule version of origMol
    private int features = 6201; //the used features
    private MolFilter filter = null; // the molfilter, for filtering output
    private String structureId = null; // the property name (like: molecule name)

    // which can define a unique ID for the input structure(s)
    private boolean keepSelectionMarkers = false;

    // if false, then all atoms and bonds should be selected
    private Stack<Molecule> molStack = new Stack<Molecule>(); // stack of hit molecules
    private Stack<MolEnumerator> enumeratorStack = new Stack<MolEnumerator>(); // stack of MolEnumerators

    private IntVector branchEnumCounts = new IntVector();

    @Override
    public void setNumberOfRandomEnumeratesToGenerate(int numOfEnums) {
        // Also resets branchEnumCounts to the single root entry.
        if (numOfEnums < 1) {
            throw new IllegalArgumentException("The number of enumerates should be at least one");
        }
        super.numOfEnums = numOfEnums;
        branchEnumCounts.clear();
        branchEnumCounts.add(numOfEnums);
    }

    private boolean backtracked = false;

    private Molecule origMol = null;

    private Molecule inputMol = null;

    private Molecule pendingMol = null;

    protected MarkushEnumerator() {

    }

    protected MarkushEnumerator(Molecule origMol) {
        setMol(origMol);
    }

    /**
     * Sets if selection markers should be kept on the enumerated molecule(s).
     * By default they are not kept. However, keeping selection markers might be
     * desirable if the reverse enumeration is needed. Selection markers are the
     * selection flags (see SelectionUtil class) for each atom and bond.
     *
     * @param keep true : keep the selection markers, false : do not keep them
     */
    public void setKeepSelectionMarkers(boolean keep) {
        keepSelectionMarkers = keep;
    }

    /**
     * Sets the molecule filter of the enumerator. By default the filter is null
     * thus all produced structures are generated. If a {@link MolFilter} is set
     * then the enumerator accepts only those molecules that passes the filter.
     * Those molecules which are not accepted, therefore not generated.
     *
     * @see #getFilter()
     * @param filter the MolFilter to set
     */
    public void setFilter(MolFilter filter) {
        this.filter = filter;
    }

    /**
     * Gets the accepting molecule filter of the enumerator.
     *
     * @return the {@link MolFilter} that the enumerator uses for accepting
     * generated molecules
     * @see #setFilter(MolFilter)
     */
    public MolFilter getFilter() {
        return filter;
    }

    /**
     * This method is for internal use. Its use is prohibited.
     *
     * @param features the features to set
     */
    @Override
    protected void setFeatures(int features) {
        this.features = features;
    }

    @Override
    public Object clone() {
        MarkushEnumerator me = (MarkushEnumerator) super.clone();
        me.factory = factory; //share with the clone
        me.origMol = origMol; //share with the clone
        // The clone gets a copy of the molecule stack but an empty enumerator stack.
        me.molStack = (Stack<Molecule>) molStack.clone();
        me.enumeratorStack = new Stack<MolEnumerator>();
        return me;
    }

    @Override
    public boolean hasMoreElements() {
        if (filter == null) {
            return hasMoreElements0();
        } else {
            // With a filter, a non-empty stack does not prove an accepted molecule remains. One is
            // computed ahead and held in pendingMol until nextElement returns it.
            if (pendingMol == null) {
                pendingMol = nextElement0();
            }
            return pendingMol != null;
        }
    }

    @Override
    protected boolean hasMoreElements0() {
        return !molStack.empty();
    }

    @Override
    public Molecule nextElement() {
        Molecule mol = null;
        if (filter == null) {
            mol = nextElement0();
        } else {
            if (pendingMol == null) {
                mol = nextElement0();
            } else {
                mol = pendingMol;
                pendingMol = null;
            }
        }
        return mol;
    }

    /**
     * A selected homology pseudo atom left in the result means enumeration failed. The stored
     * failure text, or an empty string, is appended to the message.
     */
    private void checkHomology(Molecule mol) {
        if (!enumHomology) {
            return;
        }
        int n = mol.getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            if (SelectionUtil.isSelected(a) && a.isPseudo() && HomologyConstants.isHomology(a.getAliasstr())) {
                Object obj = a.getProperty("homology_property_enumeration_failure");
                String failInfo = (obj instanceof String) ? (String) obj : "";
                throw new IllegalArgumentException("Some homology atoms could not be enumerated. " + failInfo);
            }
        }
    }

    /**
     * Returns null only when the enumerator has no more accepted elements; a null filter accepts
     * everything.
     */
    private static Molecule getNextFilteredMol(MolEnumerator enumerator,
            MolFilter filter) {
        Molecule mol = null;
        while (mol == null && enumerator.hasMoreElements()) {
            mol = enumerator.nextElement();
            if (filter == null || filter.accept(mol)) {
            } else {
                mol = null;
            }
        }
        return mol;
    }

    private void enumerateBranches(boolean random) {
        if (logger.isLoggable(Level.FINER)) {
            logStack();
        }

        Molecule mol = molStack.peek();
        //First, clone mol and pick the first Enumerator to enumerate 
        MolEnumerator newEnumerator
                = factory.getFirstEnumeratorClone(mol, rgMolecule, features, licenseEnvironment);

        // No enumerator is left for the top molecule, so it is a fully enumerated leaf and stays
        // on top as the result.
        if (newEnumerator == null) { //there are no remaining enumerators
            return;
        }

        int label = newEnumerator.getEnumeratorLabel();
        if (random) {
            logger.fine("depth : " + enumeratorStack.size());
            newEnumerator.setNumberOfRandomEnumeratesToGenerate(computeBranchEnumCount());

            if (newEnumerator.hasMoreElements()) {
                // Enumerators sharing a random label share one probability array. The first one
                // stores it in rp and later ones reuse it.
                if (label != -1 && (rp[label] != null)) {
                    newEnumerator.randomPossibilities = rp[label];
                }
            }
        }

        if (random && label != -1 && (rp[label] == null)) {
            rp[label] = newEnumerator.randomPossibilities;
        }

        //mol1 : enumerate the first link node
        Molecule mol1 = getNextFilteredMol(newEnumerator, filter);
        if (mol1 != null) { //there is a next possibility from the new Enumerator
            enumeratorStack.push(newEnumerator);
            molStack.push(mol1); //push the result
            if (random) {
                // In random mode branchEnumCounts grows and shrinks with enumeratorStack.
                branchEnumCounts.add(newEnumerator.getNumOfEnumsFromBranch() + 1);
            }
            enumerateBranches(random);
        } else { //newEnumerator is empty (from the very beginning)
            if (hasMoreElements0()) {
                molStack.pop();
            }
            backtrack();
            if (hasMoreElements0()) {
                enumerateBranches(random);
            }
        }

    }

    /**
     * The root asks for numOfEnums. A deeper enumerator asks for one more than its parent reports
     * for the branch, e.g. a parent reporting 3 gives 4.
     */
    private int computeBranchEnumCount() {
        int branchEnumCount = 0;
        if (enumeratorStack.size() > 0) {
            branchEnumCount = enumeratorStack.peek().getNumOfEnumsFromBranch() + 1;
        } else {
            branchEnumCount = numOfEnums;
        }

        // Set by backtrack and cleared here; it only controls logging.
        if (backtracked) {
            backtracked = false;
            if (logger.isLoggable(Level.FINE)) {
                logState(enumeratorStack.peek(), branchEnumCount);
            }
        }
        return branchEnumCount;
    }

    @Override
    protected Molecule nextElement0() {
        if (!hasMoreElements0()) {
            return null;
        }
        enumerateBranches(random);

        if (!hasMoreElements0()) {
            return null;
        }

        // Only reached with molStack one deeper than enumeratorStack; the popped leaf is the
        // result.
        Molecule ret = molStack.pop();
        if (origNeeded) {
            ret.setPropertyObject("nonEnumeratedMol", origMol.cloneMolecule());
        }
        // The stack is advanced before any post-processing, so an exception thrown below still
        // leaves the iteration past this molecule.
        backtrack(); // put the molStack to the next possibility

        checkHomology(ret);

        if (MarkushEnumeratorFactory.isEnumeratedFeature(6201, features)) {
            ensureLicensed();
        }

        HitColoringAndAlignmentOptions options = createHitOptions();
        if (options != null) {
            ret.clean(2, "t2000");
            if (getAlignScaffold()) {
                ret = HitDisplayUtil.getScaffoldOrientatedHit(scaffoldSkeleton, ret);
            }
            if (options.isColoringEnabled()) {
                HitDisplayUtil.color(scaffoldSkeleton, ret, options);
            }
        }
        if (getEnumCodeNeeded()) {
            setEnumCode(ret, getEnumCode(origMol));
        }
        ret.setValenceCheckEnabled(true);
        ret.valenceCheck();
        // EnumIndex and alignHit are set on origMol atoms by setEnumIndexProperties and
        // prepareScaffold; they are stripped so they do not appear on the returned molecule.
        removeHelperProperties(ret);
        if (rgMolecule != null) {
            ret = ExpansionUtil.addRgroupDefs(ret, rgMolecule);
        }
        AromUtil.finishAromatize(ret);
        ret.setName(null);
        // Runs after cleaning and alignment, so the brackets follow the final coordinates.
        fixBrackets(ret);
        // Without kept markers every atom and bond is selected.
        if (!keepSelectionMarkers) {
            SelectionUtil.select(ret);
        }
        return ret;
    }

    /**
     * Builds "id(code)", e.g. "CPD1(12)". With no code it gives "CPD1()", with no id only the
     * code, and with neither an empty string.
     */
    private static void setEnumCode(Molecule mol, String id) {
        String code = MPropHandler.convertToString(mol.properties(), "Markush code");
        String codeVal = "";
        if (id != null) {
            if (code != null) {
                codeVal = id + "(" + code + ")";
            } else {
                codeVal = id + "()";
            }
        } else {
            if (code != null) {
                codeVal = code;
            } else {
                codeVal = "";
            }
        }
        mol.setProperty("Markush code", codeVal);
    }

    /**
     * Returns null when neither alignment nor coloring is requested, and then the result is not
     * cleaned. With both scaffold and R-group coloring, non-hit parts are black.
     */
    private HitColoringAndAlignmentOptions createHitOptions() {
        HitColoringAndAlignmentOptions options = null;
        if (getAlignScaffold()) {
            options = new HitColoringAndAlignmentOptions();
            options.setHitColor(Color.BLACK);
            options.setAlignmentMode(1);
        }
        if (isScaffoldColoring() || isRgroupColoring()) {
            if (options == null) {
                options = new HitColoringAndAlignmentOptions();
            }
            options.setColoringEnabled(true);
            /*Atoms and Bonds will be marked either red or black*/
            if (isScaffoldColoring()) {
                options.setHitColor(Color.RED);
                if (isRgroupColoring()) {
                    options.setNonHitColor(Color.BLACK);
                }
            }
        }
        return options;
    }

    private static void fixBrackets(Molecule mol) {
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getType() == 2) {
                SgroupBracketGenerator.generateBracketCoords(sg, 1);
            }
        }
    }

    private void backtrack() {
        MolEnumerator me;
        Molecule mol = null;
        int size = enumeratorStack.size();
        me = (size == 0) ? null : enumeratorStack.get(size - 1);

        // Unwinds exhausted enumerators. molStack[k+1] is the output of enumeratorStack[k] and
        // molStack[0] is the root, so each exhausted enumerator is popped together with its input
        // molecule. The enumerator below is then asked for a replacement. When the last one is
        // popped, the root goes too and the stack empties, which ends the iteration.
        while (size != 0 && (mol = getNextFilteredMol(me, filter)) == null) {
            molStack.pop();
            enumeratorStack.pop();
            if (random) {
                branchEnumCounts.removeLast();
                backtracked = true;
            }
            size--;
            me = (size == 0) ? null : enumeratorStack.peek();
            if (me != null && random) {
                me.switchToTheNextBranch(); //generate the next batch of possibilities
            }
        }

        if (mol != null) {
            molStack.push(mol); //push the result
        }
    }

    /**
     * Sets a Markush molecule that will be enumerated.
     *
     * @param origMol the molecule
     */
    @Override
    public void setMol(Molecule origMol) {
        // All traversal state is reset before the new molecule is examined.
        molStack.clear();
        enumeratorStack.clear();
        this.branchEnumCounts.clear();
        backtracked = false;

        origMol.setGUIContracted(false);

        // The caller's molecule is kept so setRandom and setEnumerateHomology can run setMol
        // again.
        this.inputMol = origMol;

        if (enumHomology && HomologyConstants.containsHomology(origMol)) {
            HomologyConversionUtil util = new HomologyConversionUtil(origMol, true, false, false);
            origMol = util.getConvertedMol();
        }

        if (origMol instanceof RgMolecule) {
            // Cloned only when still the caller's object, so initAromatize does not modify the
            // input.
            if (origMol == this.inputMol) {
                origMol = origMol.cloneMolecule();
            }
            AromUtil.initAromatize((RgMolecule) origMol);
        }

        // A rejected input leaves the stack empty, so no enumerates are produced.
        if (filter != null && !filter.accept(origMol)) {
            return;
        }

        this.origMol = origMol;

        this.rgMolecule = (origMol instanceof RgMolecule) ? (RgMolecule) origMol : null;

        Molecule mol = (rgMolecule != null) ? rgMolecule.getRoot() : origMol;
        molStack.push(mol); // init the molStack with the original mol

        /*find out the number of random ranges in the molecule*/
        int rrn = 0; //the randomrangenumber
        if (origMol instanceof RgMolecule) {
            rrn = ((RgMolecule) origMol).getRgroupCount();
            if (isRgroupColoring()) {
                assignRgroupSetSeqs();
            }
        }
        // Random labels continue after the R-group count. Two R-groups and three link nodes give
        // labels 2, 3 and 4, and rp gets five slots.
        nextLinkNode = rrn;

        if (isRandom()) {
            rrn = assignRandomLabels(rrn);
        }
        if (rrn > 0) {
            //assign the randomPossibilities array
            rp = new double[rrn][];
        }
        if (getAlignScaffold() || isScaffoldColoring()) {
            prepareScaffold(origMol);
        }

        if (getEnumCodeNeeded()) {
            setEnumIndexProperties();
        }
    }

    /**
     * Assigns a seq number to the Rgroups to make them highlighted with the
     * same colors as defined in RgroupDef
     */
    private void assignRgroupSetSeqs() {
        if (origMol == null) {
            return;
        }
        /*fill the setSeqs from 2 to the last used to match with the RgroupDefs*/
        new MDocument(origMol);
        // Starts at 2 because prepareScaffold uses set sequence 1 for scaffold coloring.
        int counter = 2;
        int acount = origMol.getAtomCount();
        for (int i = 0; i < acount; i++) {
            if (origMol.getAtom(i).getAtno() == 134 && HomologyConstants.isHomologyRAtom(origMol.getAtom(i)) == false) {
                origMol.getAtom(i).setSetSeq(counter++);
            }
        }
    }

    /**
     * sets whether the enumeration will be random
     *
     * @param random whether the enumeration will be random
     */
    @Override
    public void setRandom(boolean random) {
        // The factory must already be set. setMol is run again because random labels and the rp
        // array depend on the mode.
        if (isRandom() != random) {
            super.setRandom(random);
            factory.setRandom(random);
            if (inputMol != null) {
                setMol(inputMol);
            }
        }
    }

    private int assignRandomLabels(int rrn) {
        for (int i = origMol.getGraphUnion().getAtomCount() - 1; i >= 0; i--) {
            if (origMol.getAtom(i).isLinkNode()) {
                origMol.getAtom(i).putProperty("randomlabel", rrn++);
            }
        }
        return rrn;
    }

    /*this is for internal use. Do not use it!*/
    protected void setFactory(MarkushEnumeratorFactory factory) {
        this.factory = factory;
    }

    @Override
    public void setAlignScaffold(boolean align) {
        super.setAlignScaffold(align);
        if (align) {
            prepareScaffold(origMol);
        }
    }

    @Override
    protected void setColoring(int coloringSetting) {
        super.setColoring(coloringSetting);
        if ((coloringSetting & 1) != 0) {
            prepareScaffold(origMol);
        }
        if ((coloringSetting & 2) != 0) {
            assignRgroupSetSeqs();
        }

    }

    @Override
    public void setEnumCodeNeeded(boolean needed) {
        super.setEnumCodeNeeded(needed);
        if (needed) {
            setEnumIndexProperties();
        }
    }

    /**
     * Sets the name of the property identifying an input molecule or a
     * structure. Its value (or the name itself, if the molecule has no such
     * property) is used as prefix in the 'Markush code' property for the
     * enumerates. It is null by default.
     *
     * @param id the property name identifying an input molecule or a structure
     */
    public void setStructureID(String id) {
        structureId = id;
    }

    /**
     * Returns the value of the structureId property, or the property name itself if the molecule
     * lacks it. Returns null when no structureId is set.
     */
    private String getEnumCode(Molecule mol) {
        if (!getEnumCodeNeeded()) {
            return null;
        }
        String enumCode = null;
        String propName = structureId;
        if (propName == null) {
            return null;
        }
        enumCode = MPropHandler.convertToString(mol.properties(), propName);
        if (enumCode == null) {
            enumCode = propName;
        }
        return enumCode;
    }

    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Markush Enumeration Plugin", licenseEnvironment);
    }

    private void ensureLicensed() {
        LicenseHandler.getInstance().checkLicense("Markush Enumeration Plugin", licenseEnvironment);
    }

    private void prepareScaffold(Molecule origMol) {
        if (origMol == null) {
            return;
        }
        if (origMol instanceof RgMolecule) {
            scaffoldSkeleton = ((RgMolecule) origMol).getRoot().cloneMolecule();
        } else {
            scaffoldSkeleton = origMol.cloneMolecule();
        }
        int i = scaffoldSkeleton.getAtomCount();
        int atomcount = i;
        int[] atsub = new int[i];
        MolAtom ma;
        int an;
        // Atoms are removed from the highest index down so lower indices stay valid. atsub marks
        // removed slots with -1.
        for (i--; i >= 0; i--) {
            ma = scaffoldSkeleton.getAtom(i);
            an = ma.getAtno();
            if (an > 109 && an != 128 && an != 129) {
                scaffoldSkeleton.removeAtom(i);
                atsub[i] = -1;
                atomcount--;
            } else {
                if (ma.isLinkNode() && isScaffoldColoring()) {
                    // The set sequence goes on the original molecule's atom and the bonds to its
                    // two outer atoms, not on the skeleton copy.
                    ma = origMol.getAtom(i); //the original one, it has setSeq
                    ma.setSetSeq(1);
                    ma.getBond(ma.getLinkNodeOuterAtom(0)).setSetSeq(63);
                    ma.getBond(ma.getLinkNodeOuterAtom(1)).setSetSeq(63);
                }
                atsub[i] = i;
            }
        }
        if (isScaffoldColoring()) {
            /*color the atoms/bonds belonging to repeating unit Sgroups*/
            for (i = origMol.getSgroupCount() - 1; i >= 0; i--) {
                Sgroup sg = origMol.getSgroup(i);
                if (sg instanceof RepeatingUnitSgroup) {
                    RepeatingUnitSgroup rusg = (RepeatingUnitSgroup) sg;
                    for (int j = rusg.getAtomCount() - 1; j >= 0; j--) {
                        rusg.getAtom(j).setSetSeq(1);
                    }
                    SelectionMolecule sgmol = sg.getSgroupGraph();
                    for (int ii = sgmol.getBondCount() - 1; ii >= 0; ii--) {
                        sgmol.getBond(ii).setSetSeq(63);
                    }
                    MolBond[] crossingBonds = rusg.findCrossingBonds();
                    for (MolBond elem : crossingBonds) {
                        elem.setSetSeq(63);
                    }
                }
            }
        }

        // The n-th kept atom of origMol gets alignHit n, its index in the skeleton. With atoms 0
        // to 3 and atom 1 removed, atoms 0, 2 and 3 get 0, 1 and 2.
        if (atomcount > 0) {
            int j = 0;
            for (i = 0; i < atomcount && j < atsub.length; i++) {
                while (atsub[j++] == -1);// find the next real atom
                ma = origMol.getAtom(j - 1);
                ma.putProperty("alignHit", i);
            }

        }
    }

    private void setEnumIndexProperties() {
        if (origMol == null) {
            return;
        }

        MoleculeGraph apart;
        if (origMol instanceof RgMolecule) {
            apart = origMol.getGraphUnion();
        } else {
            apart = origMol;
        }
        MolAtom ma;
        // For an RgMolecule this covers the whole graph union, R-group definitions included. Each
        // atom gets its index in origMol.
        for (int j = 0; j < apart.getAtomCount(); j++) {
            ma = apart.getAtom(j);
            ma.putProperty("EnumIndex", origMol.indexOf(ma));
        }
    }

    /**
     * Sets whether homology atoms are enumerated. If the setting changes and
     * an input molecule was already set, the molecule is set again.
     *
     * @param on true to set homology enumeration
     */
    @Override
    public void setEnumerateHomology(boolean on) {
        // Evaluated before super changes enumHomology.
        boolean needToSetInput = enumHomology != on && inputMol != null;
        super.setEnumerateHomology(on);
        if (needToSetInput) {
            setMol(inputMol);
        }
    }

    protected void removeHelperProperties(Molecule mol) {
        MolAtom ma;
        for (int j = 0, acount = mol.getAtomCount(); j < acount; j++) {
            ma = mol.getAtom(j);
            ma.removeProperty("EnumIndex");
            ma.removeProperty("alignHit");
        }
    }

    private void logStack() {
        StringBuffer buff = new StringBuffer();
        int enumeratorCount = enumeratorStack.size();
        buff.append("" + enumeratorCount + " enumerators:\n");
        for (int i = 0; i < enumeratorCount; i++) {
            buff.append(enumeratorStack.get(i));
        }
        logger.finer(new String(buff));
    }

    private static void logState(MolEnumerator enumerator, int branchEnumCount) {
        logger.fine("After backtrack, generate " + branchEnumCount + " on branch " + enumerator.getBranchIndex());
        enumerator.logState();
        int all = enumerator.getNumberOfEnumeratesGeneratedSoFar();
        int max = enumerator.getNumberOfRandomEnumeratesToGenerate();
        int rem = enumerator.getRemainingEnumeratesOnTheBranches();
        logger.finer("Gen. " + all + " of " + max + ", remaining " + rem);
        // Generated plus remaining must equal the requested count.
        assert max == rem + all;
    }

}
