package beldetia.enumeration;

import beldetia.common.util.IntVector;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Helper methods for atom expansion. Builds the dependency graph that determines the order in which
 * expandable atoms are processed.
 */
public class ExpansionHelper {

    /**
     * Selects which repeating unit getOuterRepeatingUnit() returns while it walks up the parent
     * chain.
     */
    private static enum Containment {SMALLEST, WRAPPER, LARGEST};

    protected final static int[][] BOND_TYPES = ExpansionUtil.BOND_TYPES;
    protected final static String REPEATINGUNIT = "REPEATINGUNIT";

    // Types for helper atoms and atom properties
    protected final static int HELPER_ROOT = 3,
            HELPER_BOND = 2,
            HELPER_RGROUP = 1,
            HELPER_LINKNODE = 5,
            HELPER_MULTIBOND = 4,
            HELPER_REPEATINGUNIT = 6;

    /**
     * Maps each expandable RepeatingUnitSgroup to its helper atom. It also maps each atom of such
     * an Sgroup to the helper of the smallest one containing it. initExpansionGraph() fills it and
     * finishExpansionGraph() clears it, so lookups only mean something during
     * createExpansionGraph().
     */
    protected Hashtable helperTable = new Hashtable();
    protected Molecule mol = null;
    protected MoleculeGraph union = null;
    protected RgMolecule rgmol = null;
    protected MulticenterSgroup[] multicenterSgroups = null;
    /**
     * Shared state for the link node walk. addLinkNodeExpansion() sets it before recursing, so the
     * recursive helpers need not pass it along.
     */
    private MoleculeGraph expansionGraph = null;
    private MolAtom linkNode = null;
    private MolAtom outerAtom1 = null;
    private MolAtom outerAtom2 = null;
    private HashSet visited = null;


    /**
     * Constructs an instance with no molecule set.
     * Call setMolecule() before processing a molecule.
     */
    public ExpansionHelper() {
    }


    /**
     * Constructs an instance for the specified molecule.
     *
     * @param m a molecule that may contain expandable atoms
     */
    public ExpansionHelper(Molecule m) {
        setMolecule(m);
    }


    public void setMolecule(Molecule m) {
        mol = m;
        union = m.getGraphUnion();
        // For a plain Molecule rgmol stays null, which makes R-atoms non-expandable and skips
        // R-group expansion.
        rgmol = (m instanceof RgMolecule) ? (RgMolecule) m : null;
        multicenterSgroups = ExpansionUtil.getMulticenterSgroups(m);
    }


    public Molecule getMolecule() {
        return mol;
    }


    /**
     * Tells whether bond dependencies are also added to the expansion graph.
     *
     * @return false here; overrides may return true
     */
    protected boolean areBondsIncluded() {
        return false;
    }


    /**
     * Finds a processing order for atoms, where 0-based indexes of atom dependencies appear in ascending order.
     *
     * @return Topologically sorted array of atom indexes of mol where atom dependencies are found.
     *         For example, if Marvin atoms are numbered 1,2,3,4,5 then [0,3,1,2,4] reflects a sequence beginning with
     *         atom numbers 1, 4, 2, 3, 5.
     */
    public int[] findExpansionSequence() throws ExpansionException {
        return findExpansionSequence(createExpansionGraph(), union);
    }


    /**
     * Just like the previous method but this one uses a given dependency graph,
     * such as the one createExpansionGraph() returns.
     *
     * @param gr        atom and bond sets representing dependencies
     * @param unionLike the graph whose atom indexes are returned
     */
    public int[] findExpansionSequence(MoleculeGraph gr, MoleculeGraph unionLike) throws ExpansionException {
        // Topological sort over gr's bonds. A bond from atom1 to atom2 puts atom1 before atom2 in
        // the result. Both ends of every bond must be atoms of gr.
        int n = gr.getAtomCount();
        int[] indegree = new int[n];
        IntVector[] outlist = new IntVector[n];
        for (int i = gr.getBondCount() - 1; i >= 0; i--) {
            MolBond b = gr.getBond(i);
            int a1 = gr.indexOf(b.getAtom1());
            int a2 = gr.indexOf(b.getAtom2());
            if (outlist[a1] == null)
                outlist[a1] = new IntVector();
            outlist[a1].add(a2);
            indegree[a2]++;
        }
        int[] result = new int[n];
        int numEnqueued = 0;
        // Each pass scans every index. Removing an atom can free a later index in the same pass;
        // earlier ones wait for the next pass, so ties go by index. Example with gr equal to
        // unionLike and only the edge 2 to 0: pass one gives 1 and 2, pass two gives 0, so the
        // result is [1,2,0].
        while (numEnqueued < n) {
            int prev = numEnqueued;
            for (int i = 0; i < n; i++) {
                if (indegree[i] == 0) {
                    // add i to result
                    MolAtom a = gr.getAtom(i);
                    int ind = unionLike.indexOf(a);
                    // Repeating unit helpers are not in unionLike, so their index is its atom
                    // count plus the Sgroup index. Example: 10 atoms and Sgroup 2 give 12.
                    if (ind == -1) {
                        // helper atom of a repeating unit Sgroup: index follows the atom indexes
                        Sgroup sg = (Sgroup) gr.getAtom(i).getProperty(REPEATINGUNIT);
                        ind = getSgroupIndex((RepeatingUnitSgroup) sg, mol);
                        assert (ind != -1);
                        ind += unionLike.getAtomCount();
                    }
                    result[numEnqueued++] = ind;
                    if (numEnqueued == n) break;

                    // delete atom i, modify indegree
                    if (outlist[i] != null) {
                        for (int j = outlist[i].size() - 1; j >= 0; --j) {
                            int b = outlist[i].get(j);
                            indegree[b]--;
                        }
                    }
                    // -1 marks i as removed, so later passes do not output it again and
                    // findCycle() never picks it.
                    indegree[i] = -1;
                }
            }
            // A pass with no output means every remaining atom still has a remaining predecessor,
            // so the remaining atoms hold a cycle. The message lists 1-based unionLike indexes.
            if (prev == numEnqueued) {
                MolAtom[] cycle = findCycle(gr, indegree, outlist);
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < cycle.length; i++) {
                    sb.append(" " + (unionLike.indexOf(cycle[i]) + 1));
                }
                throw new ExpansionException(
                        "Circular dependency in order graph.\n" +
                        "Cycle atom indexes:" + new String(sb));
            }
        }

        return result;
    }


    /**
     * Called after a stalled pass. Starts at the first remaining atom and walks backward through
     * remaining predecessors until an atom repeats. It then drops the path before the repeat and
     * reverses the rest, so the atoms follow edge direction.
     */
    private static MolAtom[] findCycle(MoleculeGraph gr, int[] indegree, IntVector[] outlist) {
        ArrayList list = new ArrayList();
        int first = -1;
        for (int i = 0; i < indegree.length; i++) {
            if (indegree[i] > 0) {
                first = i;
                break;
            }
        }
        list.add(gr.getAtom(first));
        for (int i = 0; i < indegree.length; i++) {
            if (indegree[i] > 0 && outlist[i] != null &&
                    outlist[i].contains(first)) {
                first = i;
                MolAtom a = gr.getAtom(first);
                if (list.contains(a)) {
                    list.subList(0, list.indexOf(a)).clear();
                    MolAtom[] result = new MolAtom[list.size()];
                    for (int j = 0; j < result.length; j++) {
                        result[j] = (MolAtom) list.get(result.length - 1 - j);
                    }
                    return result;
                }
                list.add(a);
                // Restarts the scan to find a predecessor of the new current atom.
                i = -1;
                continue;
            }
        }

        return null;
    }


    /**
     * Matches by identity and returns -1 when sg is not an Sgroup of m.
     */
    private static int getSgroupIndex(Sgroup sg, Molecule m) {
        for (int i = m.getSgroupCount() - 1; i >= 0; --i) {
            if (m.getSgroup(i) == sg) return i;
        }
        return -1;
    }


    /**
     * A factory method for creating a graph for expansion. Implementation should take original molecule into
     * consideration when setting atom sets as well as bond sets and possibly bond types.
     */
    public MoleculeGraph createExpansionGraph() throws ExpansionException {

        SelectionMolecule graph = new SelectionMolecule();
        // Edges here are dependency links, not chemical bonds, so valence checking is switched
        // off.
        graph.setValenceCheckEnabled(false);
        initExpansionGraph(graph);
        MolAtom aItem;
        // The count is taken once, so atoms that enter the graph during the loop are not visited
        // by it.
        int itemCount = graph.getAtomCount();
        for (int i = 0; i < itemCount; ++i) {
            aItem = graph.getAtom(i);

            if (aItem.containsPropertyKey(REPEATINGUNIT)) {
                // repeating unit node
                addRepeatingUnitExpansion(graph, aItem);
            } else {
                if (aItem.isLinkNode()) {
                    addLinkNodeExpansion(graph, aItem);
                }

                // aItem may be an atom query R#: let's make sure of it
                if ((aItem.getAtno() == 134) && rgmol != null) {
                    // atom query R#
                    addRgroupExpansion(graph, aItem);
                }
            }
        }

        // Must come last because it clears helperTable, which every expansion step above reads.
        finishExpansionGraph(graph);

        return graph;
    }


    /**
     * Adds the expandable atoms and a helper atom for each expandable repeating unit to the graph.
     *
     * @param graph graph to be initialized
     */
    protected void initExpansionGraph(MoleculeGraph graph) throws ExpansionException {
        // add all normal atoms to graph
        int count = union.getAtomCount();
        for (int i = 0; i < count; ++i) {
            MolAtom atom = union.getAtom(i);
            if (isExpandable(atom)) {
                graph.add(atom);
            }
        }

        // set expandable Sgroups into helper table
        count = mol.getSgroupCount();
        Sgroup sgroup;
        for (int i = 0; i < count; ++i) {

            sgroup = mol.getSgroup(i);
            if (!(sgroup instanceof RepeatingUnitSgroup) ||
                    !isExpandable((RepeatingUnitSgroup) sgroup)) {
                // sgroup is not expandable
                continue;
            }

            // One helper atom stands for each expandable repeating unit. Its extra label carries
            // the Sgroup index.
            MolAtom aHelper = createHelperAtom(HELPER_REPEATINGUNIT);
            aHelper.putProperty(REPEATINGUNIT, sgroup);
            aHelper.setExtraLabel("sgroup: " + i);
            graph.add(aHelper);
            helperTable.put(sgroup, aHelper);

            // put expandable Sgroup's atom set into helper table
            for (int j = sgroup.getAtomCount() - 1; j >= 0; --j) {
                MolAtom atom = sgroup.getAtom(j);
                MolAtom aOld = (MolAtom) helperTable.get(atom);
                if (aOld != null) {
                    // atom is in an Sgroup, having been checked earlier
                    Sgroup sgOld = (Sgroup) aOld.getProperty(REPEATINGUNIT);
                    // An atom in two units keeps the helper of the smaller one, and on equal size
                    // the earlier one. Example: units of 6 and 3 atoms sharing an atom leave it
                    // with the 3-atom unit's helper.
                    if (sgOld.getAtomCount() > sgroup.getAtomCount()) {
                        // newly considered Sgroup is nested in the one previously associated
                        helperTable.put(atom, aHelper);
                    }
                } else
                    helperTable.put(atom, aHelper);
            }
        }
    }


    /**
     * Walks up the parent chain of an Sgroup and returns
     * <ul>
     * <li>SMALLEST: the first repeating unit found, starting with the input itself</li>
     * <li>WRAPPER: the first repeating unit that differs from the input, or null</li>
     * <li>LARGEST: the outermost repeating unit found</li>
     * </ul>
     * @param sgroup starting point for search
     * @param containment which repeating unit to return
     * @return the repeating unit found, or null
     */
    private static Sgroup getOuterRepeatingUnit(Sgroup sgroup, Containment containment) {
        Sgroup ret = null;
        Sgroup sg = sgroup;
        do {
            if (sg instanceof RepeatingUnitSgroup) {
                ret = sg;
                if (containment == Containment.SMALLEST) return ret;
                if (containment == Containment.WRAPPER && ret != sgroup) return ret;
            }
            sg = sg.getParentSgroup();
        } while (sg != null);

        return containment == Containment.WRAPPER ? null : ret;
    }


    /**
     * Called at the end of createExpansionGraph().
     */
    protected void finishExpansionGraph(MoleculeGraph graph) {
        // Overrides that skip this call leave this run's entries in helperTable.
        helperTable.clear();
    }


    /**
     * No-op here. It is called with true for each expandable bond crossing a repeating unit.
     */
    protected void setApproximateCount(boolean flag) {
    }


    /**
     * Precondition: in helperTable each atom of aRepeatUnit's Sgroup is bound to
     * aRepeatUnit and all Sgroup are in helperTable
     */
    protected void addRepeatingUnitExpansion(MoleculeGraph graph, MolAtom aRepeatUnit) throws ExpansionException {

        Sgroup sgroup = (Sgroup) aRepeatUnit.getProperty(REPEATINGUNIT);
        if (areBondsIncluded()) {
            // adding outer bonds
            MolBond[] crossBonds = sgroup.findCrossingBonds();
            for (int i = 0; i < crossBonds.length; i++) {
                if (isExpandable(crossBonds[i])) {
                    addBondListExpansion(graph, aRepeatUnit, crossBonds[i]);
                    // An expandable crossing bond marks the count as approximate.
                    setApproximateCount(true);
                }
            }

            // adding inner bonds
            MoleculeGraph innerWithBonds = sgroup.getSgroupGraph();
            for (int i = innerWithBonds.getBondCount() - 1; i >= 0; --i) {
                MolBond bond = innerWithBonds.getBond(i);
                if (isExpandable(bond)) {
                    addBondListExpansion(graph, aRepeatUnit, bond);
                }

                if (isExpandableMultiBond(bond)) {
                    addMultiBondExpansion(graph, aRepeatUnit, bond);
                }
            }
        }

        // adding atoms
        for (int i = sgroup.getAtomCount() - 1; i >= 0; --i) {
            MolAtom atom = sgroup.getAtom(i);
            if (!isExpandable(atom)) {
                continue;
            }

            // Each edge, tagged HELPER_REPEATINGUNIT, places the unit's helper before its
            // expandable atoms.
            connect(graph, aRepeatUnit, atom, HELPER_REPEATINGUNIT);
        }
        // A nested unit depends on its nearest enclosing repeating unit, but only when that unit
        // is expandable and so has a helper.
        Sgroup outerRepeatUnit = getOuterRepeatingUnit(sgroup, Containment.WRAPPER);
        if (outerRepeatUnit != null && helperTable.get(outerRepeatUnit) != null)
            connect(graph, (MolAtom) helperTable.get(outerRepeatUnit), (MolAtom) helperTable.get(sgroup));
    }


    /**
     * Concerns a link node atom. Sets dependencies between the link node and the atoms of its repeated fragment,
     * i.e. everything reachable from the link node without passing through its two outer atoms.
     */
    protected void addLinkNodeExpansion(MoleculeGraph graph, MolAtom aItem) throws ExpansionException {

        // These are bond indexes into aItem's bonds, or -1 when that outer atom is absent.
        int bondInd0 = aItem.getLinkNodeOuterAtom(0);
        int bondInd1 = aItem.getLinkNodeOuterAtom(1);

        MolBond b0 = (bondInd0 != -1) ? aItem.getBond(bondInd0) : null;
        MolBond b1 = (bondInd1 != -1) ? aItem.getBond(bondInd1) : null;

        MolAtom ligand0 = (bondInd0 != -1) ? b0.getOtherAtom(aItem) : null;
        MolAtom ligand1 = (bondInd1 != -1) ? b1.getOtherAtom(aItem) : null;

        if (areBondsIncluded()) {
            // With bonds included, only one outer bond is expanded: the one with the lower type,
            // or whichever one exists.
            if (b0 == null || b1 != null && b0.getType() > b1.getType()) {
                b0 = b1;
            }
            if (b0 != null && isExpandable(b0)) {
                addBondListExpansion(graph, aItem, b0);
            }
        }

        // The shared walk state must be set before any recursion.
        expansionGraph = graph;
        linkNode = aItem;
        outerAtom1 = ligand0;
        outerAtom2 = ligand1;
        if (visited == null)
            visited = new HashSet();
        // The link node itself may not carry an R-group attachment point.
        if (ExpansionUtil.countAttachments(aItem) != 0)
            throw new ExpansionException(
                    "R-group attachment point within link node fragment.\n" +
                    "Union atom indexes:\n" +
                    "link node: " + (union.indexOf(aItem) + 1) + "\n" +
                    "R-group attachment point: " + (union.indexOf(aItem) + 1));
        visited.add(aItem);

        // The walk starts from every neighbor except the two outer atoms, which bound the repeated
        // fragment.
        for (int i = aItem.getBondCount() - 1; i >= 0; --i) {
            MolAtom ligand = aItem.getLigand(i);
            if (ligand == outerAtom1 || ligand == outerAtom2) {
                continue;
            }
            visitLinkNodeLigand(ligand, aItem.getBond(i));
        }
        // Cleared so the next link node starts a fresh walk, while the set itself is reused.
        visited.clear();
    }


    /**
     * Used only by addLinkNodeExpansion().
     * Recursive call on non-outer ligands of atom. Calls connectLinkNodeAtom().
     * <br>Precondition: visited, linkNode, outerAtom1, outerAtom2
     *
     * @param atom an atom of the link node's fragment
     */
    private void visitLinkNodeAtom(MolAtom atom) throws ExpansionException {
        if (ExpansionUtil.countAttachments(atom) != 0) {
            throw new ExpansionException(
                    "R-group attachment point within link node fragment.\n" +
                    "Union atom indexes:\n" +
                    "link node: " + (union.indexOf(linkNode) + 1) + "\n" +
                    "R-group attachment point: " + (union.indexOf(atom) + 1));
        }
        visited.add(atom);

        for (int i = atom.getBondCount() - 1; i >= 0; --i) {
            MolAtom ligand = atom.getLigand(i);
            // Reaching an outer atom from inside the fragment means the fragment links back past
            // the link node, so it cannot be repeated.
            if (ligand == outerAtom1 || ligand == outerAtom2) {
                throw new ExpansionException(
                        "Circular dependency for link node.\n" +
                        "Union atom index: " + (union.indexOf(linkNode) + 1));

            }

            // The visited set stops re-entry through rings inside the fragment.
            if (!visited.contains(ligand)) {
                visitLinkNodeLigand(ligand, atom.getBond(i));
            }
        }

        MolAtom a;
        // Multicenter Sgroup members and their central atoms are drawn into the fragment, so the
        // link node comes before them as well.
        if (atom.getAtno() == 137) {
            // actually a central atom of a multicenter sgroup
            Sgroup sgroup = getMulticenterSgroup(atom);
            for (int i = sgroup.getAtomCount() - 1; i >= 0; --i) {
                connectLinkNodeAtom(sgroup.getAtom(i));
            }
        } else {   // atom is not a central atom
            MolAtom[] centralAtoms = getCentralAtoms(atom);
            for (int i = 0; i < centralAtoms.length; i++) {
                connectLinkNodeAtom(centralAtoms[i]);
            }
        }

        // An atom in no expandable repeating unit has no helper.
        a = (MolAtom) helperTable.get(atom);
        if (a == null) {
            return;
        }
        Sgroup sgroup = (Sgroup) a.getProperty(REPEATINGUNIT);
        MolAtom aOuterHelper = null;
        // Walks outward while the unit contains neither outer atom. aOuterHelper ends as the
        // helperTable entry of the last unit walked through.
        while (!sgroup.getSgroupGraph().contains(outerAtom1) &&
                !sgroup.getSgroupGraph().contains(outerAtom2)) {
            aOuterHelper = (MolAtom) helperTable.get(sgroup);
            if ((sgroup = getOuterRepeatingUnit(sgroup, Containment.WRAPPER)) == null) break;
        }
        if (aOuterHelper != null) {
            connectLinkNodeAtom(aOuterHelper);
        }
    }


    /**
     * Used only by addLinkNodeExpansion().
     * Throws if aItem is an outer atom of the link node. Otherwise, if aItem has not been visited yet,
     * connects it to the link node when it is expandable and calls visitLinkNodeAtom() on it.
     * <br>Precondition: visited, linkNode, outerAtom1, outerAtom2
     */
    private void connectLinkNodeAtom(MolAtom aItem) throws ExpansionException {

        // link node's neighbors were dealt with beforehand

        if (aItem == outerAtom1 || aItem == outerAtom2) {
            throw new ExpansionException(
                    "Circular dependency for link node.\n" +
                    "Union atom index: " + (union.indexOf(linkNode) + 1));
        }
        // An atom already visited is skipped, which also ends the recursion.
        if (visited.contains(aItem)) {
            return;
        }

        if (isExpandable(aItem)) {
            connect(expansionGraph, linkNode, aItem);
        }

        visitLinkNodeAtom(aItem);
    }


    /**
     * Used only by addLinkNodeExpansion().
     * Precondition: visited, linkNode, outerAtom1, outerAtom2
     */
    private void visitLinkNodeLigand(MolAtom ligand, MolBond outerWithLigand) throws ExpansionException {
        // The ligand is linked before recursing into it, so the link node precedes every
        // expandable atom of the fragment.
        if (isExpandable(ligand)) {
            connect(expansionGraph, linkNode, ligand);
        }
        if (areBondsIncluded()) {
            if (isExpandable(outerWithLigand)) {
                addBondListExpansion(expansionGraph, linkNode, outerWithLigand);
            }
            if (isExpandableMultiBond(outerWithLigand)) {
                addMultiBondExpansion(expansionGraph, linkNode, outerWithLigand);
            }
        }
        visitLinkNodeAtom(ligand);
    }


    /**
     * Adds an R-group to expansion graph. Calls addRgroupMemberExpansion() on every member of the aItem's R-group.
     * Raises exception if the number of inner attachment points doesn't match the number of outer attachment points.
     */
    private void addRgroupExpansion(MoleculeGraph graph, MolAtom aItem) throws ExpansionException {

        // -1 means this R-atom's group has no definition, so nothing is added for it.
        int rgIndex = rgmol.findRgroupIndex(aItem.getRgroup());

        if (rgIndex == -1) {
            return;
        }

        int size = rgmol.getRgroupMemberCount(rgIndex);

        for (int i = size - 1; i >= 0; --i) {
            Molecule rgMem = rgmol.getRgroupMember(rgIndex, i);

            int innerCount = ExpansionUtil.countAttachments(rgMem);
            // Members with at most one atom besides attachment points skip the count check.
            // Example: 3 atoms with 1 attachment gives 2, which is checked.
            if (rgMem.getAtomCount() - innerCount > 1) {   // rg is no dummy
                int outerCount = aItem.getBondCount();

                if (outerCount != 0) {
                    if (innerCount == 0) {
                        throw new ExpansionException(
                                "No R-group attachment point for atom: R" + aItem.getRgroup());
                    }

                    // Every bond of the R-atom needs an attachment point, and extra points are
                    // accepted. Example: 2 bonds with 1 point is an error.
                    if (innerCount < outerCount) {
                        throw new ExpansionException(
                                "Inconsistent R-group attachment data for atom: R" +
                                aItem.getRgroup() + " innerCount=" + innerCount +
                                " outerCount=" + outerCount);
                    }
                }
            }

            // This applies to every member with more than one atom, including those exempted
            // above.
            if (aItem.getBondCount() != 0
                    && rgMem.getAtomCount() > 1
                    && ExpansionUtil.countAttachments(rgMem) == 0) {
                throw new ExpansionException(
                        "No R-group attachment point for atom: R" + aItem.getRgroup());
            }

            addRgroupMemberExpansion(graph, aItem, rgMem, i);
        }
    }


    /**
     * Precondition: rgMem is the ith member of aItem's R-group.
     */
    protected void addRgroupMemberExpansion(MoleculeGraph graph, MolAtom aItem, Molecule rgMem, int i) throws ExpansionException {

        // adding atoms to graph
        for (int j = rgMem.getAtomCount() - 1; j >= 0; --j) {
            MolAtom aItem1 = rgMem.getAtom(j);

            if (!isExpandable(aItem1)) {
                continue;
            }

            // This edge places the R-atom before each expandable atom of its member.
            connect(graph, aItem, aItem1);
        }

        // set Sgroup dependencies
        for (int j = rgMem.getSgroupCount() - 1; j >= 0; --j) {
            Sgroup sgroup = rgMem.getSgroup(j);
            // Only member Sgroups that are expandable repeating units have a helper to depend on.
            MolAtom aSgroupHelper = (MolAtom) helperTable.get(sgroup);
            if (aSgroupHelper != null) {
                connect(graph, aItem, aSgroupHelper);
            }
        }

        // adding bonds
        if (areBondsIncluded()) {
            for (int j = rgMem.getBondCount() - 1; j >= 0; --j) {
                MolBond bondItem = rgMem.getBond(j);

                if (isExpandable(bondItem)) {
                    addBondListExpansion(graph, aItem, bondItem);
                }
                if (isExpandableMultiBond(bondItem)) {
                    addMultiBondExpansion(graph, aItem, bondItem);
                }
            }
        }
    }


    /**
     * Does nothing here; overrides may put bond dependencies into the graph by calls to connect().
     */
    protected void addBondListExpansion(MoleculeGraph graph, MolAtom aItem, MolBond b) {
    }


    /**
     * For multi-center atoms. Does nothing here; overrides may add dependencies for bond b.
     */
    protected void addMultiBondExpansion(MoleculeGraph graph, MolAtom aItem, MolBond b) throws ExpansionException {

    }


    /**
     * Adds a dependency edge from a1 to a2 to the graph.
     */
    protected static void connect(MoleculeGraph graph, MolAtom a1, MolAtom a2) {
        // Edge direction matters: a1 comes before a2 in findExpansionSequence().
        graph.add(new MolBond(a1, a2));
    }


    /**
     * setSeq tags the edge with one of the HELPER_ types.
     */
    protected static void connect(MoleculeGraph graph, MolAtom a1, MolAtom a2, int setSeq) {
        MolBond b = new MolBond(a1, a2);
        b.setSetSeq(setSeq);
        graph.add(b);
    }


    // bool typing and atom name creation procedures

    /**
     * An atom is expandable if it is an R-atom, an atom with atomic number 128, a link node, a repeating unit
     * helper atom or a homology group atom that is handled or convertible.
     */
    public boolean isExpandable(MolAtom atom) {
        int atno = atom.getAtno();
        // R-atoms count only when the molecule is an RgMolecule.
        return (atno == 134 && rgmol != null) || // R-atom
                atno == 128 ||
                atom.isLinkNode() ||
                atom.containsPropertyKey(REPEATINGUNIT) ||
                atno == 136 && (HomologyConstants.isHandledHomology(atom.getAliasstr()) ||
                HomologyConstants.isConvertibleHomology(atom.getAliasstr()));
    }


    /**
     * Query bonds are expandable.
     */
    public boolean isExpandable(MolBond bond) {
        return bond.isQuery();
    }


    public boolean isExpandable(RepeatingUnitSgroup sg) {
        // repeating units with more than 4 crossing bonds are not expanded
        return !PolymerUtil.isPolymerSgroup(sg) && sg.findCrossingBonds().length <= 4;
    }


    /**
     * True for a bond of a multicenter atom, unless the bond type is 9.
     */
    public boolean isExpandableMultiBond(MolBond b) {
        return b.getType() != 9 && (b.getAtom1().getAtno() == 137 || b.getAtom2().getAtno() == 137);
    }


    public static MolAtom createHelperAtom() {
        return ExpansionUtil.createHelperAtom();
    }


    public static MolAtom createHelperAtom(int type) {
        return ExpansionUtil.createHelperAtom(type);
    }


    public static boolean isHelperAtom(MolAtom atom) {
        return ExpansionUtil.isHelperAtom(atom);
    }


    /**
     * Matches the central atom by identity.
     */
    private Sgroup getMulticenterSgroup(MolAtom centralAtom) {
        for (int i = 0; i < multicenterSgroups.length; i++) {
            if (multicenterSgroups[i].getCentralAtom() == centralAtom)
                return multicenterSgroups[i];
        }
        return null; // we should never get here...
    }


    /**
     * An atom can belong to several multicenter Sgroups. This yields one central atom per such
     * Sgroup, or an empty array.
     */
    private MolAtom[] getCentralAtoms(MolAtom atom) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < multicenterSgroups.length; i++) {
            if (multicenterSgroups[i].getSgroupGraph().contains(atom))
                list.add(multicenterSgroups[i].getCentralAtom());
        }
        MolAtom[] result = new MolAtom[list.size()];
        list.toArray(result);
        return result;
    }
}
