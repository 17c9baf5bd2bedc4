// Stand-in for the maker's toolkit class beldetia.common.util.ArrayTools: the array helpers this project calls.
package beldetia.common.util;

public class ArrayTools {

    public static boolean contains(int[] array, int value) {
        for (int v : array) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(Object[] array, Object value) {
        for (Object v : array) {
            if (v == null ? value == null : v.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** Returns an array of the given length filled with the given value. */
    public static int[] createArray(int length, int value) {
        int[] array = new int[length];
        java.util.Arrays.fill(array, value);
        return array;
    }
}
