/*
 * Tests MarkushEnumeratorFactory end to end on small MRV structures. The recursive enumerate
 * helper asks the factory for the first enumerator of each partial result until none remains, and
 * records each final structure as its SMILES followed by its Markush code. countRefusals instead
 * uses createEnumerator and counts the enumerates whose delivery the licence refuses. The tests
 * cover R-groups, atom and bond lists, link nodes, repeating units, random sampling, atom
 * selection and structures without features.
 */
package beldetia.enumeration;

import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.ValenceFilter;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static beldetia.formats.Mrv.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MarkushEnumeratorFactoryTest {

    /**
     * C-C-L: the C-C bond is an SD bond list (2 options) and a3 is a list of N, O and S (3
     * options), giving 6 enumerates.
     */
    private static final String LISTS = """
            <molecule molID="m1"><atomArray><atom id="a1" elementType="C"/><atom id="a2" elementType="C"/>
            <atom id="a3" elementType="L" mrvQueryProps="L,N,O,S:"/></atomArray><bondArray>
            <bond atomRefs2="a1 a2" order="1" queryType="SD"/><bond atomRefs2="a2 a3" order="1"/></bondArray></molecule>""";

    /**
     * C-R1, where R1 is O or N bonded to a list of F and Cl, giving 1 + 2 = 3 enumerates.
     */
    private static final String RGROUPS = """
            <molecule molID="m1"><atomArray><atom id="a1" elementType="C"/><atom id="a2" elementType="R" rgroupRef="1"/>
            </atomArray><bondArray><bond atomRefs2="a1 a2" order="1"/></bondArray></molecule>
            <Rgroup rgroupID="1"><molecule molID="m2"><atomArray><atom id="a1" elementType="O" attachmentPoint="1"/>
            </atomArray></molecule><molecule molID="m3"><atomArray><atom id="a1" elementType="N" attachmentPoint="1"/>
            <atom id="a2" elementType="L" mrvQueryProps="L,F,Cl:"/></atomArray>
            <bondArray><bond atomRefs2="a1 a2" order="1"/></bondArray></molecule></Rgroup>""";

    /* an R-group member: a ring of the given elements joined by aromatic bonds, attached at its first atom */
    private static String aromaticRing(int id, String... elements) {
        StringBuilder atoms = new StringBuilder(), bonds = new StringBuilder();
        for (int i = 1; i <= elements.length; i++) {
            atoms.append(String.format("<atom id=\"a%d\" elementType=\"%s\"%s/>", i, elements[i - 1],
                    i == 1 ? " attachmentPoint=\"1\"" : ""));
            // i % length + 1 closes the ring: with five elements the fifth bond joins a5 back to
            // a1.
            bonds.append(String.format("<bond atomRefs2=\"a%d a%d\" order=\"A\"/>", i, i % elements.length + 1));
        }
        return "<molecule molID=\"m" + id + "\"><atomArray>" + atoms + "</atomArray><bondArray>" + bonds
                + "</bondArray></molecule>";
    }

    /* O-C-O, the carbon repeated 1-3 times as a link node or as a repeating unit */
    private static String repeated(String linkNode, String repeatingUnit) {
        return "<molecule molID=\"m1\"><atomArray><atom id=\"a1\" elementType=\"O\"/><atom id=\"a2\" elementType=\"C\""
                + linkNode + "/><atom id=\"a3\" elementType=\"O\"/></atomArray><bondArray>"
                + "<bond atomRefs2=\"a1 a2\" order=\"1\"/><bond atomRefs2=\"a2 a3\" order=\"1\"/></bondArray>"
                + repeatingUnit + "</molecule>";
    }

    /*
     * Enumerates the structure as MarkushEnumerator does, n enumerates at random if n > 0, and adds the SMILES and
     * Markush code of each to the list. Returns whether there was a feature to enumerate.
     */
    private static boolean enumerate(MarkushEnumeratorFactory factory, Molecule mol, RgMolecule rgMol, int n,
            List<String> out) {
        // A null enumerator marks a fully expanded structure; any other enumerator handles one
        // feature, and each of its results recurses.
        MolEnumerator enumerator = factory.getFirstEnumeratorClone(mol, rgMol, 6201, null);
        if (enumerator == null) {
            mol.setValenceCheckEnabled(true);
            // Runs the valence check on the final structure before its SMILES and accumulated
            // "Markush code" property are recorded.
            mol.valenceCheck();
            out.add(mol.toFormat("smiles").trim() + " " + mol.getProperty("Markush code"));
            return false;
        }
        if (n > 0) {
            enumerator.setNumberOfRandomEnumeratesToGenerate(n);
        }
        while (enumerator.hasMoreElements()) {
            Molecule next = enumerator.nextElement();
            // In random mode the child is asked for one more enumerate than the parent's branch
            // has already produced. When the child had features, the parent switches to its next
            // branch, so one random pick descends into one branch only.
            if (enumerate(factory, next, rgMol, n > 0 ? enumerator.getNumOfEnumsFromBranch() + 1 : 0, out) && n > 0) {
                enumerator.switchToTheNextBranch();
            }
        }
        return true;
    }

    private static List<String> enumerate(Molecule mol, int n) {
        // Tags each atom with its zero-based index under EnumIndex before enumeration starts.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).putProperty("EnumIndex", i);
        }
        MarkushEnumeratorFactory factory = new MarkushEnumeratorFactory();
        factory.setEnumCodeNeeded(true);
        factory.setRandom(n > 0);
        List<String> out = new ArrayList<>();
        // For an RgMolecule, enumeration starts at its root, and the whole RgMolecule is passed
        // along so R-atoms can be resolved.
        RgMolecule rgMol = mol instanceof RgMolecule ? (RgMolecule) mol : null;
        enumerate(factory, rgMol != null ? rgMol.getRoot() : mol, rgMol, n, out);
        return out;
    }

    /* Counts the enumerates of MarkushEnumerator, each refused the licence. */
    private static int countRefusals(Molecule mol, int[] atoms, int n) {
        MarkushEnumeratorFactory factory = new MarkushEnumeratorFactory();
        factory.setRandom(n > 0);
        MolEnumerator enumerator = factory.createEnumerator(mol, atoms);
        if (n > 0) {
            enumerator.setNumberOfRandomEnumeratesToGenerate(n);
        }
        int count = 0;
        // nextElement is refused each time, but hasMoreElements still advances, so count is the
        // number of enumerates the licence blocked.
        for (; enumerator.hasMoreElements(); count++) {
            assertThrows(LicenseHandler.LicenseException.class, enumerator::nextElement);
        }
        return count;
    }

    @Test
    void rgroups() throws Exception {
        // R1(2): R1 on the second atom; :3 and :5 the first atoms of the members, A6 the atom list of the second one
        assertEquals(List.of("CO R1(2):3", "CNF R1(2):5 A6:1", "CNCl R1(2):5 A6:2"), enumerate(read(RGROUPS), 0));
    }

    @Test
    void aromaticFiveMemberedRingsPassTheValenceCheck() throws Exception {
        // CH3-R1, R1 2-furyl, 2-thienyl or phenyl
        String structure = RGROUPS.substring(0, RGROUPS.indexOf("<molecule molID=\"m2\""))
                + aromaticRing(2, "C", "O", "C", "C", "C") + aromaticRing(3, "C", "S", "C", "C", "C")
                + aromaticRing(4, "C", "C", "C", "C", "C", "C") + "</Rgroup>";
        // Every aromatic member, the five-membered furyl and thienyl rings included, must survive
        // the valence check, or its SMILES would differ.
        assertEquals(List.of("Cc1occc1 R1(2):3", "Cc1sccc1 R1(2):9", "Cc1ccccc1 R1(2):15"),
                enumerate(read(structure), 0));
        RgMolecule rgMol = (RgMolecule) read(structure);
        // Only the first enumerator is used here, so its three results still lack the later steps,
        // and each must already pass ValenceFilter.
        MolEnumerator enumerator = new MarkushEnumeratorFactory().getFirstEnumeratorClone(rgMol.getRoot(), rgMol, 1,
                null);
        int count = 0;
        for (; enumerator.hasMoreElements(); count++) {
            assertTrue(ValenceFilter.INSTANCE.accept(enumerator.nextElement()));
        }
        assertEquals(3, count);
    }

    @Test
    void ambiguousRingPathIsMarkedThroughMembersWithoutPaths() throws Exception {
        // ring C1-C2-R1, R1 bridging both through R2, whose one member has a single attachment point
        RgMolecule mol = (RgMolecule) read("""
                <molecule molID="m1"><atomArray><atom id="a1" elementType="C"/><atom id="a2" elementType="C"/>
                <atom id="a3" elementType="R" rgroupRef="1" ligandOrder="a1 a2"/></atomArray><bondArray>
                <bond atomRefs2="a1 a2" order="1"/><bond atomRefs2="a1 a3" order="1"/><bond atomRefs2="a2 a3" order="1"/>
                </bondArray></molecule>
                <Rgroup rgroupID="1"><molecule molID="m2"><atomArray>
                <atom id="a1" elementType="C" attachmentPoint="1"/><atom id="a2" elementType="R" rgroupRef="2" ligandOrder="a1 a3"/>
                <atom id="a3" elementType="C" attachmentPoint="2"/></atomArray><bondArray>
                <bond atomRefs2="a1 a2" order="1"/><bond atomRefs2="a2 a3" order="1"/></bondArray></molecule></Rgroup>
                <Rgroup rgroupID="2"><molecule molID="m3"><atomArray>
                <atom id="a1" elementType="Cl" attachmentPoint="1"/></atomArray></molecule></Rgroup>""");
        String marker = AromUtil.createAmbigAromRingMarker(0);
        // Only the two ring atoms of the root are marked; the marker must then spread into R1's
        // member, including the R2 atom whose only member has a single attachment point.
        AromUtil.markAtom(mol.getRoot().getAtom(0), marker);
        AromUtil.markAtom(mol.getRoot().getAtom(1), marker);
        AromUtil.markAmbigAromPathsInRgroupMembers(mol);
        Molecule bridge = mol.getRgroupMember(0, 0);
        for (int i = 0; i < 3; i++) {
            assertTrue(AromUtil.isMarkedAtom(bridge.getAtom(i), marker));
        }
    }

    @Test
    void atomAndBondLists() throws Exception {
        // the atom list before the bond list, the codes of the steps in that order
        assertEquals(List.of("CCN A3:1 B1-2:1", "C=CN A3:1 B1-2:2", "CCO A3:2 B1-2:1", "C=CO A3:2 B1-2:2",
                "CCS A3:3 B1-2:1", "C=CS A3:3 B1-2:2"), enumerate(read(LISTS), 0));
        MarkushEnumeratorFactory factory = new MarkushEnumeratorFactory();
        // With argument 2048 the factory returns the bond list enumerator first; with the other
        // combination it finds nothing to enumerate in this structure and returns null.
        assertTrue(factory.getFirstEnumeratorClone(read(LISTS), null, 2048, null) instanceof BondListEnumerator);
        assertNull(factory.getFirstEnumeratorClone(read(LISTS), null, 1 | 8 | 16 | 4096, null));
    }

    @Test
    void linkNodeAndRepeatingUnit() throws Exception {
        assertEquals(List.of("OCO L2:1", "OCCO L2:2", "OCCCO L2:3"),
                enumerate(read(repeated(" mrvLinkNodeRep=\"1-3\" mrvLinkNodeOut=\"a1,a3\"", "")), 0));
        // A link node is coded as L with its atom number, a repeating unit as RU with its
        // zero-based unit index.
        assertEquals(List.of("OCO RU0:1", "OCCO RU0:2", "OCCCO RU0:3"), enumerate(read(repeated("",
                "<molecule id=\"sg1\" role=\"SruSgroup\" atomRefs=\"a2\" title=\"1-3\" connect=\"ht\"/>")), 0));
    }

    @Test
    void randomEnumeratesAreMembersOfTheFullSet() throws Exception {
        for (String structure : List.of(RGROUPS, LISTS)) {
            List<String> all = enumerate(read(structure), 0);
            // 12 exceeds the 3 or 6 enumerates of the full set, so random picks may repeat. Hence
            // the check is exactly n results, each contained in the full list, rather than n
            // distinct results.
            for (int n : new int[]{1, 5, 12}) {
                List<String> some = enumerate(read(structure), n);
                assertEquals(n, some.size());
                assertTrue(all.containsAll(some), some::toString);
                assertEquals(n, countRefusals(read(structure), null, n));
            }
        }
    }

    @Test
    void selectedAtoms() throws Exception {
        // the bond list between the selected atoms varies, the atom list stays
        Molecule mol = read(LISTS);
        // Only the bond list between the selected atoms 0 and 1 is enumerated; the atom list is
        // left unexpanded and appears as * in the SMILES.
        SelectionUtil.select(mol, new int[]{0, 1});
        assertEquals(List.of("CC* B1-2:1", "C=C* B1-2:2"), enumerate(mol, 0));

        assertEquals(6, countRefusals(read(LISTS), null, 0));
        // Restricted to atom 2, only the three-element atom list counts. Atom index 3 does not
        // exist in a three-atom structure, so the factory rejects it.
        assertEquals(3, countRefusals(read(LISTS), new int[]{2}, 0));
        Molecule lists = read(LISTS);
        assertThrows(IllegalArgumentException.class,
                () -> new MarkushEnumeratorFactory().createEnumerator(lists, new int[]{3}));
    }

    @Test
    void structureWithoutFeaturesIsItsOnlyEnumerate() throws Exception {
        MarkushEnumeratorFactory factory = new MarkushEnumeratorFactory();
        for (int n : new int[]{1, 3}) {
            // Without features the structure itself is the only enumerate: it is returned once in
            // ordered mode (n = 1) and n times in random mode (n = 3).
            factory.setRandom(n > 1);
            MolEnumerator enumerator = factory.createEnumerator(read(repeated("", "")));
            enumerator.setNumberOfRandomEnumeratesToGenerate(n);
            int count = 0;
            for (; enumerator.hasMoreElements(); count++) {
                assertEquals("OCO", enumerator.nextElement().toFormat("smiles").trim());
            }
            assertEquals(n, count);
        }
    }
}
