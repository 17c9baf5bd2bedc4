// Stand-in for the maker's calculator host class beldetia.marvin.plugin.CalculatorPlugin.
package beldetia.marvin.plugin;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

public abstract class CalculatorPlugin {

    protected String licenseEnvironment = "";

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    public void setMolecule(Molecule mol) throws PluginException {
        throw new UnsupportedOperationException("The calculator host is not written yet.");
    }

    public Molecule getCalcMolecule() {
        return null;
    }

    public Molecule getDisplayMolecule() throws PluginException {
        return null;
    }

    protected static MDocument getDocument(Molecule mol) {
        return mol == null ? null : new MDocument(mol);
    }

    protected void checkType(String type, String[] range) throws PluginException {
    }

    public abstract Object[] getResultTypes();
}
