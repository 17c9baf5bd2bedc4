/*
 * Tests HomologyConversionUtil, which turns homology pseudo atoms such as Alkyl and Halogen into
 * R-atoms whose R-groups hold the fitting definitions, together with its map from converted atoms
 * back to input atoms. Structures are built in code as a central carbon bonded to pseudo atoms
 * that carry an alias and property pairs. The tests cover properties that narrow the members,
 * failure reasons left on atoms that cannot be converted, expansion counts with homology, and the
 * command-line entry point.
 */
package beldetia.enumeration.homology;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.formats.MolExporter;
import beldetia.formats.Mrv;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HomologyConversionUtilTest {

    /** Alkyl-C(=O)-Halogen, the alkyl atom with the given properties. */
    static Molecule acylHalide(String... props) {
        // The given atoms are added before the carbon, so alkyl is atom 0, oxygen 1, halogen 2 and
        // the carbon 3. Bond 1 joins the oxygen to the carbon and becomes double.
        Molecule mol = carbonWith(pseudo("Alkyl", props), new MolAtom(8), pseudo("Halogen"));
        mol.getBond(1).setType(2);
        return mol;
    }

    /** A carbon bonded to two Alkynyl atoms of four carbons, which no member has, and a Halogen. */
    static Molecule twoAlkynylsNoMemberFitsAndHalogen() {
        return carbonWith(pseudo("Alkynyl", "TEXTNOTES", "C4"), pseudo("Alkynyl", "TEXTNOTES", "C4"), pseudo("Halogen"));
    }

    /** A carbon atom bonded to the given atoms. */
    static Molecule carbonWith(MolAtom... atoms) {
        Molecule mol = new Molecule();
        MolAtom c = new MolAtom(6);
        for (MolAtom a : atoms) {
            mol.add(a);
        }
        mol.add(c);
        for (MolAtom a : atoms) {
            mol.add(new MolBond(a, c));
        }
        return mol;
    }

    static MolAtom pseudo(String alias, String... props) {
        MolAtom a = new MolAtom(136);
        a.setAliasstr(alias);
        // props are read as key and value pairs, so it must hold an even number of strings.
        for (int i = 0; i < props.length; i += 2) {
            a.putProperty(props[i], props[i + 1]);
        }
        return a;
    }

    private static RgMolecule convert(Molecule mol) {
        return (RgMolecule) new HomologyConversionUtil(mol, true, false).getConvertedMol();
    }

    /** The carbon counts of the members of the R-group of the given id. */
    private static int[] carbons(RgMolecule rg, int id) {
        int index = rg.findRgroupIndex(id);
        int[] counts = new int[rg.getRgroupMemberCount(index)];
        for (int j = 0; j < counts.length; j++) {
            Molecule m = rg.getRgroupMember(index, j);
            for (int k = 0; k < m.getAtomCount(); k++) {
                // Counts atoms with atomic number 6 in each member, in member order.
                counts[j] += m.getAtom(k).getAtno() == 6 ? 1 : 0;
            }
        }
        return counts;
    }

    private static int[] elements(Molecule m) {
        return Arrays.stream(m.getAtomArray()).mapToInt(MolAtom::getAtno).toArray();
    }

    @Test
    void convertsAlkylAndHalogen() {
        HomologyConversionUtil util = new HomologyConversionUtil(acylHalide(), true, false);
        RgMolecule rg = (RgMolecule) util.getConvertedMol();
        MolAtom r1 = rg.getRoot().getAtom(0);
        MolAtom r2 = rg.getRoot().getAtom(2);
        // Both groups become R-atoms, and each alias gains the number of its R-group.
        assertEquals("134 1 Alkyl (R1) 134 2 Halogen (R2)", r1.getAtno() + " " + r1.getRgroup() + " "
                + r1.getAliasstr() + " " + r2.getAtno() + " " + r2.getRgroup() + " " + r2.getAliasstr());
        assertArrayEquals(new int[] {1, 2, 3, 3, 4, 4}, carbons(rg, 1));
        int hal = rg.findRgroupIndex(2);
        assertEquals(4, rg.getRgroupMemberCount(hal));
        for (int j = 0; j < 4; j++) {
            assertArrayEquals(new int[] {new int[] {9, 17, 35, 53}[j], 138}, elements(rg.getRgroupMember(hal, j)));
        }
        int[] map = util.getMap();
        // 4 root atoms, 23 alkyl member atoms and 8 halogen member atoms. The 23 is 17 carbons
        // (1+2+3+3+4+4) plus 6 further atoms, one per member, as the halogen members hold 2 atoms
        // each.
        assertEquals(4 + 23 + 8, map.length);
        // Root atoms map to themselves, and the first alkyl member atom maps to 0, the alkyl atom.
        // Index 26 is the last alkyl member atom, which maps to 0; index 27 starts the halogen
        // members, which map to 2.
        assertArrayEquals(new int[] {0, 1, 2, 3, 0}, Arrays.copyOf(map, 5));
        assertEquals(0, map[4 + 22]);
        assertEquals(2, map[4 + 23]);
        assertEquals(2, map[map.length - 1]);

        // without enumeration only the halogen is converted, and a member keeps the group itself
        rg = (RgMolecule) new HomologyConversionUtil(acylHalide()).getConvertedMol();
        // The alkyl pseudo atom stays unchanged. The halogen's R-group gains a fifth member that
        // is the group itself, flagged by hasEqualTranslationProperty.
        assertEquals(136, rg.getRoot().getAtom(0).getAtno());
        assertEquals("Halogen (R1)", rg.getRoot().getAtom(2).getAliasstr());
        assertEquals(1, rg.getRgroupCount());
        assertEquals(5, rg.getRgroupMemberCount(0));
        MolAtom self = rg.getRgroupMember(0, 4).getAtom(0);
        assertEquals("Halogen", self.getAliasstr());
        assertTrue(HomologyConversionUtil.hasEqualTranslationProperty(self));
    }

    @Test
    void propertiesSelectTheMembers() {
        // BRANCHING BRA keeps only the 4-carbon member, and C2-3 keeps those with 2 or 3 carbons.
        // Adding Cl0 leaves the same result, since these members contain no chlorine.
        assertArrayEquals(new int[] {4}, carbons(convert(acylHalide("BRANCHING", "BRA")), 1));
        assertArrayEquals(new int[] {2, 3, 3}, carbons(convert(acylHalide("TEXTNOTES", "C2-3")), 1));
        assertArrayEquals(new int[] {2, 3, 3}, carbons(convert(acylHalide("TEXTNOTES", "Cl0,C2-3")), 1));
        assertTrue(HomologyPropertyTypes.Textnotes.isValidPropertyString("Cl0,C2-3"));
        // Q is not accepted as part of a property string.
        assertFalse(HomologyPropertyTypes.Textnotes.isValidPropertyString("C2-3,Q"));

        // no member is of middle size: the atom stays, with the reason
        RgMolecule rg = convert(acylHalide("SIZE", "MID"));
        // With no middle-sized member, the alkyl atom keeps its pseudo atomic number and a failure
        // reason. Only the halogen's R-group is created, so the count is 1.
        MolAtom alkyl = rg.getRoot().getAtom(0);
        assertEquals(136, alkyl.getAtno());
        assertTrue(((String) alkyl.getProperty(HomologyConversionUtil.PROPERTY_ENUMERATION_FAILURE))
                .startsWith("No enumeration definitions fulfill the properties of homology atom Alkyl"));
        assertEquals(1, rg.getRgroupCount());

        // two equal alkynyl groups that no member fits both stay, and the halogen keeps its own R-group
        rg = convert(twoAlkynylsNoMemberFitsAndHalogen());
        for (int i = 0; i < 2; i++) {
            MolAtom alkynyl = rg.getRoot().getAtom(i);
            assertEquals(136, alkynyl.getAtno());
            assertTrue(((String) alkynyl.getProperty(HomologyConversionUtil.PROPERTY_ENUMERATION_FAILURE))
                    .startsWith("No enumeration definitions fulfill the properties of homology atom Alkynyl"));
        }
        assertEquals("Halogen (R1)", rg.getRoot().getAtom(2).getAliasstr());
        assertEquals(4, rg.getRgroupMemberCount(rg.findRgroupIndex(1)));
    }

    @Test
    void nestedMembersGoToEnumerationWhichTheLicenceStops() throws Exception {
        // an alkyl R-atom whose member holds R2
        Molecule mol = Mrv.read("""
                <molecule molID="m1"><atomArray><atom id="a1" elementType="C"/>
                <atom id="a2" elementType="R" rgroupRef="1" mrvAlias="Alkyl (R1)"/></atomArray>
                <bondArray><bond atomRefs2="a1 a2" order="1"/></bondArray></molecule>
                <Rgroup rgroupID="1"><molecule molID="m2"><atomArray><atom id="a1" elementType="C" attachmentPoint="1"/>
                <atom id="a2" elementType="R" rgroupRef="2"/></atomArray>
                <bondArray><bond atomRefs2="a1 a2" order="1"/></bondArray></molecule></Rgroup>
                <Rgroup rgroupID="2"><molecule molID="m3"><atomArray><atom id="a1" elementType="Cl" attachmentPoint="1"/>
                </atomArray></molecule></Rgroup>""");
        // The third constructor argument leads into enumeration of the nested R2, where the
        // licence refusal surfaces as the cause of an IllegalArgumentException.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new HomologyConversionUtil(mol, true, true));
        assertInstanceOf(LicenseHandler.LicenseException.class, e.getCause());
    }

    @Test
    void ringPropertiesSelectTheMembers() {
        RgMolecule rg = convert(carbonWith(pseudo("Carboaryl", "RINGTYPE", "FU"),
                pseudo("Carboalicyclyl", "SATURATION", "UNS")));
        // A fused carboaryl gives a single 10-carbon member; an unsaturated carboalicyclyl gives a
        // single 6-carbon ring whose first bond is double.
        assertArrayEquals(new int[] {10}, carbons(rg, 1));
        assertArrayEquals(new int[] {6}, carbons(rg, 2));
        assertEquals(2, rg.getRgroupMember(rg.findRgroupIndex(2), 0).getBond(0).getType());

        // the double bonds of an aromatic ring count alike for each group
        rg = convert(carbonWith(pseudo("Carboaryl", "TEXTNOTES", "E3"), pseudo("Carboaryl", "TEXTNOTES", "E3,C6")));
        // E3 alone and E3 with C6 both select the same 6-carbon member.
        assertArrayEquals(new int[] {6}, carbons(rg, 1));
        assertArrayEquals(new int[] {6}, carbons(rg, 2));
    }

    @Test
    void countsTheMembersThatApply() throws ExpansionException {
        ExpansionCounter counter = new ExpansionCounter();
        counter.setEnumerateHomology(true);
        counter.setMolecule(acylHalide());
        // 6 alkyl members times 4 halogens makes 24, and BRANCHING BRA leaves 1 times 4. The
        // unconverted alkynyl atoms add no factor, so only the 4 halogens count.
        assertEquals(6 * 4, counter.countExpansions());
        counter.setMolecule(acylHalide("BRANCHING", "BRA"));
        assertEquals(4, counter.countExpansions());
        counter.setMolecule(twoAlkynylsNoMemberFitsAndHalogen());
        assertEquals(4, counter.countExpansions());
    }

    @Test
    void programPrintsTheConvertedStructureAndTheMap(@TempDir Path dir) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, even if main throws.
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            HomologyConversionUtil.main(new String[] {"e", "examples/homology.mrv"});
        } finally {
            System.setOut(out);
        }
        String printed = bytes.toString("UTF-8");
        assertTrue(printed.contains("<Rgroup rgroupID=\"2\""));
        assertTrue(printed.contains("Map:"));
        // The printed map is the last line: tab-separated entries beginning 0 1 2 3 0, the same
        // start as getMap gives for the acyl halide.
        assertTrue(printed.trim().startsWith("\t0\t1\t2\t3\t0", printed.trim().lastIndexOf('\n') + 1));

        Path unknown = dir.resolve("unknown.mrv");
        // A pseudo atom whose alias has no homology definition makes main throw with the alias
        // named in the message.
        Files.writeString(unknown, MolExporter.exportToFormat(carbonWith(pseudo("Unknown")), "mrv"));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> HomologyConversionUtil.main(new String[] {"e", unknown.toString()}));
        assertEquals("Unhandled homology used:Unknown", e.getMessage());
    }
}
