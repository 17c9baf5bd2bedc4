// Stand-in for the maker's toolkit class beldetia.formats.MolExporter: writes molecules in a text format.
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;

public class MolExporter {

    public static String exportToFormat(Molecule mol, String format) throws IOException {
        throw new UnsupportedOperationException("The " + format + " writer is not written yet.");
    }

    public void write(Molecule mol) throws IOException {
        throw new UnsupportedOperationException("The writer is not written yet.");
    }
}
