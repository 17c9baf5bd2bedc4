// Stand-in for the maker's toolkit class beldetia.struc.sgroup.SgroupBracketGenerator. Bracket coordinates are
// drawing data of the maker's renderer; this model keeps none, so there is nothing to generate.
package beldetia.struc.sgroup;

import beldetia.struc.Sgroup;

public class SgroupBracketGenerator {

    public static void generateBracketCoords(Sgroup sgroup, int mode) {
    }
}
