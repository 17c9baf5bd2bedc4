// Stand-in for the maker's calculator host: the start that runs MarkushEnumerationPlugin, its output and its
// display on the molecules of an MRV file. Usage: MarkushEnumerationRunner FILE.mrv [key=value ...]
package beldetia.marvin.calculations;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public class MarkushEnumerationRunner {

    public static void main(String[] args) {
        Properties params = new Properties();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                params.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        if (args.length == 0 || params.size() != args.length - 1) {
            System.err.println("Usage: MarkushEnumerationRunner FILE.mrv [key=value ...]");
            System.exit(2);
        }
        MarkushEnumerationPlugin plugin = new MarkushEnumerationPlugin();
        MarkushEnumerationPluginOutput output = new MarkushEnumerationPluginOutput();
        MarkushEnumerationPluginDisplay display = new MarkushEnumerationPluginDisplay();
        output.setPlugin(plugin);
        display.setPlugin(plugin);
        try {
            plugin.setParameters(params);
            output.setParameters(params);
            display.setParameters(params);
            MolImporter importer = new MolImporter(args[0]);
            for (Molecule mol = importer.read(); mol != null; mol = importer.read()) {
                plugin.setMolecule(mol);
                plugin.run();
                System.out.println(display.getTitle());
                Object type = plugin.getResultTypes()[0];
                if (MultipleMoleculeOutput.TYPE_COUNT.equals(type)) {
                    for (Map.Entry<String, Object> e : plugin.getResultMolecule().properties().entrySet()) {
                        if (e.getKey().startsWith("Markush library size")) {
                            System.out.println(e.getKey() + ": " + e.getValue());
                        }
                    }
                    System.out.println(type + ": " + plugin.getResultAsString(type, 0, plugin.getResult(type, 0)));
                } else if (plugin.getRemark() != null) {
                    System.out.println(plugin.getRemark());
                }
                System.out.println(output.getResult(mol));
            }
            importer.close();
        } catch (PluginException | LicenseHandler.LicenseException | IOException e) {
            System.out.flush();
            System.err.println(e.getMessage() != null ? e.getMessage() : e.toString());
            System.exit(1);
        }
    }
}
