// Stand-in for the maker's Markush search engine class beldetia.markush.graph.ExpansionGraphUtil: the check that a
// Markush structure can be expanded, handed on to ExpansionCounter.
package beldetia.markush.graph;

import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.struc.Molecule;

public class ExpansionGraphUtil {

    public static void checkMarkush(Molecule mol) throws UnsupportedMarkushException {
        try {
            ExpansionCounter.checkMarkushStructure(mol);
        } catch (ExpansionException e) {
            throw new UnsupportedMarkushException(e.getMessage());
        }
    }
}
