/*
 * Checks the homology step of Markush enumeration on an example file. With homology enabled, the
 * factory's first enumerator is a HomologyEnumerator that yields one converted RgMolecule. Its
 * root is then expanded level by level with the same factory until no enumerator remains, and the
 * distinct SMILES are collected. A second test checks that enumeration stops with a licence
 * exception, or with an IllegalArgumentException when no definition fits a group.
 */
package beldetia.enumeration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class HomologyEnumeratorTest {

    /* Alkyl-C(=O)-Halogen */
    private static Molecule example() throws IOException {
        return new MolImporter("examples/homology.mrv").read();
    }

    private static MarkushEnumeratorFactory factory() {
        MarkushEnumeratorFactory factory = new MarkushEnumeratorFactory();
        factory.setEnumerateHomology(true);
        return factory;
    }

    @Test
    void convertsTheGroupsThenEnumeratesTheRgroups() throws IOException {
        MarkushEnumeratorFactory factory = factory();
        // At the top level there is no RgMolecule yet, so null is passed. The same 6201 is passed
        // to every call below.
        MolEnumerator homology = factory.getFirstEnumeratorClone(example(), null, 6201, null);
        assertTrue(homology instanceof HomologyEnumerator);
        RgMolecule converted = (RgMolecule) homology.nextElement();
        assertFalse(homology.hasMoreElements());
        Set<String> smiles = new TreeSet<>();
        // Each enumerate is fed back to the factory, giving one nested loop per R-atom of the
        // converted root.
        MolEnumerator alkyl = factory.getFirstEnumeratorClone(converted.getRoot(), converted, 6201, null);
        while (alkyl.hasMoreElements()) {
            MolEnumerator halogen = factory.getFirstEnumeratorClone(alkyl.nextElement(), converted, 6201, null);
            while (halogen.hasMoreElements()) {
                Molecule mol = halogen.nextElement();
                // A null enumerator means the molecule has nothing left to expand, so each
                // innermost result is final.
                assertNull(factory.getFirstEnumeratorClone(mol, converted, 6201, null));
                smiles.add(mol.toFormat("smiles").trim());
            }
        }
        // 6 alkyl members times 4 halogens; the TreeSet drops any duplicate SMILES.
        assertEquals(6 * 4, smiles.size());
        assertTrue(smiles.containsAll(List.of("C(=O)(C)F", "C(=O)(C(C)(C)C)I")), smiles.toString());

        factory.setEnumerateHomology(false);
        assertNull(factory.getFirstEnumeratorClone(example(), null, 6201, null));
    }

    @Test
    void stopsAtAGroupNoDefinitionFits() throws IOException {
        // The method reference builds the enumerator before assertThrows runs, so only nextElement
        // is expected to throw.
        assertThrows(LicenseHandler.LicenseException.class, factory().createEnumerator(example())::nextElement);
        Molecule mol = example();
        mol.getAtom(0).putProperty("SIZE", "MID");
        MolEnumerator enumerator = factory().createEnumerator(mol);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, enumerator::nextElement);
        assertTrue(e.getMessage().startsWith("Some homology atoms could not be enumerated. No enumeration definitions"));
    }
}
