// Stand-in for the maker's calculator host class beldetia.marvin.calculations.MultipleMoleculeDisplay.
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginMDocSource;

public class MultipleMoleculeDisplay {

    protected CalculatorPlugin plugin;

    public CalculatorPlugin getPlugin() {
        return plugin;
    }

    public String getTitle() {
        return null;
    }

    public PluginMDocSource getLimitedResultSource() {
        return null;
    }
}
