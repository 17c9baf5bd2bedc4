// Stand-in for the maker's toolkit class beldetia.formats.MolFormatException: a file that can't be read.
package beldetia.formats;

import java.io.IOException;

public class MolFormatException extends IOException {

    public MolFormatException(String message) {
        super(message);
    }
}
