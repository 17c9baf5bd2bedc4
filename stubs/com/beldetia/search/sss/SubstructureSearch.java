// Stand-in for the maker's toolkit class com.beldetia.search.sss.SubstructureSearch.
package com.beldetia.search.sss;

import beldetia.struc.Molecule;

public class SubstructureSearch {

    public void setMolecules(Molecule query, Molecule target) {
    }

    public void setFixedMatch(int queryAtom, int targetAtom) {
    }

    public boolean hasNextHit() {
        throw new UnsupportedOperationException("Substructure search is not written yet.");
    }
}
