// Stand-in for the maker's calculator host class beldetia.marvin.calculations.MultipleMoleculeOutput.
package beldetia.marvin.calculations;

import beldetia.formats.MolExporter;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

public class MultipleMoleculeOutput {

    public static final String TYPE_COUNT = "count";
    public static final String TYPE_STRUCTURES = "structures";

    protected CalculatorPlugin plugin;
    protected MolExporter exporter;

    public void setParameters(Properties params) throws PluginException {
    }

    public String getResult(Molecule mol, String type) throws PluginException {
        throw new UnsupportedOperationException("The calculator host is not written yet.");
    }
}
