// Stand-in for the maker's toolkit class beldetia.marvin.io.MPropHandler: molecule property values as text.
package beldetia.marvin.io;

import java.util.Map;

public class MPropHandler {

    /** Returns the property of the given key in the property map as a string, or null if it is not set. */
    public static String convertToString(Object properties, String key) {
        Object value = ((Map<?, ?>) properties).get(key);
        return value == null ? null : value.toString();
    }
}
