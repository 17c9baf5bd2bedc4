/*
 * Tests a Markush enumeration plugin together with its output and display objects, covering
 * library-size counts, atom limits, display titles and structure results. Each test calls run,
 * which builds one Properties object from key=value strings and gives it to the plugin, the output
 * and the display. It then reads a molecule from examples/markush.mrv and runs the plugin, and the
 * assertions read results back from all three objects. The three objects are fields that several
 * run calls in one test share, so every call replaces the parameters and the molecule before the
 * next assertions.
 */
package beldetia.marvin.calculations;

import beldetia.formats.MolImporter;
import beldetia.formats.Mrv;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MarkushEnumerationPluginTest {

    private final MarkushEnumerationPlugin plugin = new MarkushEnumerationPlugin();
    private final MarkushEnumerationPluginOutput output = new MarkushEnumerationPluginOutput();
    private final MarkushEnumerationPluginDisplay display = new MarkushEnumerationPluginDisplay();
    /**
     * Holds the molecule of the last run, because output.getResult takes it as an argument after
     * run has returned.
     */
    private Molecule mol;

    /*
     * Joins plugin, output and display as MarkushEnumerationRunner does and runs the plugin on a molecule of
     * examples/markush.mrv: 0 is a repeating unit of an atom list crossed by a bond list (an estimate, ~ 3368420),
     * 1 is R1 (3 members), an atom list (3, atom 3) and a bond list (2): 18.
     */
    private void run(int index, String... params) throws Exception {
        Properties p = new Properties();
        for (String param : params) {
            // Splits at the first '=', so a value may itself contain '='. A parameter with no '='
            // makes indexOf return -1, and substring(0, -1) then throws.
            p.setProperty(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
        }
        // Output and display are joined to the plugin so that their results and titles come from
        // its run.
        output.setPlugin(plugin);
        display.setPlugin(plugin);
        plugin.setParameters(p);
        output.setParameters(p);
        display.setParameters(p);
        MolImporter importer = new MolImporter("examples/markush.mrv");
        // Reads index + 1 molecules and keeps the last, so index 0 picks the first molecule of the
        // file and index 1 the second.
        for (int i = 0; i <= index; i++) {
            mol = importer.read();
        }
        importer.close();
        plugin.setMolecule(mol);
        plugin.run();
    }

    @Test
    void countsInEachMode() throws Exception {
        run(1, "calctype=countonly");
        assertEquals("Markush Enumeration Plugin", display.getTitle());
        // The result type depends on mode: the default gives a Long and mode=large a BigInteger.
        // mode=magnitude gives the power of ten, which is 1 for 18, and mode=string gives the
        // text.
        assertEquals(18L, plugin.getResult("count", 0));
        assertEquals("18", plugin.getResultMolecule().getProperty("Markush library size"));
        assertEquals("18", output.getResult(mol));
        run(1, "calctype=countonly", "mode=large");
        assertEquals(BigInteger.valueOf(18), plugin.getResult("count", 0));
        run(1, "calctype=countonly", "mode=magnitude");
        assertEquals(1, plugin.getResult("count", 0));
        run(1, "calctype=countonly", "mode=string");
        assertEquals("18", plugin.getResult("count", 0));

        // Molecule 0 is only estimated. The string result therefore adds the magnitude in brackets
        // and the molecule property adds a leading ~, while the output shows the bare number
        // unless magnitude=true.
        run(0, "calctype=countonly", "mode=string");
        assertEquals("3368420 (~ 10^6)", plugin.getResult("count", 0));
        assertEquals("~ 3368420 (~ 10^6)", plugin.getResultMolecule().getProperty("Markush library size"));
        assertEquals("3368420", output.getResult(mol));
        run(0, "calctype=countonly", "magnitude=true");
        assertEquals("3368420 (~ 10^6)", output.getResult(mol));
    }

    @Test
    void atomsLimitTheCount() throws Exception {
        // atoms=3 counts only the atom list on atom 3, which has 3 choices. atoms=1,3 gives 9, so
        // atom 1 adds another factor of 3.
        run(1, "calctype=countonly", "atoms=3");
        assertEquals("3", output.getResult(mol));
        run(1, "calctype=countonly", "atoms=1,3");
        assertEquals("9", output.getResult(mol));
        // Zero and a value that is not a number are both refused with the same message.
        for (String atoms : new String[]{"atoms=0", "atoms=x"}) {
            PluginException e = assertThrows(PluginException.class, () -> run(1, "calctype=countonly", atoms));
            assertEquals("Atoms are not set properly.", e.getMessage());
        }
    }

    @Test
    void displayTitles() throws Exception {
        // Without calctype the plugin enumerates structures, and the title reports how many were
        // given out of the total.
        run(1);
        assertEquals("Markush Enumeration Plugin: 18 out of 18 structures", display.getTitle());
        // With atoms=1 only 3 structures exist, so max=5 is never reached and the title reads 3
        // out of 3. With the valence check on, the title says max. 5 instead.
        run(1, "max=5", "atoms=1");
        assertEquals("Markush Enumeration Plugin: 3 out of 3 structures", display.getTitle());
        run(1, "max=5", "valencecheck=true");
        assertEquals("Markush Enumeration Plugin: max. 5 out of 18 structures", display.getTitle());
        // Molecule 0 has an estimated count, so both the given number and the total carry a ~.
        run(0, "max=10");
        assertEquals("Markush Enumeration Plugin: ~10 out of ~3368420 (~ 10^6) structures", display.getTitle());
        run(1, "calctype=random", "num=4");
        assertEquals("Markush Enumeration Plugin: 4 random structures", display.getTitle());
        // type is split at commas, and an unknown entry is refused by name even when it follows a
        // valid one.
        PluginException e = assertThrows(PluginException.class, () -> run(1, "type=count,structure"));
        assertEquals("Unknown type: structure", e.getMessage());
    }

    @Test
    void enumerationEndsInTheLicenceRefusal() throws Exception {
        run(1, "format=mrv");
        // The structures are only produced when the output is asked for them, and that request
        // throws the license exception.
        assertThrows(LicenseHandler.LicenseException.class, () -> output.getResult(mol));
    }

    @Test
    void structureResults() throws Exception {
        // F=C-R1: the valence check refuses the query itself, so no structure is given although one is counted
        Properties p = new Properties();
        // Only the plugin is set up here, since every result below is read from it directly.
        p.setProperty("valencecheck", "true");
        plugin.setParameters(p);
        plugin.setMolecule(Mrv.read("""
                <molecule molID="m1"><atomArray><atom id="a1" elementType="C"/><atom id="a2" elementType="F"/>
                <atom id="a3" elementType="R" rgroupRef="1"/></atomArray><bondArray><bond atomRefs2="a1 a2" order="2"/>
                <bond atomRefs2="a1 a3" order="1"/></bondArray></molecule>
                <Rgroup rgroupID="1"><molecule molID="m2"><atomArray><atom id="a1" elementType="Cl" attachmentPoint="1"/>
                </atomArray></molecule></Rgroup>"""));
        plugin.run();
        assertEquals(1L, plugin.getResult("count", 0));
        assertEquals(0, plugin.getAromatizedStructures().length);
        // An empty structures result prints as the empty string.
        assertEquals("", plugin.getResultAsString("structures", 0, plugin.getResult("structures", 0)));

        Molecule[] two = {new Molecule(), new Molecule()};
        two[0].add(new MolAtom(6));
        two[1].add(new MolAtom(8));
        // getResultAsString puts a line break between structures, and each one-atom molecule
        // prints as its element symbol in brackets.
        assertEquals("[C]\n[O]", plugin.getResultAsString("structures", 0, two));
    }
}
