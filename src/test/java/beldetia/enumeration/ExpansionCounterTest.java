/*
 * Checks that ExpansionCounter multiplies the expansion counts of Markush features read from MRV
 * text: R-groups, atom and bond lists, link nodes and repeating units. It also checks the exact
 * BigInteger, string and magnitude results once the count exceeds the long range, the estimate
 * flag, and the refusal of an R-group member that has no attachment point. One counter is reused
 * by calling setMolecule again, which replaces the structure being counted.
 */
package beldetia.enumeration;

import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.util.Arrays;

import static beldetia.formats.Mrv.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExpansionCounterTest {

    /*
     * R1 on a1: member m2 holds a bond list (2); m3 a link node of 1-2 repetitions whose fragment holds an atom
 * list (2): 2 + 4 = 6; m4 the R-atom R2 of 3 members (3): 2 + 6 + 3 = 11
     * atom list a3: 3; bond list a1-a3: 2
     * link node a4, 1-3 repetitions of the fragment {a4, a6}, a6 an atom list (2): 2 + 4 + 8 = 14
     * repeating unit 1-2 around the atom list a7 (3): 3 + 9 = 12
     * R3 is referenced nowhere: its atom list counts for nothing
 * 11 * 3 * 2 * 14 * 12 = 11088
     */
    private static final String MARKUSH = """
            <molecule molID="m1"><atomArray>
            <atom id="a1" elementType="C"/><atom id="a2" elementType="R" rgroupRef="1"/>
            <atom id="a3" elementType="L" mrvQueryProps="L,C,N,O:"/>
            <atom id="a4" elementType="C" mrvLinkNodeRep="1-3" mrvLinkNodeOut="a1,a5"/>
            <atom id="a5" elementType="C"/><atom id="a6" elementType="L" mrvQueryProps="L,F,Cl:"/>
            <atom id="a7" elementType="L" mrvQueryProps="L,O,S,Se:"/><atom id="a8" elementType="C"/>
            </atomArray><bondArray>
            <bond atomRefs2="a1 a2" order="1"/><bond atomRefs2="a1 a3" order="1" queryType="SD"/>
            <bond atomRefs2="a1 a4" order="1"/><bond atomRefs2="a4 a5" order="1"/><bond atomRefs2="a4 a6" order="1"/>
            <bond atomRefs2="a5 a7" order="1"/><bond atomRefs2="a7 a8" order="1"/></bondArray>
            <molecule id="sg1" role="SruSgroup" atomRefs="a7" title="1-2" connect="ht"/></molecule>
            <Rgroup rgroupID="1">
            <molecule molID="m2"><atomArray><atom id="a1" elementType="C" attachmentPoint="1"/>
            <atom id="a2" elementType="O"/></atomArray>
            <bondArray><bond atomRefs2="a1 a2" order="1" queryType="SD"/></bondArray></molecule>
            <molecule molID="m3"><atomArray><atom id="a1" elementType="C" attachmentPoint="1"/>
            <atom id="a2" elementType="C" mrvLinkNodeRep="1-2" mrvLinkNodeOut="a1,a3"/><atom id="a3" elementType="O"/>
            <atom id="a4" elementType="L" mrvQueryProps="L,N,P:"/></atomArray><bondArray>
            <bond atomRefs2="a1 a2" order="1"/><bond atomRefs2="a2 a3" order="1"/><bond atomRefs2="a2 a4" order="1"/>
            </bondArray></molecule>
            <molecule molID="m4"><atomArray><atom id="a1" elementType="C" attachmentPoint="1"/>
            <atom id="a2" elementType="R" rgroupRef="2"/></atomArray>
            <bondArray><bond atomRefs2="a1 a2" order="1"/></bondArray></molecule></Rgroup>
            <Rgroup rgroupID="2">
            <molecule molID="m5"><atomArray><atom id="a1" elementType="Cl" attachmentPoint="1"/></atomArray></molecule>
            <molecule molID="m6"><atomArray><atom id="a1" elementType="Br" attachmentPoint="1"/></atomArray></molecule>
            <molecule molID="m7"><atomArray><atom id="a1" elementType="I" attachmentPoint="1"/></atomArray></molecule>
            </Rgroup><Rgroup rgroupID="3"><molecule molID="m8"><atomArray>
            <atom id="a1" elementType="L" mrvQueryProps="L,N,P:" attachmentPoint="1"/></atomArray></molecule></Rgroup>""";

    /* A link node of the given repetitions with an atom list of 10 elements in its fragment. */
    static String linkNode(String repetitions) {
        // Link node a2 with outer atoms a1 and a3 repeats the fragment {a2, a4}, and a4 is a
        // ten-element atom list, so k repetitions give 10^k and a range 1-n sums 10 + 100 + ... +
        // 10^n. MarkushCheckerUtilTest reuses this builder.
        return "<molecule molID=\"m1\"><atomArray><atom id=\"a1\" elementType=\"C\"/>"
                + "<atom id=\"a2\" elementType=\"C\" mrvLinkNodeRep=\"" + repetitions + "\" mrvLinkNodeOut=\"a1,a3\"/>"
                + "<atom id=\"a3\" elementType=\"C\"/><atom id=\"a4\" elementType=\"L\" "
                + "mrvQueryProps=\"L,C,N,O,F,P,S,Cl,Br,I,Si:\"/></atomArray><bondArray>"
                + "<bond atomRefs2=\"a1 a2\" order=\"1\"/><bond atomRefs2=\"a2 a3\" order=\"1\"/>"
                + "<bond atomRefs2=\"a2 a4\" order=\"1\"/></bondArray></molecule>";
    }


    @Test
    void countsEveryFeatureAndEachBranch() throws Exception {
        Molecule mol = read(MARKUSH);
        ExpansionCounter counter = new ExpansionCounter();
        counter.setMolecule(mol);
        assertEquals(11088, counter.countExpansions());
        assertFalse(counter.isApproximateCount());
        // The per-member counts of R1 in member order are the 2, 6 and 3 derived in the comment on
        // MARKUSH, and they add up to R1's factor of 11.
        assertEquals("[2, 6, 3]", Arrays.toString(counter.countExpansionsInRgroupMemberNodesLarge(1)));
        // Zero-based atom 3 is link node a4, and 2 matches the two-element list a6 in its
        // fragment. Repeating unit 0 is the only one, and its 3 matches the list a7.
        assertEquals(BigInteger.valueOf(2), counter.countChildrenExpansionsLarge(3));
        assertEquals(BigInteger.valueOf(3), counter.countRepUnitChildrenExpansionsLarge(0));

        // the link node and the atom list of its fragment only; the input keeps all its features
        counter.setMolecule(mol, new int[]{3, 5});
        assertEquals(14, counter.countExpansions());
        counter.setMolecule(mol);
        assertEquals(11088, counter.countExpansions());
    }

    @Test
    void countsPastLongRange() throws Exception {
        // 10 + 10^2 + ... + 10^100 = 11...110
        ExpansionCounter counter = new ExpansionCounter();
        counter.setMolecule(read(linkNode("1-100")));
        // The exact count is a 101-digit number, beyond the long range, so the long result throws
        // while the string and BigInteger results stay exact. The magnitude is the power of ten,
        // one less than the digit count.
        assertThrows(ExpansionCounter.ArithmeticOverflowException.class, counter::countExpansions);
        assertEquals("1".repeat(100) + "0", counter.countExpansionsString());
        assertEquals(new BigInteger("1".repeat(100) + "0"), counter.countExpansionsLarge());
        assertEquals(100, counter.countExpansionsMagnitude());
    }

    @Test
    void repeatingUnitsAndRefusal() throws Exception {
        // a bond list crossing a repeating unit: the count is an estimate
        ExpansionCounter counter = new ExpansionCounter();
        counter.setMolecule(read("""
                <molecule molID="m1"><atomArray><atom id="a1" elementType="C"/><atom id="a2" elementType="O"/>
                <atom id="a3" elementType="C"/></atomArray><bondArray><bond atomRefs2="a1 a2" order="1" queryType="SD"/>
                <bond atomRefs2="a2 a3" order="1"/></bondArray>
                <molecule id="sg1" role="SruSgroup" atomRefs="a2" title="1-2" connect="ht"/></molecule>"""));
        // The bond list crosses the repeating unit, so 6 is an estimate rather than an exact
        // product; isApproximateCount reports this.
        assertEquals(6, counter.countExpansions());
        assertTrue(counter.isApproximateCount());

        // a repeating unit 1-2 around O nested in one 1-2 around C-O: 2 + 2 * 2 = 6
        counter.setMolecule(read("""
                <molecule molID="m1"><atomArray><atom id="a1" elementType="C"/><atom id="a2" elementType="C"/>
                <atom id="a3" elementType="O"/><atom id="a4" elementType="C"/></atomArray><bondArray>
                <bond atomRefs2="a1 a2" order="1"/><bond atomRefs2="a2 a3" order="1"/><bond atomRefs2="a3 a4" order="1"/>
                </bondArray><molecule id="sg1" role="SruSgroup" atomRefs="a2 a3" title="1-2" connect="ht"/>
                <molecule id="sg2" role="SruSgroup" atomRefs="a3" title="1-2" connect="ht" parentSgroup="sg1"/>
                </molecule>"""));
        // parentSgroup nests sg2 inside sg1, so the inner unit varies once per outer repetition.
        // Counting the two units independently would give 2 * 2 = 4, not 6.
        assertEquals(6, counter.countExpansions());

        // a member without attachment point for a bonded R-atom
        Molecule noAttachment = read("""
                <molecule molID="m1"><atomArray><atom id="a1" elementType="C"/>
                <atom id="a2" elementType="R" rgroupRef="1"/></atomArray>
                <bondArray><bond atomRefs2="a1 a2" order="1"/></bondArray></molecule>
                <Rgroup rgroupID="1"><molecule molID="m2"><atomArray><atom id="a1" elementType="C"/>
                <atom id="a2" elementType="O"/></atomArray><bondArray><bond atomRefs2="a1 a2" order="1"/></bondArray>
                </molecule></Rgroup>""");
        // Member m2 has no attachmentPoint while R1 is bonded to a1, so the static check throws
        // before any counting. The message is included in the assertion output if the prefix
        // differs.
        ExpansionException e = assertThrows(ExpansionException.class,
                () -> ExpansionCounter.checkMarkushStructure(noAttachment));
        assertTrue(e.getMessage().startsWith("No R-group attachment point"), e.getMessage());
    }
}
