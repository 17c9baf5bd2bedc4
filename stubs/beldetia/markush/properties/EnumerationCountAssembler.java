// Stand-in for the maker's Markush search engine class beldetia.markush.properties.EnumerationCountAssembler: the
// number of structures a Markush structure stands for, handed on to ExpansionCounter.
package beldetia.markush.properties;

import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.markush.graph.UnsupportedMarkushException;
import beldetia.struc.Molecule;

import java.math.BigInteger;

public class EnumerationCountAssembler {

    public BigInteger calculate(Molecule mol) throws UnsupportedMarkushException {
        ExpansionCounter counter = new ExpansionCounter();
        counter.setMolecule(mol);
        try {
            return counter.countExpansionsLarge();
        } catch (ExpansionException e) {
            throw new UnsupportedMarkushException(e.getMessage());
        }
    }
}
