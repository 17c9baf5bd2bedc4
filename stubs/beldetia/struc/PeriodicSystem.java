// Stand-in for the maker's toolkit class beldetia.struc.PeriodicSystem: element symbols and usual valences.
package beldetia.struc;

public class PeriodicSystem {

    private static final String[] SYMBOLS = {"",
        "H", "He", "Li", "Be", "B", "C", "N", "O", "F", "Ne", "Na", "Mg", "Al", "Si", "P", "S", "Cl", "Ar",
        "K", "Ca", "Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn", "Ga", "Ge", "As", "Se", "Br", "Kr",
        "Rb", "Sr", "Y", "Zr", "Nb", "Mo", "Tc", "Ru", "Rh", "Pd", "Ag", "Cd", "In", "Sn", "Sb", "Te", "I", "Xe",
        "Cs", "Ba", "La", "Ce", "Pr", "Nd", "Pm", "Sm", "Eu", "Gd", "Tb", "Dy", "Ho", "Er", "Tm", "Yb", "Lu",
        "Hf", "Ta", "W", "Re", "Os", "Ir", "Pt", "Au", "Hg", "Tl", "Pb", "Bi", "Po", "At", "Rn",
        "Fr", "Ra", "Ac", "Th", "Pa", "U", "Np", "Pu", "Am", "Cm", "Bk", "Cf", "Es", "Fm", "Md", "No", "Lr",
        "Rf", "Db", "Sg", "Bh", "Hs", "Mt"};

    /** Usual valences of the organic subset, lowest first; other elements have none. */
    private static final int[][] VALENCES = new int[110][];
    static {
        VALENCES[1] = new int[]{1};
        VALENCES[5] = new int[]{3};
        VALENCES[6] = new int[]{4};
        VALENCES[7] = new int[]{3, 5};
        VALENCES[8] = new int[]{2};
        VALENCES[9] = new int[]{1};
        VALENCES[14] = new int[]{4};
        VALENCES[15] = new int[]{3, 5};
        VALENCES[16] = new int[]{2, 4, 6};
        VALENCES[17] = new int[]{1, 3, 5, 7};
        VALENCES[34] = new int[]{2, 4, 6};
        VALENCES[35] = new int[]{1, 3, 5, 7};
        VALENCES[53] = new int[]{1, 3, 5, 7};
    }

    /**
     * Returns the atomic number of an element symbol.
     * @throws IllegalArgumentException for an unknown symbol
     */
    public static int findAtomicNumber(String symbol) {
        for (int i = 1; i < SYMBOLS.length; i++) {
            if (SYMBOLS[i].equals(symbol)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown element symbol: " + symbol);
    }

    /** Returns the element symbol of an atomic number 1-109, or null. */
    public static String getSymbol(int atno) {
        return atno > 0 && atno < SYMBOLS.length ? SYMBOLS[atno] : null;
    }

    /** Returns the usual valences of an element, lowest first, or null where none is known. */
    static int[] getValences(int atno) {
        return atno > 0 && atno < VALENCES.length ? VALENCES[atno] : null;
    }
}
