package beldetia.enumeration;

import beldetia.struc.Molecule;

import java.math.BigInteger;

/**
 * Counts the structures that the enumeration of a Markush structure yields.
 */
public class ExpansionCounter extends ExpansionHelper {

    public static class ArithmeticOverflowException extends ExpansionException {

        public ArithmeticOverflowException(String message) {
            super(message);
        }
    }

    public static void checkMarkushStructure(Molecule mol) throws ExpansionException {
        throw new ExpansionException("The counter is not written yet.");
    }

    public void setMolecule(Molecule mol, int[] atoms) {
        setMolecule(mol);
    }

    public void setEnumerateHomology(boolean on) {
    }

    public void setLicenseEnvironment(String env) {
    }

    public boolean isLicensed() {
        return false;
    }

    public boolean isApproximateCount() {
        return false;
    }

    public long countExpansions() throws ExpansionException {
        throw new ExpansionException("The counter is not written yet.");
    }

    public BigInteger countExpansionsLarge() throws ExpansionException {
        throw new ExpansionException("The counter is not written yet.");
    }

    public String countExpansionsString() throws ExpansionException {
        throw new ExpansionException("The counter is not written yet.");
    }

    public int countExpansionsMagnitude() throws ExpansionException {
        throw new ExpansionException("The counter is not written yet.");
    }

    public BigInteger countChildrenExpansionsLarge(int linkNodeAtomIndex) throws ExpansionException {
        throw new ExpansionException("The counter is not written yet.");
    }

    public BigInteger countRepUnitChildrenExpansionsLarge(int sgroupIndex) throws ExpansionException {
        throw new ExpansionException("The counter is not written yet.");
    }

    public BigInteger[] countExpansionsInRgroupMemberNodesLarge(int rAtomIndex) throws ExpansionException {
        throw new ExpansionException("The counter is not written yet.");
    }
}
