package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class Mrv {

    /** Reads the molecule of one MDocument that holds the given structures (a molecule and its R-groups). */
    public static Molecule read(String structures) throws IOException {
        // The fragment alone is not a document, so it is wrapped as the one structure of one
        // MDocument.
        String mrv = "<cml><MDocument><MChemicalStruct>" + structures + "</MChemicalStruct></MDocument></cml>";
        return new MolImporter(new ByteArrayInputStream(mrv.getBytes(StandardCharsets.UTF_8))).read();
    }
}
