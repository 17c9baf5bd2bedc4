// Stand-in for the maker's toolkit class beldetia.formats.MolImporter: reads molecules from Marvin documents.
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;

public class MolImporter {

    public MolImporter(InputStream in) throws IOException {
        throw new UnsupportedOperationException("The MRV reader is not written yet.");
    }

    public MolImporter(String fileName) throws IOException {
        throw new UnsupportedOperationException("The MRV reader is not written yet.");
    }

    public void setQueryMode(boolean queryMode) {
    }

    public Molecule read() throws IOException {
        return null;
    }

    public void close() throws IOException {
    }
}
