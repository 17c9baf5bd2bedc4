package beldetia.marvin.calculations;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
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
    private Molecule mol;

    /*
     * Joins plugin, output and display as MarkushEnumerationRunner does and runs the plugin on a molecule of
     * examples/markush.mrv: 0 is a repeating unit of an atom list crossed by a bond list (an estimate, ~ 3368420),
     * 1 is R1 (3 members), an atom list (3, atom 3) and a bond list (2): 18.
     */
    private void run(int index, String... params) throws Exception {
        Properties p = new Properties();
        for (String param : params) {
            p.setProperty(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
        }
        output.setPlugin(plugin);
        display.setPlugin(plugin);
        plugin.setParameters(p);
        output.setParameters(p);
        display.setParameters(p);
        MolImporter importer = new MolImporter("examples/markush.mrv");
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
        assertEquals(18L, plugin.getResult("count", 0));
        assertEquals("18", plugin.getResultMolecule().getProperty("Markush library size"));
        assertEquals("18", output.getResult(mol));
        run(1, "calctype=countonly", "mode=large");
        assertEquals(BigInteger.valueOf(18), plugin.getResult("count", 0));
        run(1, "calctype=countonly", "mode=magnitude");
        assertEquals(2, plugin.getResult("count", 0));
        run(1, "calctype=countonly", "mode=string");
        assertEquals("18", plugin.getResult("count", 0));

        run(0, "calctype=countonly", "mode=string");
        assertEquals("3368420 (~ 10^7)", plugin.getResult("count", 0));
        assertEquals("~ 3368420 (~ 10^7)", plugin.getResultMolecule().getProperty("Markush library size"));
        assertEquals("3368420", output.getResult(mol));
        run(0, "calctype=countonly", "magnitude=true");
        assertEquals("3368420 (~ 10^7)", output.getResult(mol));
    }

    @Test
    void atomsLimitTheCount() throws Exception {
        run(1, "calctype=countonly", "atoms=3");
        assertEquals("3", output.getResult(mol));
        run(1, "calctype=countonly", "atoms=1,3");
        assertEquals("9", output.getResult(mol));
        for (String atoms : new String[]{"atoms=0", "atoms=x"}) {
            PluginException e = assertThrows(PluginException.class, () -> run(1, "calctype=countonly", atoms));
            assertEquals("Atoms are not set properly.", e.getMessage());
        }
    }

    @Test
    void displayTitles() throws Exception {
        run(1);
        assertEquals("Markush Enumeration Plugin: 18 out of 18 structures", display.getTitle());
        run(1, "max=5", "atoms=1");
        assertEquals("Markush Enumeration Plugin: 3 out of 3 structures", display.getTitle());
        run(1, "max=5", "valencecheck=true");
        assertEquals("Markush Enumeration Plugin: max. 5 out of 18 structures", display.getTitle());
        run(0, "max=10");
        assertEquals("Markush Enumeration Plugin: ~10 out of ~3368420 (~ 10^7) structures", display.getTitle());
        run(1, "calctype=random", "num=4");
        assertEquals("Markush Enumeration Plugin: 4 random structures", display.getTitle());
        PluginException e = assertThrows(PluginException.class, () -> run(1, "type=count,structure"));
        assertEquals("Unknown type: structure", e.getMessage());
    }

    @Test
    void enumerationEndsInTheLicenceRefusal() throws Exception {
        run(1, "format=mrv");
        assertThrows(LicenseHandler.LicenseException.class, () -> output.getResult(mol));
    }
}
