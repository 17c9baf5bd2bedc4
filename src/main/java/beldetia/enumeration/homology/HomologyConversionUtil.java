/*
 * Replaces homology atoms in a molecule with R-groups whose members are concrete fragments read
 * from definition files, and records which original atom each result atom came from. setMol clones
 * the input into an RgMolecule, and convert then walks the root and every R-group member atom by
 * atom. For each eligible atom the code loads definitions (cached statically per homology name),
 * keeps the first one whose surroundings match through a substructure search, filters it by atom
 * properties, fits attachment points and appends the members as new R-groups. The homology atom is
 * then turned into an R-atom that points at them. A running atom counter must equal the
 * graph-union index of the atom being visited, so atom removal is deferred until the pass ends;
 * static helpers undo conversions and rebuild the index map for molecules converted elsewhere.
 */
package beldetia.enumeration.homology;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.core.calculations.BondClassifier;
import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.SelectionUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.DotfileUtil;

import com.beldetia.search.sss.SubstructureSearch;
import com.beldetia.search.util.rgmol.RgMolBondClassifier;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contains functions related to the substitution of
 * Homology atoms.
 */
public class HomologyConversionUtil {

    /**
     * Working copy that every conversion step edits; it is never the caller's molecule after
     * setMol, but setConvertedMol stores its argument directly.
     */
    private RgMolecule rgMol = null;
    /**
     * Graph-union index of the atom being visited, because the root and then each member are
     * walked in union order; findParentDefinition and the equal-translation check depend on it.
     */
    private int visitedAtomCount;
    // Number of atoms in the original molecule
    private int originalAtomCount = 0;
    /**
     * R-group count before conversion; groups at or beyond this index were added by the conversion
     * itself (see isAttachable).
     */
    private int originalRgroupCount = 0;
    /**
     * For each graph-union atom of the result, the index of the original atom it derives from, or
     * -1 when no ancestor in the original range is found.
     */
    private int[] atomMap = null;
    /**
     * Temporary alias put on both the homology atom and the definition's R-atom so the
     * substructure search can pin them to each other; it is restored afterwards.
     */
    private final String protectingSearchAlias = "protectingDefinitionSearch";
    /**
     * When true, all handled homologies are converted (only selected atoms), duplicate conversions
     * are shared, and failed atoms keep their alias unchanged.
     */
    private boolean enumerateMode = false;
    /**
     * When true, nested R-group members produced by conversion are expanded by Markush enumeration
     * after the pass.
     */
    private boolean enumerateNested = false;
    // recording conversions done by full enumeration
    // keys: aliasstring + bond count + "_" + definition index + property strings
    // values: R group ids
    private HashMap<String, Integer> seenConversionKeys = null;
    /**
     * Set by isDuplicateConversion to the R-group id reused for an identical earlier atom; -1
     * means a new group must be created.
     */
    private int foundConversionIndex = -1;
    /**
     * Definition lists per standard homology name, shared by all instances and threads; each list
     * is read once and never reloaded. This map serves enumeration mode and the next serves plain
     * conversion, because they may come from different files.
     */
    private static Map<String, ArrayList<Molecule>> hgDefMapForEnumeration = Collections.synchronizedMap(new HashMap<String, ArrayList<Molecule>>());
    private static Map<String, ArrayList<Molecule>> hgDefMapForConversion = Collections.synchronizedMap(new HashMap<String, ArrayList<Molecule>>());
    // keeps homology atoms without a suitable definition; they are removed after the conversion
    private ArrayList<MolAtom> atomsToRemove = null;
    /**
     * Highest R-group id in use; -1 means not yet computed, and getMaxRgroupId fills it lazily,
     * after which convertAtom raises it by one per group added.
     */
    private int maxRgroupId = -1;
    /**
     * Appended to the alias of an atom that no definition fits outside enumeration mode, so later
     * checks no longer treat it as convertible.
     */
    private String notHandledSuffix = "_notHandled";
    /**
     * Ring classification of the whole R-group molecule, built lazily in isRingAttachment and
     * rebuilt once atoms beyond ringClassifiedAtomCount appear.
     */
    private RgMolBondClassifier ringClassifier;
    private int ringClassifiedAtomCount;
    /**
     * Index helper for the current R-group layout; it goes stale when groups are added, which is
     * why convert and buildAtomMap recreate it.
     */
    private StaticRgMoleculeUtil rgUtil;
    /**
     * In query mode every atom coming from a definition is tagged with the conversion-result
     * property.
     */
    private final boolean queryMode;

    private static final Logger logger = Logger.getLogger(HomologyConversionUtil.class.getName());

    /**
     * Property classifiers per cached definition fragment, so repeated filtering against the same
     * definition does not rebuild them.
     */
    private Map<Molecule, HomologyPropertyEnumerationClassifier> classifierCache = Maps.newHashMap();

    private static final String NL = System.getProperty("line.separator");
    private static final String HELP = "Usage:"+NL+
                 "  java beldetia.enumeration.homology.HomologyConversionUtil"+NL+
                 "       [options] <mol file/string>"+NL+
                 "          options: "+NL+
                 "                   e: do enumeration, convert all homologies"+NL+
                 "                   q: the molecule to convert is a query molecule";

    /**
     * Alias prefix of temporary pseudo atoms that carry attachment-point numbers through nested
     * enumeration; the number follows the prefix.
     */
    private static final String ATTACH_PSEUDO = "ATTACH_PSEUDO";

    /**
     * Property key for {@link MolAtom}s that store a message when no enumeration
     * definition fulfills the homology properties of the atom.
     */
    public static final String PROPERTY_ENUMERATION_FAILURE = "homology_property_enumeration_failure";

    /**
     * Marks the copy of a homology atom added as an extra R-group member; convertHomologies skips
     * atoms with this mark so they stay homologies.
     */
    private static final String EQUAL_TRANSLATION_ATOM = "equal_translation_atom";
    /**
     * Marks atoms that came from a definition during query-mode conversion.
     */
    private static final String CONVERSION_RESULT_ATOM = "conversion_result_atom";

    /**
     * Leaves rgMol and atomMap null, so setMol or setConvertedMol must be called before
     * getConvertedMol or getMap return anything.
     */
    public HomologyConversionUtil() {
        queryMode = true;
    }

     /**
     * Create a HomologyConversionUtil object from a molecule. Homologies are converted
     * to { } notation.
     * @param mol the molecule to convert
     */
    public HomologyConversionUtil(Molecule mol){
        // Plain conversion without nested enumeration, in query mode.
        this(mol, false, false, true);
    }

    /**
     * Create a HomologyConversionUtil object from a molecule. Homologies are converted
     * to { } notation.
     * @param mol the molecule to convert
     * @param doEnumeration convert all homologies
     */
    public HomologyConversionUtil(Molecule mol, boolean doEnumeration, boolean didEnumerateNested){
        this(mol, doEnumeration, didEnumerateNested, true);
    }

    /**
     * Create a HomologyConversionUtil object from a molecule. Homologies are converted
     * to { } notation.
     * @param mol the molecule to convert
     * @param doEnumeration convert all homologies
     * @param queryMode set query mode
     */
    public HomologyConversionUtil(Molecule mol, boolean doEnumeration, boolean didEnumerateNested, boolean queryMode) {
        // Must be assigned before setMol, since convert reads it while adding definition atoms.
        this.queryMode = queryMode;
        setMol(mol, doEnumeration, didEnumerateNested);
    }

    /**
     * Runs the full conversion on rgMol; the R-group loop re-reads the group count on each pass,
     * so groups appended while converting are themselves visited and nested homologies inside
     * definitions get converted too.
     */
    private void convert() {
        // Per-run state must be fresh because setMol may be called repeatedly on one instance.
        resetState();
        convertHomologies(rgMol.getRoot());

        for (int i = 0; i < rgMol.getRgroupCount(); i++) {
            // Groups added by convertAtom are unknown to the old helper, so it is rebuilt before
            // asking for a member count it cannot index.
            if (i >= rgUtil.getMemberFirstAtomIndexes().length) {
                rgUtil = new StaticRgMoleculeUtil(rgMol);
            }
            int n = rgUtil.getRgroupMemberCount(i);
            for (int j = 0; j < n; j++) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Converting Rgroup:" + rgMol.getRgroupId(i) + " def:" + j);
                }
                convertHomologies(rgMol.getRgroupMember(i, j));
            }
        }
        // Done only after every member is visited, since removing atoms mid-pass would shift the
        // graph-union indexes that visitedAtomCount tracks.
        removePendingAtoms();

        if (enumerateNested) {
            try {
                this.rgMol = enumerateNestedRgr(rgMol, true);
            } catch (Exception ex) {
                // Any enumeration failure is reported as a bad definition, keeping the original
                // exception as cause.
                throw new IllegalArgumentException("The user-defined homology group definition is not markush enumerable.", ex);
            }
        }
        // Built last so the map reflects removals and any nested enumeration.
        this.buildAtomMap();
    }

    /**
     * Deletes homology atoms in conversion-added groups for which no definition fitted.
     */
    private void removePendingAtoms() {
        if (atomsToRemove == null) {
            return;
        }
        for (MolAtom r : atomsToRemove) {
            rgMol.removeAtom(r);
        }
        atomsToRemove.clear();
    }

    private void resetState() {
        seenConversionKeys = new HashMap<String, Integer>();
        atomsToRemove = new ArrayList<MolAtom>();
        maxRgroupId = -1;
        ringClassifier = null;
        ringClassifiedAtomCount = 0;
        visitedAtomCount = 0;
        rgUtil = new StaticRgMoleculeUtil(rgMol);
    }

    /**
     * Atoms below originalAtomCount map to themselves; each newer atom climbs first-parent links
     * until it reaches the original range. Example: with 10 original atoms, atom 15 whose parent
     * is 12, whose parent is 4, maps to 4; a chain that runs out of parents gives -1.
     */
    private void buildAtomMap() {
        int n = rgMol.getGraphUnion().getAtomCount();
        atomMap = new int[n];
        rgUtil = new StaticRgMoleculeUtil(rgMol);
        for (int i = 0; i < n; i++) {
            if (i >= originalAtomCount) {
                int pi = i;
                while (pi >= originalAtomCount) {
                    IntVector vi = rgUtil.getParentIndexes(pi);
                    if (vi.size() == 0) {
                        pi = -1;
                        break;
                    } else {
                        pi = vi.get(0);
                    }
                }
                atomMap[i] = pi;
            } else {
                atomMap[i] = i;
            }
        }
    }

    /**
     * Visits atoms of one molecule in order and increments visitedAtomCount for every atom,
     * converted or not, so the counter stays aligned with the graph-union index.
     */
    private void convertHomologies(Molecule mol){
        int n = mol.getAtomCount();
        for (int ii=0; ii < n; ii++) {
            MolAtom a = mol.getAtom(ii);
            // only process homology atoms
            if ( a.getAtno() == 136 ){
                // Outside enumeration mode an atom qualifies only if its homology is convertible
                // and it is not an equal-translation copy; in enumeration mode any handled
                // homology qualifies, copies included.
                String alias = a.getAliasstr();
                if ( (HomologyConstants.isConvertibleHomology(alias) &&
                        !hasEqualTranslationProperty(a) ) ||
                        (enumerateMode && HomologyConstants.isHandledHomology(alias)) ) {
                    // Enumeration mode converts only selected atoms; new definition atoms are
                    // selected below, so homologies inside them are picked up later in the pass.
                    if (!enumerateMode || SelectionUtil.isSelected(a)) {
                        convertAtom(a);
                    }
                }
            }
            visitedAtomCount++;
        }
    }

    /**
     * Turns one homology atom into an R-atom. New groups get consecutive ids from the current
     * maximum plus one, group 0 of the definition being the one the atom itself points at.
     * Example: with highest id 2 and a definition of two groups, ids 3 and 4 are added,
     * maxRgroupId becomes 4 and the next conversion starts at 5.
     */
    private void convertAtom(MolAtom a) {
        String alias = a.getAliasstr();
        int rindex = getMaxRgroupId() + 1;

        // is the definition found on a previous occurence of this exact structure ?
        foundConversionIndex = -1;
        Molecule[][] mol = getDefinitions(a, rindex);
        // A duplicate reuses the earlier group id and adds no members; getDefinitions returns null
        // in this case, so the order of these checks matters.
        if (foundConversionIndex != -1) {
            rindex = foundConversionIndex;
        } else if (mol == null) {
            // In enumeration mode a homology with no fitting definition is left untouched.
            if (!enumerateMode) {
                a.setAliasstr(a.getAliasstr() + notHandledSuffix);
            }
            return;
        } else {
            for (int i = 0; i < mol.length; i++) {
                for (int j = 0; j < mol[i].length; j++) {
                    int n = mol[i][j].getAtomCount();
                    for (int k = 0; k < n; k++) {
                        SelectionUtil.select(mol[i][j].getAtom(k));
                        if (queryMode) {
                            setConvertedProperty(mol[i][j].getAtom(k));
                        }
                    }
                    // Group i of the definition becomes id rindex+i, matching the renumbering done
                    // in groupDefinitionsByRgroup.
                    rgMol.addRgroup(rindex + i, mol[i][j]);
                }
                ++maxRgroupId;
                // Only the atom's own group, only outside enumeration mode, and only for atoms of
                // the input molecule get the original homology kept as one more alternative
                // member.
                if (i == 0 && !enumerateMode) {
                    if (visitedAtomCount < originalAtomCount) {
                        addEqualTranslationDefinition(a, rindex);
                    }
                }
            }
        }

        // The homology atom becomes an R-atom of the new group, and its alias is rewritten to
        // encode the homology name with the group id, which aliasToHomology reads back.
        a.setAtno(134);
        a.setRgroup(rindex);
        a.setAliasstr(HomologyConstants.getAliasStr(alias, rindex));
    }

    /**
     * Adds a copy of homology atom a, carrying its attachment points and marked so later passes
     * leave it unconverted, to group rindex.
     */
    private void addEqualTranslationDefinition(MolAtom a, int rindex) {
        Molecule frag = new Molecule();
        MolAtom atom = new MolAtom(136);
        atom.set(a);
        frag.add(atom);
        prepareDefinitions(new Molecule[] { frag }, a);
        setEqualTranslationProperty(atom);
        rgMol.addRgroup(rindex, frag);
    }

    private static void setEqualTranslationProperty(MolAtom a) {
        a.putProperty(EQUAL_TRANSLATION_ATOM, Boolean.TRUE);
    }

    public static boolean hasEqualTranslationProperty(MolAtom a) {
        return Boolean.TRUE.equals(a.getProperty(EQUAL_TRANSLATION_ATOM));
    }

    private static void setConvertedProperty(MolAtom a) {
        a.putProperty(CONVERSION_RESULT_ATOM, Boolean.TRUE);
    }

    public static boolean hasConvertedProperty(MolAtom a) {
        return Boolean.TRUE.equals(a.getProperty(CONVERSION_RESULT_ATOM));
    }

    /**
     * Computed once from both the R-group ids and the R-group numbers on every graph-union atom,
     * so a referenced id with no definition still counts as used.
     */
    private int getMaxRgroupId() {
        if (maxRgroupId == -1) {
            int n = rgMol.getRgroupCount();
            for (int i=0; i < n; i++) {
                if (maxRgroupId < rgMol.getRgroupId(i)) {
                    maxRgroupId = rgMol.getRgroupId(i);
                }
            }
            n = rgMol.getGraphUnion().getAtomCount();
            for (int i=0; i < n; i++) {
                int r = rgMol.getAtom(i).getRgroup();
                if (maxRgroupId < r) {
                    maxRgroupId = r;
                }
            }
        }
        return maxRgroupId;
    }

    /**
     * Returns the grouped definitions with group 0 fitted to the atom, or null when nothing
     * applies; a missing definition file surfaces as IllegalArgumentException.
     */
    private Molecule[][] getDefinitions(MolAtom a, int rindex) {
        String aliasstr = a.getAliasstr();
        Molecule[][] mol = null;
        try {
            mol = findDefinitions(a, rindex, enumerateMode);
            if ( mol == null || mol[0] == null){
                return null;
            }
            // Only the atom's own group is fitted to its bonds; the other groups keep the
            // attachment points of their definition.
            mol[0] = prepareDefinitions(mol[0], a);
        } catch (IOException ex){
            throw new IllegalArgumentException("Unhandled homology used:"+aliasstr, ex);
        }
        return mol;
    }

    // prune and prepare homology fragment definitions for substitution
    private Molecule[] prepareDefinitions(Molecule[] mols, MolAtom a) {
        // Number of attachment points each definition needs, taken from the homology atom's bonds
        // and attachments. Existing points are cleared and renumbered 1..deg on the atoms that had
        // them, and further points are added where these run short. Example: deg 3 and two
        // attachment atoms give points 1 and 2 there, and addRandomAttachmentPoints adds point 3
        // or drops the fragment.
        int deg = MolImportUtil.countBondsAndAttachments(a);
        for (int k = 0; k < mols.length; k++) {
            Molecule mol = mols[k];
            MolAtom[] rAtoms = MolImportUtil.getAtomsWithAttachments(mol);
            for (MolAtom r : rAtoms) {
                MolImportUtil.clearAttachments(r);
            }
            for (int i = 0; i < deg && i < rAtoms.length; ++i) {
                rAtoms[i].addRgroupAttachmentPoint(i + 1, 1);
            }
            if (deg > rAtoms.length) {
                mols[k] = addRandomAttachmentPoints(mol, deg, a
                    .getAliasstr(), rAtoms.length);
            }
        }
        // Definitions that could not take enough attachment points came back null and are dropped
        // here.
        ArrayList<Molecule> l = new ArrayList<Molecule>();
        for (Molecule m : mols) {
            if (m != null) {
                l.add(m);
            }
        }
        Molecule[] prunedMols = new Molecule[l.size()];
        for (int i = 0; i < prunedMols.length; i++) {
            prunedMols[i] = l.get(i);
        }
        mols = prunedMols;

        // An atom of the input structure with no fitting definition is an error; one inside a
        // group added by conversion is scheduled for removal instead.
        if (mols.length == 0) {
            if (!isAttachable(a)) {
                throw new IllegalArgumentException("No suitable definition with enough free valence sites (" + deg + ") is found for atom: " + a.getAliasstr() + " atom index:" + rgMol.indexOf(a));
            } else {
                // the atom is removed after the conversion
                atomsToRemove.add(a);
            }
        }
        return mols;
    }

    private boolean isAttachable(MolAtom a) {
        // True only for atoms in R-groups added by this conversion.
        return rgMol.rgroupIndexOf(a) >= originalRgroupCount;
    }

    /**
     * Add new rgroup attach points to available positions on the atom.
     * Use the convention rgroupid ::= fst + 1
     * @param mol the fragment to extend
     * @param deg absolute number of attachment points from 1
     * @param aliasstr group alias
     * @param fst index of first rgroup id to write into (exclusive; will use fst+1)
     * @return the fragment, or null if there are not enough free positions
     */
    public static Molecule addRandomAttachmentPoints(Molecule mol, int deg, String aliasstr, int fst){
        // Places points fst+1..deg one by one, scanning atoms cyclically from the atom after the
        // last one chosen. An atom is eligible if it is a ring atom for fully cyclic homologies,
        // has an aromatic bond for aromatic ones, has an implicit hydrogen (unless the homology is
        // atomic or the atom is pseudo), and its atomic number is not 138.
        boolean fullCyclic = HomologyConstants.isFullCyclicHomology(aliasstr);
        boolean aromCyclic = HomologyConstants.isAromaticHomology(aliasstr);
        BondClassifier  bc = null;
        if ( fullCyclic ){
            bc = new BondClassifier();
            bc.classify(mol);
        }

        int n = -1;
        int p = -1;
        int j = -1;
        // Keeps implicit hydrogen counts current; it is repeated after each new point, so an atom
        // is chosen again only while it still has a free hydrogen.
        mol.valenceCheck();
        int m = mol.getAtomCount();
        for (j = fst+1; j < deg+1; j++) {
            boolean done = false;
            // p is the atom where the previous scan stopped (the last atom for the first point),
            // so reaching it again means a full circle without an eligible atom.
            p = (n + m) % m;
            MolAtom a = null;
            while (!done) {
                n = (n + 1) % m;
                a = mol.getAtom(n);
                done = true;
                if (fullCyclic && bc != null && !bc.isRingAtom(n)) {
                    done = false;
                }
                else if (aromCyclic && !a.hasAromaticBond()) {
                    done = false;
                }
                else if (!(a.getImplicitHcount() > 0 || HomologyConstants.isAtomicHomology(aliasstr) || a.isPseudo())
                    || a.getAtno() == 138) {
                    done = false;
                }
                if (p == n) {
                    break;
                }
            }
            // One unplaceable point makes the whole fragment unusable.
            if (!done) {
                return null;
            }
            mol.getAtom(n).addRgroupAttachmentPoint(j, 1);
            mol.valenceCheck();
        }
        return mol;
    }

    /**
     * Looks up the definitions under the standard homology name, loading the file on first use
     * while holding the map's lock so concurrent callers read it only once.
     */
    private Molecule[][] findDefinitions(MolAtom a, int rindex, boolean doEnumeration) throws IOException {
        String homologyName = a.getAliasstr();
        homologyName = HomologyConstants.getStandardHomologyName(homologyName);
        Map<String, ArrayList<Molecule>> dbMap = doEnumeration ? hgDefMapForEnumeration : hgDefMapForConversion;
        synchronized (dbMap) {
            if (!dbMap.containsKey(homologyName)) {
                cacheDefinitions(dbMap, a.getAliasstr(), homologyName, doEnumeration);
            }
        }
        return selectDefinitions(dbMap, a, rindex, homologyName);
    }

    /**
     * The stream is opened from the atom's own alias, but the result is stored under the standard
     * name.
     */
    private void cacheDefinitions(Map<String, ArrayList<Molecule>> dbMap, String aliasstr, String homologyName, boolean doEnumeration) throws MolFormatException, IOException {
        InputStream in = openDefinitionStream(aliasstr, doEnumeration);
        if (in == null) {
            throw new IllegalArgumentException("Unhandled homology used:"+aliasstr);
        }
        try {
            readDefinitions(dbMap, in, homologyName);
        } finally {
            in.close();
        }
    }

    /**
     * Scans the cached definitions in file order and takes the first RgMolecule whose root fits
     * the atom's surroundings; other entries are skipped, and the end of the list gives null. Only
     * the first match is used, even if it is then rejected.
     */
    private Molecule[][] selectDefinitions(Map<String, ArrayList<Molecule>> dbMap, MolAtom a, int rindex, String homologyName) {
        Molecule mol = null;
        int i = -1;
        while (true) {
            mol = getDefinition(dbMap, homologyName, ++i);
            if (mol == null) {
                return null;
            }
            if ((mol instanceof RgMolecule)) {

                RgMolecule fullHomAtomRgr = (RgMolecule)mol;
                Molecule fullHomAtomMol = fullHomAtomRgr.getRoot();

                boolean matches = matchesDefinition(fullHomAtomMol, a);

                if ( matches ) {
                    if (fullHomAtomRgr.getRgroupCount() == 0 || fullHomAtomRgr.getAtomCount() == 0) {
                        return null;
                    }
                    // Must run before cloning, so a repeated conversion reuses the earlier group
                    // instead of building new members.
                    if (isDuplicateConversion(a, i, rindex)) {
                        return null;
                    }
                    // The cached definition is cloned because later steps add attachment points
                    // and change R-group numbers.
                    RgMolecule mType = (RgMolecule)fullHomAtomRgr.cloneMolecule();
                    Molecule[][] mols = groupDefinitionsByRgroup(mType, rindex);
                    if (mols != null) {
                        mols[0] = filterByProperties(mols[0], a, fullHomAtomRgr, mType);
                    }
                    if (mols == null || mols[0] == null) {
                        // The key recorded by isDuplicateConversion is dropped so later identical
                        // atoms do not reuse a group id that was never created.
                        seenConversionKeys.values().remove(rindex);
                    }
                    return mols;
                }
            }
        }
    }

    /**
     * Returns the members of the atom's own group that meet its homology properties, or null with
     * a warning when none do.
     */
    private Molecule[] filterByProperties(Molecule[] mols, MolAtom a, RgMolecule homAtomOnlyRgr, final RgMolecule mType) {
        // atoms without properties need no filtering
        if(a.propertyCount() == 0){
            return mols;
        }

        /*
         * Two properties are used to classify homology atoms in a series:
         * - textnote
         * - explicit values
         *
         * If the atom is an enumeration homology, then the explicit values are irrelevant.
         * The textnote value is enough to distinguish which substituent to apply.
         *
         * If the atom is not an enumeration homology (let us call it enhancement only)
         * but it has explicit property values set, then we may filter the set of mols by
         * the correctness of the property calculation on each of the available substituent fragments.
         */
        if(HomologyConstants.isConvertibleHomology(a.getAliasstr())){
            // copy all properties to each substituent
            copyPropertiesToDefinitions(a, mols);
            // For convertible homologies the properties are passed to homology atoms inside the
            // definitions, where later passes can use them.
            return mols;
        }

        ArrayList<Molecule> result = new ArrayList<Molecule>(mols.length);
        for(int i = 0; i < mols.length; i++){
            Molecule mol = mols[i];
            // The member's position is recovered through its first atom, so the matching member of
            // the uncloned cached definition can key the classifier cache.
            long result_rgmember_id = mType.getRgroupMemberID(mol.getAtom(0));
            int result_rgroup_index = mType.getRgroupIndex(result_rgmember_id);
            int result_rgmember_index = mType.getRgroupMemberIndex(result_rgmember_id);
            Molecule fragment_definition = homAtomOnlyRgr.getRgroupMember(result_rgroup_index, result_rgmember_index);
            HomologyPropertyEnumerationClassifier hpec = classifierCache.get(fragment_definition);
            if(hpec == null){
                hpec = new HomologyPropertyEnumerationClassifier(mol, HomologyConstants
                    .isFullCyclicHomology(a.getAliasstr()));
                classifierCache.put(fragment_definition, hpec);
            }
            HomologyProperties props = new HomologyProperties(a);
            // Property values are checked against the first substring only.
            int substringIndex = 0;

            if(!(
                HomologyPropertyChecker.isBranchingOK(props, hpec, substringIndex) &&
                HomologyPropertyChecker.isRingPropOK(props, hpec, substringIndex)  &&
                HomologyPropertyChecker.isDTCountOK(props, hpec, substringIndex, false) &&
                HomologyPropertyChecker.isSizeOK(props, hpec, substringIndex) &&
                HomologyPropertyChecker.isTextNoteOK(props, hpec, substringIndex)
            )){
                continue;
            }
            result.add(mol);
        }
        if(result.size() == 0){
            StringBuffer properties = new StringBuffer();
            addHomologyPropertyStrings(properties, a);
            String fatherRgroupId =
                this.rgMol.rgroupIdOf(a) > -1 ? String.valueOf(this.rgMol.rgroupIdOf(a)) : "root";
            String message = "No enumeration definitions fulfill the properties of homology atom " + a.getAliasstr()
                    + ", atom index: " + (this.rgMol.indexOf(a) + 1) + ", rgroup id: " + fatherRgroupId
                    + ", properties: " + properties.toString();
            logger.warning(message);
            // The message stays on the atom so callers can report why enumeration of it failed.
            a.putProperty(PROPERTY_ENUMERATION_FAILURE, message);
            return null;
        } else {
            return result.toArray(new Molecule[0]);
        }
    }

    /**
     * Copies every property of a to each homology atom of each definition; other atoms are left
     * alone.
     */
    private static void copyPropertiesToDefinitions(MolAtom a, Molecule[] mols) {
        Set<String> keys = a.propertyKeySet();
        for(Molecule mol : mols){
            int mn = mol.getAtomCount();
            for (int j=0; j<mn; j++) {
                MolAtom m = mol.getAtom(j);
                if (!HomologyConstants.isHomology(m.getAliasstr())) {
                    continue;
                }
                for(String key : keys){
                    m.putProperty(key, a.getProperty(key));
                }
            }
        }
    }

    /**
     * Expands members of homology R-groups that still contain R-atoms into fully substituted
     * fragments. Each such member is cloned, its attachment points turned into pseudo atoms, and
     * enumerated as the root of a copy whose original root is emptied. Each result is added as a
     * new member of the same group, then the old member's atoms are removed.
     */
    private static RgMolecule enumerateNestedRgr(RgMolecule rgMol, boolean isEnumeration) {
        // create the frame structure (fix atoms);
        RgMolecule rgrMod = (RgMolecule)rgMol.cloneMolecule();
        rgrMod.getRoot().removeAll();//clean as enumerator assumes only the final frag on root

        IntVector handledRootRgroups = new IntVector();
        int rootAtomCount = rgMol.getRoot().getAtomCount();
        // Only root R-atoms whose alias encodes a homology are expanded.
        for (int i = 0; i < rootAtomCount; ++i) {
            MolAtom atom = rgMol.getRoot().getAtom(i);
            int rgroup = atom.getRgroup();
            //enumerate substituents only
            //enumerate only rgroup-definition homology substituents
            if ((atom.getAtno() != 134) ||
                 handledRootRgroups.contains(rgroup) ||
                 (HomologyConstants.aliasToHomology(atom.getAliasstr()) == null))
                {
                continue;
            }
            int rgroupIndex = rgMol.findRgroupIndex(rgroup);

            // worst-case: exponential series of enumerated absolute count fragments
            int rgroupMemberCount = rgMol.getRgroupMemberCount(rgroupIndex);
            // Walks members from the last down, so appended results and the removed member never
            // shift indexes still to be visited.
            for (int j = rgroupMemberCount - 1; j >= 0; --j) {
                Molecule rgroupMember = rgMol.getRgroupMember(rgroupIndex, j);
                if (!hasRAtom(rgroupMember)) {
                    continue;
                }
                Molecule orfan = rgroupMember.cloneMolecule();
                // Attachment points would not survive enumeration, so they are carried as numbered
                // pseudo atoms and restored afterwards.
                addAttachPseudoAtoms(orfan);
                rgrMod.setRoot(orfan);

                MarkushEnumeratorFactory mef = new MarkushEnumeratorFactory();
                mef.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
                // Homologies are not expanded further here; only R-group choices inside the member
                // are enumerated.
                mef.setEnumerateHomology(false);
                mef.setFilter(null);
                MolEnumerator enumerator = mef.createEnumerator(rgrMod);
                while (enumerator.hasMoreElements()) {
                    Molecule fillInMol = enumerator.nextElement();
                    removeAttachPseudoAtoms(fillInMol);
                    rgMol.addRgroup(rgroup, fillInMol);
                }
                for (int k = rgroupMember.getAtomCount() - 1 ; k >= 0 ; --k) {
                    rgMol.removeAtom(rgroupMember.getAtom(k));
                }
                // Tidies group definitions after the member's atoms were deleted; the returned
                // molecule replaces rgMol.
                rgMol = (RgMolecule)ExpansionUtil.fixRgroupDefs(rgMol);
            }
        }
        return rgMol;
    }

    /**
     * Removes the attachment pseudo atoms and puts the corresponding R-group
     * attachment points on their first neighbor atoms.
     */
    private static void removeAttachPseudoAtoms(Molecule mol) {
        // Walks backwards so removing an atom does not shift unvisited ones; the number after the
        // prefix becomes the attachment point on the pseudo atom's only bonded atom. Example:
        // ATTACH_PSEUDO2 gives point 2 to its neighbour.
        for (int i = mol.getAtomCount() - 1; i >= 0 ; --i) {
            MolAtom atom = mol.getAtom(i);
            String alias = atom.getAliasstr();
            if (atom.getAtno() == 136 && alias.startsWith(ATTACH_PSEUDO)) {
                int rgroup = Integer.parseInt(alias.substring(ATTACH_PSEUDO.length()));
                MolAtom firstNeighbor = atom.getLigand(0);
                firstNeighbor.addRgroupAttachmentPoint(rgroup, 1);
                mol.removeAtom(atom);
            }
        }
    }

    /**
     * Numbers pseudo atoms 1, 2, ... in the order getAtomsWithAttachments returns the atoms, bonds
     * each to its atom, and clears that atom's attachment points.
     */
    private static void addAttachPseudoAtoms(Molecule mol) {
        MolAtom[] rAtoms = MolImportUtil.getAtomsWithAttachments(mol);
        for (int i = 0; i < rAtoms.length; ++i) {
            MolAtom pseudoAtom = new MolAtom(136);
            pseudoAtom.setAliasstr(ATTACH_PSEUDO + String.valueOf(i + 1));
            MolBond bond = new MolBond(rAtoms[i], pseudoAtom);
            mol.add(pseudoAtom);
            mol.add(bond);
            MolImportUtil.clearAttachments(rAtoms[i]);
        }
    }

    /**
     * True when any atom has atomic number 134, the R-atom number used throughout this class.
     */
    private static boolean hasRAtom(Molecule mol) {
        int n = mol.getAtomCount();
        for (int i = 0; i < n; ++i) {
            if (mol.getAtom(i).getAtno() == 134) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns definition i, or null past the end so selectDefinitions can stop; a name that was
     * never cached is an error.
     */
    private Molecule getDefinition(Map<String, ArrayList<Molecule>> dbMap, String homologyName, int i){
        List<Molecule> mList = dbMap.get(homologyName);
        if ( mList == null ){
            throw new IllegalArgumentException("Definition data is not cached for homology: "+homologyName);
        }
        if ( i < mList.size() ){
            return mList.get(i);
        }
        return null;
    }

    /**
     * Reads every structure of the stream into one list; an empty stream caches an empty list,
     * which later yields no definition.
     */
    private void readDefinitions(Map<String, ArrayList<Molecule>> dbMap, InputStream in, String homologyName) throws MolFormatException, IOException {
        MolImporter mi = new MolImporter(in);
        try {
            Molecule m = null;
            ArrayList<Molecule> mList = new ArrayList<Molecule>();
            while ((m = mi.read()) != null) {
                mList.add(m);
            }
            dbMap.put(homologyName, mList);
        } finally {
            mi.close();
        }
    }

    /**
     * In enumeration mode, identical atoms share one R-group. The key joins alias, bond count,
     * definition index and property strings; for example alias "abc" with 2 bonds, definition 0
     * and one property "p" gives "abc2_0p ". A seen key sets foundConversionIndex to its group id
     * and returns true; a new key is stored with rindex.
     */
    private boolean isDuplicateConversion(MolAtom a, int i, int rindex) {
        if (!enumerateMode) {
            return false;
        }
        String alias = a.getAliasstr();
        int deg = MolImportUtil.countBondsAndAttachments(a);

        StringBuffer sb = new StringBuffer();
        sb.append(alias);
        sb.append(deg);
        sb.append("_");
        sb.append(i);
        addHomologyPropertyStrings(sb, a);
        String key = sb.toString();
        Integer prevKey = seenConversionKeys.get(key);
        if (prevKey != null) {
            foundConversionIndex = prevKey;
            return true;
        }
        seenConversionKeys.put(key, rindex);
        foundConversionIndex = -1;
        return false;
    }

    /**
     * Appends each applicable reserved property that holds a String, followed by a space; other
     * value types are ignored.
     */
    private static void addHomologyPropertyStrings(StringBuffer sb, MolAtom a) {
        String[] properties =
            HomologyPropertyTypes.getApplicableReservedPropertyNames(a);
        for (String property : properties) {
            Object obj = a.getProperty(property);
            if (obj instanceof String) {
                sb.append(((String)obj));
                sb.append(" ");
            }
        }
    }

    /**
     * Splits the definition into member arrays per group, putting the group referenced by the
     * first root R-atom at index 0 and the rest in order from 1. Ids become rindex plus that
     * index. Example: groups 3 and 7 with root atom R7 and rindex 10 map 7 to 10 and 3 to 11.
     */
    private Molecule[][] groupDefinitionsByRgroup(RgMolecule mType, int rindex) {
        if (mType.getRgroupCount() <= 0) {
            return null;
        }
        Molecule root = mType.getRoot();
        int mainRgroupId = -1;
        for (int i=0; i<root.getAtomCount()&&mainRgroupId==-1; i++){
            MolAtom a = root.getAtom(i);
            if ( a.getAtno() == 134 ){
                mainRgroupId = a.getRgroup();
            }
        }
        if ( mainRgroupId == -1 ){
            return null;
        }
        int curI = 1;
        int nmgr = mType.getRgroupCount();
        int[] newRgrs = new int[nmgr];
        Molecule[][] res = new Molecule[nmgr][];
        for (int i = 0; i < nmgr; ++i) {
            int gid = mType.getRgroupId(i);
            int j = (gid == mainRgroupId ? 0 : curI);
            if (gid != mainRgroupId) {
                ++curI;
            }
            res[j] = new Molecule[mType.getRgroupMemberCount(i)];
            for (int k = 0; k < mType.getRgroupMemberCount(i); ++k) {
                res[j][k] = mType.getRgroupMember(i, k);
            }
            newRgrs[i] = rindex + j;
        }
        // With one group no R-atom inside members needs renumbering.
        if (nmgr > 1) {
            for (int i = 0; i < res.length; ++i) {
                for (int fi = 0; fi < res[i].length; ++fi) {
                    for (int j = 0; j < res[i][fi].getAtomCount(); ++j) {
                        MolAtom a = res[i][fi].getAtom(j);
                        if (a.getAtno() == 134) {
                            int gindex = mType.findRgroupIndex(a.getRgroup());
                            a.setRgroup(newRgrs[gindex]);
                        }
                    }
                }
            }
        }
        return res;
    }

    // checks whether the definition matches the surroundings of the homology atom
    private boolean matchesDefinition(Molecule homAtomMol, MolAtom a) {
        // The cloned root keeps the cached definition intact while its first R-atom is turned into
        // the protecting marker.
        Molecule mol = homAtomMol.cloneMolecule();
        MolAtom rk = null;
        int k = 0;
        for (int n = mol.getAtomCount(); k < n; ++k) {
            if ((mol.getAtom(k).getAtno() == 134)) {
                rk = mol.getAtom(k);
                break;
            }
        }
        if (rk == null) {
            throw new IllegalArgumentException("Missing R-atom in homology definition file of atom: " + a.getAliasstr());
        }
        // check whether we are on the same side of the fence ring / ~ring-wise
        if (!isRingAttachment(rk, a)) {
            return false;
        }

        //protected search according to the definition
        rk.setAtno(136);
        rk.setAliasstr(protectingSearchAlias);
        String oldAlias = a.getAliasstr();
        MolAtom[] sarr = new MolAtom[2];//[0]=original,[1]=protected;
        // Marks a itself with the protecting alias, possibly moving to the parent molecule, and
        // reports in sarr any parent atom it altered.
        Molecule parentMol = findParentDefinition(a, sarr);
        int protectedAtomIndex = 0;
        // Position of the first marked atom in the molecule searched; if none is marked the index
        // equals the atom count.
        for (; protectedAtomIndex < parentMol.getAtomCount() && parentMol.getAtom(protectedAtomIndex).getAliasstr() != protectingSearchAlias; ++protectedAtomIndex);
        SubstructureSearch search = new SubstructureSearch();
        search.setMolecules(mol, parentMol);
        //aligns the R-atom of the definition to the protected atom
        search.setFixedMatch(k, protectedAtomIndex);
        boolean matchesAtom = search.hasNextHit();
        // Both marker changes are undone whatever the search found.
        a.setAliasstr(oldAlias);
        if (sarr[0] != null && sarr[1] != null) {
            sarr[1].setAtno(134);
            sarr[1].setAliasstr(sarr[0].getAliasstr());
        }
        return matchesAtom;
    }

    /**
     * Reads the ring count "R" and ring size "r" query properties of the definition's R-atom; with
     * neither positive every atom passes, otherwise a must be a ring atom in the whole R-group
     * molecule.
     */
    private boolean isRingAttachment(MolAtom oR, MolAtom a) {
        int ringCount = oR.getQPropAsInt("R");
        int ringSize = oR.getQPropAsInt("r");
        if (ringCount <= 0 && ringSize <= 0) {
            return true;
        }
        int idx = rgMol.indexOf(a);
        // Rebuilt when a's index lies beyond the atoms classified before, as happens after
        // conversion adds members.
        if (ringClassifier == null || ringClassifiedAtomCount <= idx) {
            ringClassifiedAtomCount = rgMol.getGraphUnion().getAtomCount();
            ringClassifier = new RgMolBondClassifier();
            ringClassifier.classify(rgMol);
        }
        return ringClassifier.isRingAtom(idx);
    }

    /**
     * Returns the molecule the search should run in: the root, or the member containing the
     * visited atom. A two-atom member whose homology atom's first neighbour has atomic number 138
     * is not searched itself; the R-atom referencing it in the parent is marked instead, its clone
     * and itself stored in sarr so matchesDefinition can restore it.
     */
    private Molecule findParentDefinition(MolAtom a, MolAtom[] sarr){
        a.setAliasstr(protectingSearchAlias);

        // Uses visitedAtomCount rather than searching for a, so this is only valid during the
        // conversion pass.
        StaticRgMoleculeUtil.RgroupMemberShip rParentRmi = rgUtil.getRgroupMemberShip(visitedAtomCount);
        if ( rParentRmi.getRgIndex() == -1 ){
            return rgMol.getRoot();
        }
        int mi = rParentRmi.getRgMemberIndex();
        Molecule aMemb = rgMol.getRgroupMember(rParentRmi.getRgIndex(), mi);

        if (aMemb.getAtomCount() == 2 && a.getLigand(0).getAtno() == 138) {
            IntVector parentVec = rgUtil.getParentIndexes(visitedAtomCount);
            if (parentVec.size() != 0) {
                int parAtomIndex = parentVec.get(0);
                rParentRmi = rgUtil.getRgroupMemberShip(parAtomIndex);
                MolAtom parAtom = getAtomInMember(parAtomIndex, rParentRmi);
                sarr[0] = parAtom.clone();
                parAtom.setAtno(136);
                parAtom.setAliasstr(protectingSearchAlias);
                sarr[1] = parAtom;
                int ri = rParentRmi.getRgIndex();//rgrIndex
                if (ri == -1) {
                    return rgMol.getRoot();
                }
                mi = rParentRmi.getRgMemberIndex();//rMemberInd
                aMemb = rgMol.getRgroupMember(ri, mi);
            }
        }

        // A member that is itself an RgMolecule is searched through its root.
        if (aMemb instanceof RgMolecule) {
            aMemb = ((RgMolecule)aMemb).getRoot();
        }
        return aMemb;
    }

    private MolAtom getAtomInMember(int index, StaticRgMoleculeUtil.RgroupMemberShip rParentRmi) {
        // Turns a graph-union index into the atom of the root or of a member, subtracting the
        // member's first union index in the second case.
        return rParentRmi.getRgIndex() == -1 ? rgMol.getRoot().getAtom(index) :
            rgMol.getRgroupMember(rParentRmi.getRgIndex(), rParentRmi.getRgMemberIndex()).getAtom(
                index - rgUtil.getMemberFirstAtomIndex(rParentRmi.getRgIndex(), rParentRmi.getRgMemberIndex()));
    }

    /**
     * Search order: dot-file copies before bundled resources, the enumeration-only folder before
     * user definitions (enumeration only), .mrv before .mrv.gz, and alias names in order. The
     * first existing file or resource wins; null means nothing was found.
     */
    private InputStream openDefinitionStream(String aliasstr, boolean doEnumeration) {
        String[] alias = HomologyConstants.getAlternativeHomologyNames(aliasstr
            .toLowerCase());
        File mrvOnePath = null;
        String[] extensions = new String[] {".mrv", ".mrv.gz"};

        if (doEnumeration) {
            for (String ext : extensions) {
                // The update step builds the path for alias[i] before the condition tests it, so
                // the loop exits with the first existing path or the last tried; a path found here
                // also stops the next loop at once.
                for (int i = 0; i < alias.length && (mrvOnePath == null
                    || !mrvOnePath.exists()); mrvOnePath = DotfileUtil
                        .getDotFile("homology/enumeration_only/" + alias[i++] + ext)) {
                    ;
                }
            }
        }
        for (String ext : extensions) {
            for (int i = 0; i < alias.length && (mrvOnePath == null || !mrvOnePath
                .exists()); mrvOnePath = DotfileUtil.getDotFile("homology/user_def_groups/"
                    + alias[i++] + ext)) {
                ;
            }
        }
        if (mrvOnePath != null && mrvOnePath.exists()) {
            try {
                return new FileInputStream(mrvOnePath);
            } catch (FileNotFoundException ex) {
                return null;
            }
        }
        InputStream in = null;
        if (doEnumeration) {
            for (String ext : extensions) {
                for (int i = 0; i < alias.length && in == null; ++i) {
                    in = HomologyConversionUtil.class.getResourceAsStream(
                        "/beldetia/enumeration/homology/enumeration_only/" + alias[i] + ext);
                }
            }
        }

        for (String ext : extensions) {
            for (int i = 0; i < alias.length && in == null; ++i) {
                in = HomologyConversionUtil.class.getResourceAsStream(
                    "/beldetia/enumeration/homology/user_def_groups/" + alias[i] + ext);
            }
        }

        if (in != null) {
            return in;
        }
        return null;
    }

    public void setMol(Molecule mol, boolean doEnumeration, boolean didEnumerateNested) {
        // Counts are taken from the input before cloning; they mark the boundary between original
        // and added atoms and groups.
        originalAtomCount = (mol instanceof RgMolecule) ?
            mol.getGraphUnion().getAtomCount() : mol.getAtomCount();
        originalRgroupCount = (mol instanceof RgMolecule) ?
            ((RgMolecule)mol).getRgroupCount() : 0;

        this.enumerateMode = doEnumeration;
        this.enumerateNested = didEnumerateNested;
        if (mol instanceof RgMolecule) {
            this.rgMol = (RgMolecule)mol;
        } else {
            this.rgMol = new RgMolecule();
            rgMol.setRoot(mol);
        }
        this.rgMol = (RgMolecule)rgMol.cloneMolecule(); // to avoid affecting the original molecule
        this.convert();
    }
    public void setMol(Molecule mol) {
        setMol(mol, false, false);
    }

    /*
     * Converted molecule is the result of the conversion. Usage is for special cases only;
     * normally setMol(Molecule mol) of clients will perform this
     * functionality.
     */
    public void setConvertedMol(Molecule mol) {
        // Adopts an already converted molecule without cloning or converting; the map is rebuilt
        // from its homology R-atoms.
        RgMolecule rgMol = null;
        if (mol instanceof RgMolecule) {
            rgMol = (RgMolecule)mol;
        } else {
            rgMol = new RgMolecule();
            rgMol.setRoot(mol);
        }
        this.rgMol = rgMol;
        this.atomMap = calculateMapFromConverted(rgMol);
    }

    public Molecule getConvertedMol() {
        return this.rgMol;
    }

    public int[] getMap() {
        return this.atomMap;
    }

    /*
     *  Returns the number of additional bonds needed for the atom after the molecule has been converted
     *  from aromatic to kekule bond representation.
     */
    public static int getAdditionalBondsFromAromatic(int index, int bondType, HomologyPropertyStructureClassifier classifier) {
        // Aromatic bonds become alternating double and single bonds, so doubles take half of them
        // rounded down and singles half rounded up. Example: 3 aromatic bonds give 1 for a double
        // type and 2 for type 1; any other type gives 0.
        if (bondType == MolBond.DOUBLE) {
            return classifier.getQuantityOfBonds(index, MolBond.AROMATIC) >> 1;
        }
        if (bondType == 1) {
            int qAr = classifier.getQuantityOfBonds(index, MolBond.AROMATIC);
            return (qAr >> 1) + (qAr & 1);
        }

        return 0;
    }

    /**
     * Each atom maps to itself unless it belongs to the members (nested ones included) of a
     * homology R-atom met earlier in index order, in which case it maps to that R-atom. Example: a
     * root R-atom at 2 whose group holds atoms 8 to 10 gives map entries 2 for each of them.
     */
    public static int[] calculateMapFromConverted(RgMolecule rgMol) {
        int i = 0;
        int[] map = null;
        StaticRgMoleculeUtil rgUtil = new StaticRgMoleculeUtil(rgMol);
        MoleculeGraph graph = rgMol.getGraphUnion();
        int n = graph.getAtomCount();
        map = ArrayTools.createArray(n, -1);

        for (i = 0; i < n; ++i) {
            // Already claimed by an earlier R-atom, so the first claim stands.
            if (map[i] != -1) {
                continue;
            }
            map[i] = i;
            MolAtom a = graph.getAtom(i);
            if (a.getAtno() != 134) {
                continue;
            }
            if (HomologyConstants.aliasToHomology(a.getAliasstr()) == null) {
                continue;
            }
            int[] groupedAtoms = getRgroupDefinition(a, rgMol, rgUtil);
            for (int j = 0; j < groupedAtoms.length; ++j) {
                map[groupedAtoms[j]] = i;
            }
        }
        return map;
    }

    /**
     * Collects graph-union indexes of every member atom of a's group, recursing into any R-atom
     * found in a member.
     */
    private static int[] getRgroupDefinition(MolAtom a, RgMolecule rgMol, StaticRgMoleculeUtil rgUtil) {
        int i = 0, j = 0;
        int rgrIndex = rgUtil.getRgIndexFromId(a.getRgroup());
        IntVector groupedAtoms = new IntVector();
        for (i = 0, j = rgUtil.getRgroupMemberCount(rgrIndex); i < j; ++i) {
            Molecule mol = rgMol.getRgroupMember(rgrIndex, i);
            int n = rgUtil.getMemberFirstAtomIndex(rgrIndex, i);
            for (int k = 0, m = mol.getAtomCount(); k < m; ++k) {
                MolAtom a2 = mol.getAtom(k);
                groupedAtoms.add(n + k);
                if (a2.getAtno() != 134) {
                    continue;
                }
                int[] groupedAtoms2 = getRgroupDefinition(a2, rgMol, rgUtil);
                for (int l = 0; l < groupedAtoms2.length; ++l) {
                    groupedAtoms.add(groupedAtoms2[l]);
                }
            }
        }
        return groupedAtoms.toArray();
    }

    /**
     * Turns each homology R-atom back into a homology atom. With goDeep on an RgMolecule, every
     * group it references, and every group reachable through R-atoms in those members, has all
     * member atoms deleted.
     */
    public static void deconvertHomologies(Molecule mol, boolean goDeep) {
        MoleculeGraph graph = mol.getGraphUnion();
        int n = graph.getAtomCount();
        MolAtom[] aArr = graph.getAtomArray();
        // Goes backwards over a snapshot of the atoms so removals do not disturb positions still
        // to visit.
        for (int ai = n - 1; ai >= 0; --ai) {
            MolAtom a = aArr[ai];
            if (!HomologyConstants.isHomologyRAtom(a)) {
                continue;
            }

            int rgm = a.getRgroup();
            deconvertAtom(a);
            IntVector rgIds = new IntVector();
            rgIds.add(rgm);
            if (goDeep && mol instanceof RgMolecule) {
                while (rgIds.size() > 0) {
                    int index, i;
                    RgMolecule rgMol = (RgMolecule)mol;
                    Molecule aMember;
                    // Group ids are taken from the end of a worklist; an id without a definition
                    // is skipped.
                    int rgIndex = rgMol.findRgroupIndex(rgIds.removeLast());
                    if (rgIndex == -1) {
                        continue;
                    }
                    for (i = rgMol.getRgroupMemberCount(rgIndex) - 1; i >= 0; --i) {
                        aMember = rgMol.getRgroupMember(rgIndex, i);
                        for (index = aMember.getAtomCount() - 1; index >= 0; --index) {
                            MolAtom aN = aMember.getAtom(index);
                            if (aN.getAtno() == 134) {
                                int rgN = aN.getRgroup();
                                if (!rgIds.contains(rgN)) {
                                    rgIds.add(rgN);
                                }
                            }
                            // the last atom of a member is removed through the R-group molecule
                            if (index != 0) {
                                aMember.removeAtom(aN);
                            } else {
                                rgMol.removeAtom(aN);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only aliases that encode a homology change the atom; others, and null aliases, are left as
     * they are.
     */
    public static void deconvertAtom(MolAtom a) {
        String aliasstring = a.getAliasstr();
        if (aliasstring != null) {
            String homName = HomologyConstants.aliasToHomology(aliasstring);
            if (homName != null) {
                a.setAtno(136);
                a.setAliasstr(homName);
            }
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        // A first argument without a dot is read as an option string holding e and/or q; every
        // other argument is a molecule file or string. Each one is converted and printed as MRV
        // followed by its atom map.
        if (args.length == 0) {
            System.out.print(HELP);
            return;
        }
        int firstopt = 0;
        boolean doEnumeration = false;
        boolean doQueryMode = false;
        if (args[0].indexOf(".") == -1) {
            firstopt = 1;
            args[0] = args[0].toLowerCase();
            doEnumeration = (args[0].indexOf("e") != -1);
            doQueryMode = (args[0].indexOf("q") != -1);
        }
        for (int i = firstopt; i < args.length; ++i) {
            MolImporter mi = new MolImporter(args[i]);
            try {
                // Input is always read in query mode; the q option only sets the converter's query
                // mode.
                mi.setQueryMode(true);
                Molecule mol = mi.read();
                HomologyConversionUtil converter = new HomologyConversionUtil(mol, doEnumeration, false, doQueryMode);
                mol = converter.getConvertedMol();
                int[] map = converter.getMap();
                System.out.println(MolExporter.exportToFormat(mol, "mrv"));
                System.out.println("\nMap:\n");
                for (int si : map) {
                    System.out.print("\t" + si);
                }
                System.out.println();
            } finally {
                mi.close();
            }
        }
    }
}
