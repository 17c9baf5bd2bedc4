// Stand-in part of the maker's toolkit: rings, aromaticity, 2D layout and SMILES hand on to the CDK through here.
package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import javax.vecmath.Point2d;

public class CdkAdapter {

    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();
    /** Property of a CDK bond: the index of the bond in the graph it was built from. */
    private static final String INDEX = "beldetia.bondIndex";
    /** CDK lays bonds out 1.5 long; the Marvin drawings are 1.54. */
    private static final double SCALE = 1.54 / 1.5;

    /**
     * Builds a CDK container of the graph's atoms (same indexes) and of the bonds between them. Elements keep
     * charge, mass number and implicit hydrogens; other atoms become pseudo atoms labelled with the alias. Aromatic
     * bonds (type 4) are single bonds flagged aromatic; query and coordinate bonds are single.
     */
    static IAtomContainer toContainer(MoleculeGraph g) {
        IAtomContainer c = BUILDER.newAtomContainer();
        Map<MolAtom, Integer> index = new IdentityHashMap<>();
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            index.put(a, i);
            IAtom ca;
            if (a.getAtno() >= 1 && a.getAtno() <= 109) {
                ca = BUILDER.newInstance(IAtom.class, PeriodicSystem.getSymbol(a.getAtno()));
                ca.setFormalCharge(a.getCharge());
                if (a.getMassno() > 0) {
                    ca.setMassNumber(a.getMassno());
                }
                ca.setImplicitHydrogenCount(a.getImplicitHcount());
            } else {
                String label = a.getAliasstr() != null ? a.getAliasstr() : a.getAtno() == 134 ? "R" + a.getRgroup() : "*";
                ca = BUILDER.newInstance(IPseudoAtom.class, label);
                ca.setImplicitHydrogenCount(0);
            }
            ca.setPoint2d(new Point2d(a.getX(), a.getY()));
            c.addAtom(ca);
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            MolBond b = g.getBond(i);
            Integer u = index.get(b.getAtom1());
            Integer v = index.get(b.getAtom2());
            if (u == null || v == null) {
                continue;
            }
            int t = b.getType();
            c.addBond(u, v, t == 2 ? IBond.Order.DOUBLE : t == 3 ? IBond.Order.TRIPLE : IBond.Order.SINGLE);
            IBond cb = c.getBond(c.getBondCount() - 1);
            cb.setProperty(INDEX, i);
            if (t == MolBond.AROMATIC) {
                cb.setIsAromatic(true);
                cb.getBegin().setIsAromatic(true);
                cb.getEnd().setIsAromatic(true);
            }
        }
        return c;
    }

    /** Returns the atom indexes of each ring of the smallest set of smallest rings, in ring order. */
    public static int[][] getSSSR(MoleculeGraph graph) {
        int[][] paths = Cycles.sssr(toContainer(graph)).paths();
        int[][] rings = new int[paths.length][];
        for (int i = 0; i < paths.length; i++) {
            rings[i] = Arrays.copyOf(paths[i], paths[i].length - 1);
        }
        return rings;
    }

    /** Returns for each bond of the graph whether it lies in a ring. */
    public static boolean[] getRingBonds(MoleculeGraph graph) {
        IAtomContainer c = toContainer(graph);
        Cycles.markRingAtomsAndBonds(c);
        boolean[] ring = new boolean[graph.getBondCount()];
        for (IBond b : c.bonds()) {
            ring[b.<Integer>getProperty(INDEX)] = b.isInRing();
        }
        return ring;
    }

    /** Gives the bonds of aromatic rings (Daylight model, all cycles) type 4; the other bonds keep their type. */
    public static void aromatize(Molecule mol) {
        IAtomContainer c = toContainer(mol);
        try {
            for (IBond b : c.bonds()) {
                if (b.isAromatic()) {
                    Kekulization.kekulize(c);
                    break;
                }
            }
            Aromaticity model = new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)));
            for (IBond b : model.findBonds(c)) {
                mol.getBond(b.<Integer>getProperty(INDEX)).setType(MolBond.AROMATIC);
            }
        } catch (CDKException e) {
            throw new IllegalArgumentException("Aromatization failed: " + e.getMessage(), e);
        }
    }

    /** Lays the molecule out in 2D and writes the coordinates back to the atoms. */
    public static void clean(Molecule mol) {
        IAtomContainer c = toContainer(mol);
        try {
            new StructureDiagramGenerator().generateCoordinates(c);
        } catch (CDKException e) {
            throw new IllegalArgumentException("2D cleaning failed: " + e.getMessage(), e);
        }
        for (int i = 0; i < c.getAtomCount(); i++) {
            Point2d p = c.getAtom(i).getPoint2d();
            mol.getAtom(i).setXYZ(p.x * SCALE, p.y * SCALE, 0);
        }
    }

    /**
     * Returns the SMILES of the molecule, with aromatic symbols and mass numbers, pseudo atom labels as a CXSMILES
     * extension. As SMARTS the same text without the extension: for a plain structure it is a SMARTS that matches it.
     */
    static String toSmiles(Molecule mol, boolean smarts) throws MolFormatException {
        for (int i = 0; i < mol.getBondCount(); i++) {
            if (mol.getBond(i).getType() < 1 || mol.getBond(i).getType() > 4) {
                throw new MolFormatException("Bond " + (i + 1) + " of type " + mol.getBond(i).getType()
                        + " has no SMILES form.");
            }
        }
        int flavor = SmiFlavor.AtomicMass | SmiFlavor.UseAromaticSymbols | (smarts ? 0 : SmiFlavor.CxAtomLabel);
        try {
            return new SmilesGenerator(flavor).create(toContainer(mol));
        } catch (CDKException e) {
            throw new MolFormatException("No SMILES for the molecule: " + e.getMessage());
        }
    }
}
