package beldetia.enumeration;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.util.IntRange;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Counts the structures that the enumeration of a Markush structure yields, before any filter.
 * Works through the dependency graph of ExpansionHelper: a feature counts its own choices times the counts of the
 * features directly nested in it, a link node or a repeating unit sums these over its repetitions, and the
 * independent features of the root structure multiply.
 */
public class ExpansionCounter extends ExpansionHelper {

    /**
     * Thrown by countExpansions() when the count exceeds Long.MAX_VALUE.
     */
    public static class ArithmeticOverflowException extends ExpansionException {

        public ArithmeticOverflowException(String message) {
            super(message);
        }
    }

    /**
     * Property key marking a helper atom that stands for a bond list; its value is the bond.
     */
    private static final String BONDLIST = "BONDLIST";

    private boolean enumerateHomology = false;
    private boolean approximateCount = false;
    private String licenseEnvironment = null;

    // bond list helper atoms and their dependency edges, added to the graph after the cycle check
    private final Map<MolBond, MolAtom> bondHelpers = new IdentityHashMap<MolBond, MolAtom>();
    private final ArrayList<MolBond> bondEdges = new ArrayList<MolBond>();

    private MoleculeGraph graph = null;
    private BitSet[] children = null;
    private BitSet[] below = null;
    private BitSet[] direct = null;
    private BigInteger[] units = null;
    private BigInteger[] counts = null;


    /**
     * Checks whether the structure can be expanded.
     *
     * @param mol the Markush structure
     * @throws ExpansionException on a circular dependency or on inconsistent R-group attachment points
     */
    public static void checkMarkushStructure(Molecule mol) throws ExpansionException {
        ExpansionCounter counter = new ExpansionCounter();
        counter.setMolecule(mol);
        counter.findExpansionSequence();
    }


    /**
     * Sets the molecule. Only the features on atoms selected by SelectionUtil are counted, as in enumeration.
     */
    @Override
    public void setMolecule(Molecule m) {
        if (enumerateHomology && HomologyConstants.containsHomology(m)) {
            m = new HomologyConversionUtil(m, true, false, false).getConvertedMol();
        }
        super.setMolecule(m);
    }


    /**
     * Sets the molecule and the atoms whose features are counted.
     *
     * @param m     the Markush structure; it is not changed
     * @param atoms 0-based graph union indexes of the selected atoms, or null for all atoms
     */
    public void setMolecule(Molecule m, int[] atoms) {
        m = m.cloneMolecule();
        if (atoms == null) {
            SelectionUtil.select(m);
        } else {
            SelectionUtil.select(m, atoms);
        }
        setMolecule(m);
    }


    public void setEnumerateHomology(boolean on) {
        enumerateHomology = on;
    }


    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }


    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Markush Enumeration Plugin", licenseEnvironment);
    }


    /**
     * Tells whether the last count is only an estimate (bond lists crossing a repeating unit).
     */
    public boolean isApproximateCount() {
        return approximateCount;
    }


    @Override
    protected void setApproximateCount(boolean flag) {
        approximateCount = flag;
    }


    @Override
    protected boolean areBondsIncluded() {
        return true;
    }


    @Override
    protected void addBondListExpansion(MoleculeGraph graph, MolAtom aItem, MolBond b) {
        // Only recorded here. countNodes adds these edges after the cycle check, so the check
        // never sees them.
        bondEdges.add(new MolBond(aItem, getBondHelper(b)));
    }


    /**
     * There is one helper per bond, keyed by identity, so every feature that reaches the same bond
     * shares one node and counts it once.
     */
    private MolAtom getBondHelper(MolBond b) {
        MolAtom helper = bondHelpers.get(b);
        if (helper == null) {
            helper = createHelperAtom(HELPER_BOND);
            helper.putProperty(BONDLIST, b);
            bondHelpers.put(b, helper);
        }
        return helper;
    }


    public long countExpansions() throws ExpansionException {
        BigInteger count = countExpansionsLarge();
        // A nonnegative count fits a long only up to 63 bits. For example, 2^63 has bitLength 64
        // and is rejected.
        if (count.bitLength() > 63) {
            throw new ArithmeticOverflowException("The number of expansions exceeds " + Long.MAX_VALUE + ": " + count);
        }
        return count.longValue();
    }


    public BigInteger countExpansionsLarge() throws ExpansionException {
        countNodes();
        // A node that is some node's child is counted inside its parent, so only the top-level
        // nodes multiply here.
        BitSet nested = new BitSet();
        for (int i = 0; i < children.length; i++) {
            nested.or(children[i]);
        }
        BigInteger count = BigInteger.ONE;
        for (int i = 0; i < counts.length; i++) {
            MolAtom owner = getOwner(graph.getAtom(i));
            // Top-level nodes owned by an R-group member are left out. They only count through the
            // R-atoms that use the member.
            if (!nested.get(i) && (rgmol == null || rgmol.getRoot().contains(owner))) {
                count = count.multiply(counts[i]);
            }
        }
        return count;
    }


    public String countExpansionsString() throws ExpansionException {
        return countExpansionsLarge().toString();
    }


    /**
     * Returns the order of magnitude of the count: its number of decimal digits less one.
     */
    public int countExpansionsMagnitude() throws ExpansionException {
        // The count is never negative, so there is no sign character. For example, 12345 has 5
        // digits and gives 4.
        return countExpansionsString().length() - 1;
    }


    /**
     * Returns the count of one repetition of the link node's fragment.
     *
     * @param linkNodeAtomIndex graph union index of the link node
     */
    public BigInteger countChildrenExpansionsLarge(int linkNodeAtomIndex) throws ExpansionException {
        countNodes();
        MolAtom atom = union.getAtom(linkNodeAtomIndex);
        int node = graph.indexOf(atom);
        // A negative node means the atom has no node in the dependency graph.
        if (node < 0 || !atom.isLinkNode()) {
            throw new ExpansionException("Not a link node: " + (linkNodeAtomIndex + 1));
        }
        // This is the count of one repetition before the sum over the repetition range.
        return units[node];
    }


    /**
     * Returns the count of one repetition of the repeating unit.
     *
     * @param sgroupIndex index of the repeating unit Sgroup
     */
    public BigInteger countRepUnitChildrenExpansionsLarge(int sgroupIndex) throws ExpansionException {
        countNodes();
        Sgroup sg = mol.getSgroup(sgroupIndex);
        // The scan runs from the last node, so the last node of this Sgroup wins if there are
        // several.
        for (int i = graph.getAtomCount() - 1; i >= 0; --i) {
            if (graph.getAtom(i).getProperty(REPEATINGUNIT) == sg) {
                return units[i];
            }
        }
        throw new ExpansionException("Not an expandable repeating unit: Sgroup " + (sgroupIndex + 1));
    }


    /**
     * Returns the count of each member of the R-atom's R-group.
     *
     * @param rAtomIndex graph union index of the R-atom
     */
    public BigInteger[] countExpansionsInRgroupMemberNodesLarge(int rAtomIndex) throws ExpansionException {
        countNodes();
        MolAtom atom = union.getAtom(rAtomIndex);
        int rgIndex = definedRgroupIndex(atom);
        if (rgIndex == -1) {
            throw new ExpansionException("Not an R-atom with R-group definition: " + (rAtomIndex + 1));
        }
        BigInteger[] result = new BigInteger[rgmol.getRgroupMemberCount(rgIndex)];
        for (int i = 0; i < result.length; i++) {
            result[i] = product(graph.indexOf(atom), rgmol.getRgroupMember(rgIndex, i));
        }
        return result;
    }


    /**
     * Builds the dependency graph, checks it for cycles and counts each of its nodes.
     */
    private void countNodes() throws ExpansionException {
        // Every count rebuilds the whole graph from the current molecule and selection. The
        // approximate flag is cleared so that only this build can set it.
        approximateCount = false;
        bondHelpers.clear();
        bondEdges.clear();
        graph = createExpansionGraph();
        // The cycle check runs before the bond helpers join the graph.
        findExpansionSequence(graph, union);
        // Every expandable bond gets a helper, even one no feature points to. Such a bond list is
        // then a top-level node and multiplies the total.
        for (int i = 0, n = union.getBondCount(); i < n; i++) {
            if (isExpandable(union.getBond(i))) {
                getBondHelper(union.getBond(i));
            }
        }
        for (MolAtom helper : bondHelpers.values()) {
            graph.add(helper);
        }
        for (MolBond edge : bondEdges) {
            graph.add(edge);
        }

        int n = graph.getAtomCount();
        children = new BitSet[n];
        for (int i = 0; i < n; i++) {
            children[i] = new BitSet();
        }
        // An edge runs from the containing feature (atom1) to the nested one (atom2).
        for (int i = graph.getBondCount() - 1; i >= 0; --i) {
            MolBond b = graph.getBond(i);
            children[graph.indexOf(b.getAtom1())].set(graph.indexOf(b.getAtom2()));
        }
        below = new BitSet[n];
        direct = new BitSet[n];
        units = new BigInteger[n];
        counts = new BigInteger[n];
        for (int i = 0; i < n; i++) {
            countNode(i);
        }
    }


    /**
     * Counts a node after the nodes it depends on. Its direct children are those not nested in another child.
     */
    private void countNode(int node) {
        // Memoized. The recursion ends because findExpansionSequence has already rejected cycles.
        if (counts[node] != null) {
            return;
        }
        BitSet nested = new BitSet();
        for (int c = children[node].nextSetBit(0); c >= 0; c = children[node].nextSetBit(c + 1)) {
            countNode(c);
            nested.or(below[c]);
        }
        // A child reachable through another child is left out so it is not multiplied twice. For
        // A→B, A→C and B→C, below[B] is {C}, so direct[A] is {B}.
        direct[node] = (BitSet) children[node].clone();
        direct[node].andNot(nested);
        below[node] = nested;
        below[node].or(children[node]);

        MolAtom a = graph.getAtom(node);
        Object bond = a.getProperty(BONDLIST);
        Sgroup sg = (Sgroup) a.getProperty(REPEATINGUNIT);
        BigInteger unit = product(node, null);
        BigInteger count;
        if (bond != null) {
            MolBond b = (MolBond) bond;
            // A bond list counts only when both of its atoms are selected; otherwise it counts as
            // one choice.
            boolean selected = SelectionUtil.isSelected(b.getAtom1()) && SelectionUtil.isSelected(b.getAtom2());
            count = selected ? BigInteger.valueOf(BOND_TYPES[b.getType()].length) : BigInteger.ONE;
        } else if (sg != null) {
            count = unit;
            if (SelectionUtil.isSelected(sg)) {
                // The subscript range applies only with more than one crossing bond. Otherwise a
                // single repetition is taken, and the count equals the unit.
                IntRange range = new IntRange(sg.findCrossingBonds().length > 1 ? sg.getSubscript() : "1");
                // Caps how many repetition values the range yields.
                range.setMaxCount(ExpansionUtil.MAX_ENUM_COUNT);
                count = sumOfPowers(unit, range.toArray());
            }
        } else {
            boolean selected = SelectionUtil.isSelected(a);
            int rgIndex = definedRgroupIndex(a);
            // Atomic number 128 with a list marks an atom list. Each list entry multiplies the
            // unit.
            if (selected && a.getAtno() == 128 && a.getList() != null) {
                unit = unit.multiply(BigInteger.valueOf(a.getList().length));
            } else if (selected && rgIndex != -1) {
                // Each member contributes the product of the features inside it. A member without
                // features adds 1, so three plain members give 3.
                BigInteger sum = BigInteger.ZERO;
                for (int i = rgmol.getRgroupMemberCount(rgIndex) - 1; i >= 0; --i) {
                    sum = sum.add(product(node, rgmol.getRgroupMember(rgIndex, i)));
                }
                unit = unit.multiply(sum);
            }
            count = unit;
            if (selected && a.isLinkNode()) {
                IntRange range = new IntRange(a.getMinRepetitions(), a.getMaxRepetitions());
                // For example, a unit of 3 and 1–3 repetitions give 3 + 9 + 27 = 39.
                count = sumOfPowers(unit, range.toArray());
            }
        }
        // units keeps one repetition. The countChildren and countRepUnit methods return it.
        units[node] = unit;
        counts[node] = count;
    }


    /**
     * Returns the product of the counts of the node's direct children within the given R-group member,
     * or, for a null member, outside the members of the node's R-group.
     */
    private BigInteger product(int node, Molecule member) {
        MolAtom a = graph.getAtom(node);
        int rgIndex = definedRgroupIndex(a);
        BigInteger p = BigInteger.ONE;
        BitSet d = direct[node];
        for (int c = d.nextSetBit(0); c >= 0; c = d.nextSetBit(c + 1)) {
            MolAtom owner = getOwner(graph.getAtom(c));
            boolean inMember = rgIndex != -1 && rgmol.rgroupIndexOf(owner) == rgIndex;
            // With a null member, the children inside any member of this R-atom's R-group are
            // skipped, since the R-group sum counts them.
            if (member == null ? !inMember : member.contains(owner)) {
                p = p.multiply(counts[c]);
            }
        }
        return p;
    }


    /**
     * Returns the index of the R-group definition of an R-atom, -1 for other atoms and undefined R-groups.
     */
    private int definedRgroupIndex(MolAtom a) {
        // Atomic number 134 marks an R-atom.
        return (rgmol != null && a.getAtno() == 134) ? rgmol.findRgroupIndex(a.getRgroup()) : -1;
    }


    /**
     * Empty exponents give zero, and an exponent of 0 adds 1.
     */
    private static BigInteger sumOfPowers(BigInteger base, int[] exponents) {
        BigInteger sum = BigInteger.ZERO;
        for (int i = 0; i < exponents.length; i++) {
            sum = sum.add(base.pow(exponents[i]));
        }
        return sum;
    }


    /**
     * Returns the atom a graph node stands for: itself, the first atom of its repeating unit or of its bond.
     */
    private static MolAtom getOwner(MolAtom node) {
        // A bond helper belongs to its bond's first atom, and a repeating unit to the Sgroup's
        // first atom.
        Object bond = node.getProperty(BONDLIST);
        if (bond != null) {
            return ((MolBond) bond).getAtom1();
        }
        Object sg = node.getProperty(REPEATINGUNIT);
        return sg != null ? ((Sgroup) sg).getAtom(0) : node;
    }
}
