// Stand-in for the maker's calculator host class beldetia.marvin.calculations.MultipleMoleculeDisplay: the result
// window of a plugin whose results are molecules.
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;

public class MultipleMoleculeDisplay {

    private CalculatorPlugin plugin;

    public void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }

    public String getTitle() {
        return plugin.getProductName();
    }

    /**
     * Returns the plugin's result documents, at most {@link #getMaxCount()} of them.
     *
     * @return the limited result source
     * @throws PluginException if the plugin gives no result source
     */
    public PluginMDocSource getLimitedResultSource() throws PluginException {
        PluginMDocSource source = plugin.getResultSource();
        source.setRecordCountMax(getMaxCount());
        return source;
    }

    protected long getMaxCount() throws PluginException {
        return -1L;
    }
}
