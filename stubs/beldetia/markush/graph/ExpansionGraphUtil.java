// Stand-in for the maker's Markush search engine class beldetia.markush.graph.ExpansionGraphUtil.
package beldetia.markush.graph;

import beldetia.struc.Molecule;

public class ExpansionGraphUtil {

    public static void checkMarkush(Molecule mol) throws UnsupportedMarkushException {
        throw new UnsupportedMarkushException("The Markush check is not written yet.");
    }
}
