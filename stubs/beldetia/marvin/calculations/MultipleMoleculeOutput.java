// Stand-in for the maker's calculator host class beldetia.marvin.calculations.MultipleMoleculeOutput: the text
// output of a plugin whose results are molecules (parameter "format", default "smiles").
package beldetia.marvin.calculations;

import beldetia.formats.MolExporter;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class MultipleMoleculeOutput {

    public static final String TYPE_COUNT = "count";
    public static final String TYPE_STRUCTURES = "structures";

    protected CalculatorPlugin plugin;
    protected MolExporter exporter;
    private String format = "smiles";

    public void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public void setParameters(Properties params) throws PluginException {
        format = params.getProperty("format", "smiles");
    }

    /**
     * Returns the result for the molecule the plugin ran on: the count, or its structures in the output format.
     *
     * @param mol the input molecule
     * @param type {@link #TYPE_COUNT} or {@link #TYPE_STRUCTURES}
     * @return the result text
     * @throws PluginException if the structures can't be written
     */
    public String getResult(Molecule mol, String type) throws PluginException {
        if (TYPE_COUNT.equals(type)) {
            return getCountString();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            exporter = new MolExporter(out, format);
        } catch (IOException e) {
            throw new PluginException(e);
        }
        PluginMDocSource source = plugin.getResultSource();
        for (MDocument doc = source.nextDoc(); doc != null; doc = source.nextDoc()) {
            exportMolecule((Molecule) doc.getMainMoleculeGraph());
        }
        try {
            exporter.close();
        } catch (IOException e) {
            throw new PluginException(e);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    protected void exportMolecule(Molecule mol) throws PluginException {
        try {
            exporter.write(mol);
        } catch (IOException e) {
            throw new PluginException(e);
        }
    }

    protected String getCountString() throws PluginException {
        return String.valueOf(plugin.getResultSource().getRecordCountMax());
    }
}
