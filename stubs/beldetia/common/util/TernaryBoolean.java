// Stand-in for the maker's toolkit class beldetia.common.util.TernaryBoolean: true, false or unknown.
package beldetia.common.util;

public enum TernaryBoolean {
    TRUE, FALSE, UNKNOWN;

    public static TernaryBoolean valueOf(boolean b) {
        return b ? TRUE : FALSE;
    }
}
