// Stand-in for the maker's toolkit class com.beldetia.search.sss.SubstructureSearch: finds the query in the target.
// Atoms match by atomic number, pseudo atoms by their alias; bonds by type, query bond types as their lists.
package com.beldetia.search.sss;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;

public class SubstructureSearch {

    private Molecule query;
    private Molecule target;
    private int[] fixed;
    private int hitsFound;
    private int hitsSeen;

    public void setMolecules(Molecule query, Molecule target) {
        this.query = query;
        this.target = target;
        fixed = new int[query.getAtomCount()];
        Arrays.fill(fixed, -1);
        hitsFound = 0;
    }

    /** Maps the query atom only to the target atom in every hit. */
    public void setFixedMatch(int queryAtom, int targetAtom) {
        fixed[queryAtom] = targetAtom;
        hitsFound = 0;
    }

    /** Tells whether there is a hit after those already reported, and moves on to it. */
    public boolean hasNextHit() {
        hitsSeen = 0;
        boolean found = search(0, new int[query.getAtomCount()], new boolean[target.getAtomCount()]);
        if (found) {
            hitsFound++;
        }
        return found;
    }

    private boolean search(int q, int[] map, boolean[] used) {
        if (q == map.length) {
            return ++hitsSeen > hitsFound;
        }
        int from = fixed[q] < 0 ? 0 : fixed[q];
        int to = fixed[q] < 0 ? target.getAtomCount() : fixed[q] + 1;
        for (int t = from; t < to; t++) {
            if (!used[t] && atomMatches(query.getAtom(q), target.getAtom(t)) && bondsMatch(q, t, map)) {
                map[q] = t;
                used[t] = true;
                if (search(q + 1, map, used)) {
                    return true;
                }
                used[t] = false;
            }
        }
        return false;
    }

    private static boolean atomMatches(MolAtom q, MolAtom t) {
        return q.getAtno() == t.getAtno()
                && (!q.isPseudo() || q.getAliasstr() != null && q.getAliasstr().equalsIgnoreCase(t.getAliasstr()));
    }

    /** Checks the bonds of query atom q to the query atoms mapped before it. */
    private boolean bondsMatch(int q, int t, int[] map) {
        MolAtom qa = query.getAtom(q);
        MolAtom ta = target.getAtom(t);
        for (int i = 0; i < qa.getBondCount(); i++) {
            int p = query.indexOf(qa.getLigand(i));
            if (p >= 0 && p < q) {
                MolBond tb = ta.getBondTo(target.getAtom(map[p]));
                if (tb == null || !bondMatches(qa.getBond(i).getType(), tb.getType())) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean bondMatches(int q, int t) {
        return q == t || q == 0 || q == 5 && (t == 1 || t == 2) || q == 6 && (t == 1 || t == 4)
                || q == 7 && (t == 2 || t == 4);
    }
}
