package beldetia.util;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Implements MolFilter to filter for molecules with valid valence status.
 * The singleton instance can be referenced as ValenceFilter.INSTANCE.
 */
public class ValenceFilter implements MolFilter {
	
	public static final ValenceFilter INSTANCE = new ValenceFilter();
	
	@Override
	public boolean accept(Molecule mol) {
		// For an R-group molecule only the root is checked; the R-group members are not.
		if (mol instanceof RgMolecule) {
			mol = ((RgMolecule) mol).getRoot();
		}
		// The flag is saved and restored so the molecule keeps its own setting; the check is
		// forced on only for this call.
		boolean valenceCheckEnabled = mol.isValenceCheckEnabled();
		
		if (!valenceCheckEnabled) {
			mol.setValenceCheckEnabled(true);
		}
		mol.valenceCheck();
		boolean accepted = !mol.hasValenceError();
		if (!valenceCheckEnabled) {
			mol.setValenceCheckEnabled(false);
		}
		return accepted;
	}

}
