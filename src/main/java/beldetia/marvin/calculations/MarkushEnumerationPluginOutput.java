/*
 * Writes enumeration results, optionally cleaning each molecule first and appending an
 * order-of-magnitude note to the library count.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Properties;

public class MarkushEnumerationPluginOutput extends MultipleMoleculeOutput {
    private boolean magnitudeOutput = false;
	private int cleaningMode = 0;
	private String cleaningOptions = "t2000";

    public void setParameters(Properties param) throws PluginException {
        super.setParameters(param);
        magnitudeOutput = "true".equalsIgnoreCase(param.getProperty("magnitude"));
		String clean = param.getProperty("clean");
		cleaningMode = 0;
		cleaningOptions = "t2000";
		// The first character of clean is the cleaning mode, the second is skipped, and the rest
		// become the options; e.g. "2:t500" gives mode 2 with options t500, a two-character value
		// sets the options to null, and a one-character value keeps t2000.
		if (clean != null) {
			int length = clean.length();
			if (length > 0) {
				cleaningMode = Integer.parseInt(clean.substring(0, 1));
				if (length > 2) {
					cleaningOptions = clean.substring(2);
				} else if (length == 2) {
					cleaningOptions = null;
				}
			}
		}
    }

    protected void exportMolecule(Molecule mol) throws PluginException {
		if (cleaningMode != 0) {
			mol.clean(cleaningMode, cleaningOptions);
		}
			
        try {
            exporter.write(mol);
        } catch (IOException ex) {
            throw new PluginException(ex);
        }
    }

    protected String getCountString() throws PluginException {
		String count = ((MarkushEnumerationPlugin)plugin).countEnumerations().toString();
		// The magnitude is the digit count minus one, e.g. 1234567 gives 6, so the note appears
		// only for counts of seven or more digits.
		int magnitude = count.length() - 1;
		return count + (magnitudeOutput && magnitude > 5 ? " (~ 10^" + magnitude + ")" : "");
    }

    public String getResult(Molecule value) throws PluginException {
		String type = "count".equalsIgnoreCase((String)plugin.getResultTypes()[0]) ? TYPE_COUNT : TYPE_STRUCTURES;
        return getResult(value, type);
    }
}
