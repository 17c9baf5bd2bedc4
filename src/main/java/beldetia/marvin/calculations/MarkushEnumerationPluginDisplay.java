/*
 * Controls how the enumeration plugin's results are displayed: whether multiple molecules are
 * fused, whether they are cleaned, and a title comparing shown structures with the total library
 * size. Settings and counts come from the plugin returned by getPlugin, which is cast to
 * MarkushEnumerationPlugin.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;

import java.util.Properties;

public class MarkushEnumerationPluginDisplay extends MultipleMoleculeDisplay {
    private boolean fusedDisplay;

    public void setParameters(Properties param) {
        fusedDisplay = "true".equalsIgnoreCase(param.getProperty("fusedmultiplemoleculedisplay"));
    }

    protected boolean isDefaultDisplay() {
        // Only the first result type is checked; a countonly calctype sets it to count, which
        // selects the superclass's default display.
        return "count".equals(getPlugin().getResultTypes()[0]);
    }

    protected boolean isFusedMultipleMoleculeDisplay() {
        return fusedDisplay;
    }
	
	protected boolean isCleanNeeded() {
		return ((MarkushEnumerationPlugin)getPlugin()).isCleanNeeded();
	}
	
	protected String getCleaningOptions() {
		return "t2000";
	}

    public String getTitle() {
        if (isDefaultDisplay()) {
            return super.getTitle();
        } else {
            try {
                MarkushEnumerationPlugin plugin = (MarkushEnumerationPlugin)getPlugin();
                String fullCount = plugin.getLibrarySizeString();
                // A null size means random sampling, so that title reports only how many random
                // structures are shown.
                if (fullCount != null) {
                    long selectedCount = plugin.getStructureCount();
                    long show = getLimitedResultSource().getRecordCountMax();
                    // The plugin's count caps the shown number unless it is -1 (overflow); e.g. 12
                    // structures with a record maximum of 50 shows 12.
                    if (selectedCount != -1L && selectedCount < show) {
                        show = selectedCount;
                    }

                    return super.getTitle() + ": "
                        + (plugin.isFiltered() ? "max. " : plugin.isApproximateCount() ? "~" : "") + show + " out of "
                        + (plugin.isApproximateCount() ? "~" : "") + fullCount + " structures";
                } else {
                    return super.getTitle() + ": " + getLimitedResultSource().getRecordCountMax() + " random structures";
                }
            } catch (PluginException ex) {
                return super.getTitle();
            }
        }
    }

    protected long getMaxCount() throws PluginException {
        return ((MarkushEnumerationPlugin)getPlugin()).getLimitedStructureCount();
    }
}
