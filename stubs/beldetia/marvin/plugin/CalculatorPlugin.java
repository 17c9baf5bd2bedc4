// Stand-in for the maker's calculator host class beldetia.marvin.plugin.CalculatorPlugin: the base of a plugin.
package beldetia.marvin.plugin;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

public abstract class CalculatorPlugin {

    protected String licenseEnvironment = "";

    private Molecule calcMolecule;

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    public abstract String getProductName();

    public abstract void checkMolecule(Molecule mol) throws PluginException;

    public abstract void standardize(Molecule mol);

    protected abstract void setInputMolecule(Molecule mol) throws PluginException;

    /**
     * Checks the input, standardizes a copy of it and hands the copy to the plugin.
     *
     * @param mol the input molecule
     * @throws PluginException if the molecule is missing or the plugin refuses it
     */
    public void setMolecule(Molecule mol) throws PluginException {
        if (mol == null) {
            throw new PluginException("No input molecule.");
        }
        checkMolecule(mol);
        calcMolecule = mol.cloneMolecule();
        standardize(calcMolecule);
        setInputMolecule(calcMolecule);
    }

    public Molecule getCalcMolecule() {
        return calcMolecule;
    }

    public Molecule getDisplayMolecule() throws PluginException {
        if (calcMolecule == null) {
            throw new PluginException("No input molecule.");
        }
        return calcMolecule.cloneMolecule();
    }

    protected static MDocument getDocument(Molecule mol) {
        return mol == null ? null : new MDocument(mol);
    }

    protected void checkType(String type, String[] range) throws PluginException {
        for (String t : range) {
            if (t.equalsIgnoreCase(type)) {
                return;
            }
        }
        throw new PluginException("Unknown type: " + type);
    }

    public abstract Object[] getResultTypes();

    public abstract PluginMDocSource getResultSource() throws PluginException;
}
