package beldetia.util;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * Joins the numbers with the separator.
     *
     * @param array the numbers
     * @param separator the separator
     * @return the joined string
     */
    public static String arrayToString(int[] array, String separator) {
        // An empty array gives an empty string, and the separator goes only between elements, so
        // "1,2,3" for [1, 2, 3] and ",".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(array[i]);
        }
        return sb.toString();
    }

    /**
     * Parses a list of integers separated by commas, semicolons or white space.
     *
     * @param s the list
     * @return the integers
     * @throws NumberFormatException if an element is not an integer
     */
    public static int[] parseInts(String s) {
        String trimmed = s.trim();
        // A blank or all-white-space input gives an empty array, not one empty element that
        // parseInt would reject.
        if (trimmed.isEmpty()) {
            return new int[0];
        }
        // Runs of mixed separators count as one, so "1, 2;;3  4" gives [1, 2, 3, 4]. A leading
        // comma or semicolon still leaves an empty first element, which throws.
        String[] parts = trimmed.split("[,;\\s]+");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }
}
