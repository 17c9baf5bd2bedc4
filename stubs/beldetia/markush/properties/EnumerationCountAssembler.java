// Stand-in for the maker's Markush search engine class beldetia.markush.properties.EnumerationCountAssembler.
package beldetia.markush.properties;

import beldetia.markush.graph.UnsupportedMarkushException;
import beldetia.struc.Molecule;

public class EnumerationCountAssembler {

    public Object calculate(Molecule mol) throws UnsupportedMarkushException {
        throw new UnsupportedMarkushException("The count is not written yet.");
    }
}
