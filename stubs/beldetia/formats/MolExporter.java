// Stand-in for the maker's toolkit class beldetia.formats.MolExporter: writes molecules as Marvin documents
// ("mrv", read back by MolImporter), or as SMILES / SMARTS through the CDK.
package beldetia.formats;

import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class MolExporter {

    private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cml>\n";
    private static final String FOOTER = "</cml>\n";
    private static final Map<Integer, String> SGROUP_ROLES = Map.of(2, "SruSgroup", 14, "MulticenterSgroup",
            3, "SuperatomSgroup", 10, "DataSgroup", 8, "MixtureSgroup", 9, "FormulationSgroup", 13, "ComponentSgroup");

    private final OutputStream out;
    private final String format;
    private boolean started;

    /** An exporter of a sequence of molecules in one format: an MRV file of one MDocument each, or one line each. */
    public MolExporter(OutputStream out, String format) throws IOException {
        this.out = out;
        this.format = formatName(format);
    }

    public static String exportToFormat(Molecule mol, String format) throws IOException {
        String f = formatName(format);
        return f.equals("mrv") ? HEADER + mrvDocument(mol) + FOOTER : CdkAdapter.toSmiles(mol, f.equals("smarts"));
    }

    public void write(Molecule mol) throws IOException {
        String text = format.equals("mrv") ? mrvDocument(mol) : CdkAdapter.toSmiles(mol, format.equals("smarts")) + "\n";
        if (!started && format.equals("mrv")) {
            text = HEADER + text;
        }
        started = true;
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Ends the file (the closing tag of an MRV file) and closes the stream. */
    public void close() throws IOException {
        if (format.equals("mrv")) {
            out.write(((started ? "" : HEADER) + FOOTER).getBytes(StandardCharsets.UTF_8));
        }
        out.close();
    }

    private static String formatName(String format) throws MolFormatException {
        String f = format.split(":")[0].trim().toLowerCase();
        if (!f.equals("mrv") && !f.equals("smiles") && !f.equals("smarts")) {
            throw new MolFormatException("Unknown format \"" + format + "\": mrv, smiles and smarts are written.");
        }
        return f;
    }

    private static String mrvDocument(Molecule mol) throws MolFormatException {
        StringBuilder sb = new StringBuilder("<MDocument");
        if (mol.getDocument() != null) {
            for (String kind : new String[]{"atom", "bond"}) {
                String colors = setColors(mol.getDocument(), kind.equals("atom"));
                if (!colors.isEmpty()) {
                    attr(sb, kind + "SetRGB", colors);
                }
            }
        }
        sb.append(">\n  <MChemicalStruct>\n");
        if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol;
            String name = rg.getName() != null ? rg.getName() : rg.getRoot().getName();
            writeMolecule(sb, rg.getRoot(), "m1", name, "    ");
            int m = 2;
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                sb.append("    <Rgroup rgroupID=\"").append(rg.getRgroupId(i)).append('"');
                if (!">0".equals(rg.getRlogicRange(i))) {
                    attr(sb, "rlogicRange", rg.getRlogicRange(i));
                }
                if ((rg.getRlogic(i) & 0x80000000) != 0) {
                    attr(sb, "rlogicRestH", "on");
                }
                if ((rg.getRlogic(i) & 0x7FFF0000) != 0) {
                    attr(sb, "rlogicThenR", (rg.getRlogic(i) & 0x7FFF0000) >> 16);
                }
                sb.append(">\n");
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    Molecule member = rg.getRgroupMember(i, j);
                    writeMolecule(sb, member, "m" + m++, member.getName(), "      ");
                }
                sb.append("    </Rgroup>\n");
            }
        } else {
            writeMolecule(sb, mol, "m1", mol.getName(), "    ");
        }
        return sb.append("  </MChemicalStruct>\n</MDocument>\n").toString();
    }

    private static String setColors(MDocument doc, boolean atoms) {
        StringBuilder sb = new StringBuilder();
        for (int set = 0; set < 64; set++) {
            Color c = atoms ? doc.getAtomSetColor(set) : doc.getBondSetColor(set);
            if (c != null) {
                sb.append(sb.length() > 0 ? "," : "").append(set).append(String.format(":#%06x", c.getRGB() & 0xffffff));
            }
        }
        return sb.toString();
    }

    /** Writes the molecule; attachment point atoms (138) become the attachmentPoint attribute of their atom. */
    private static void writeMolecule(StringBuilder sb, Molecule mol, String molID, String title, String ind)
            throws MolFormatException {
        sb.append(ind).append("<molecule molID=\"").append(molID).append('"');
        if (title != null) {
            attr(sb, "title", title);
        }
        sb.append(">\n");
        List<String> keys = stringKeys(mol.properties());
        if (!keys.isEmpty()) {
            sb.append(ind).append("  <propertyList>\n");
            for (String k : keys) {
                sb.append(ind).append("    <property dictRef=\"").append(esc(k)).append('"');
                attr(sb, "title", k);
                sb.append("><scalar>").append(esc((String) mol.properties().get(k))).append("</scalar></property>\n");
            }
            sb.append(ind).append("  </propertyList>\n");
        }
        Map<MolAtom, String> ids = new IdentityHashMap<>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() != 138) {
                ids.put(mol.getAtom(i), "a" + (ids.size() + 1));
            }
        }
        sb.append(ind).append("  <atomArray>\n");
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (ids.containsKey(mol.getAtom(i))) {
                writeAtom(sb, mol.getAtom(i), ids, ind + "    ");
            }
        }
        sb.append(ind).append("  </atomArray>\n").append(ind).append("  <bondArray>\n");
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            if (!ids.containsKey(b.getAtom1()) || !ids.containsKey(b.getAtom2())) {
                continue;
            }
            int t = b.getType();
            if (t < 0 || t > 9 || t == 8) {
                throw new MolFormatException("Bond type " + t + " has no MRV form.");
            }
            sb.append(ind).append("    <bond id=\"b").append(i + 1).append('"');
            attr(sb, "atomRefs2", ids.get(b.getAtom1()) + " " + ids.get(b.getAtom2()));
            attr(sb, "order", t == 2 || t == 3 ? String.valueOf(t) : t == 4 ? "A" : "1");
            if (t == 0 || t >= 5 && t <= 7) {
                attr(sb, "queryType", t == 0 ? "Any" : t == 5 ? "SD" : t == 6 ? "SA" : "DA");
            } else if (t == 9) {
                attr(sb, "convention", "cxn:coord");
            }
            if (b.getSetSeq() != 0) {
                attr(sb, "mrvSetSeq", b.getSetSeq());
            }
            sb.append("/>\n");
        }
        sb.append(ind).append("  </bondArray>\n");
        writeSgroups(sb, mol, ids, ind + "  ");
        sb.append(ind).append("</molecule>\n");
    }

    private static void writeAtom(StringBuilder sb, MolAtom a, Map<MolAtom, String> ids, String ind)
            throws MolFormatException {
        int z = a.getAtno();
        sb.append(ind).append("<atom id=\"").append(ids.get(a)).append('"');
        if (z == 134) {
            attr(sb, "elementType", "R");
            attr(sb, "rgroupRef", a.getRgroup());
        } else if (z == 128 || z == 129) {
            StringBuilder q = new StringBuilder("L");
            for (int atno : a.getList()) {
                q.append(z == 128 ? ',' : '!').append(PeriodicSystem.getSymbol(atno));
            }
            attr(sb, "elementType", "L");
            attr(sb, "mrvQueryProps", q.append(':').toString());
        } else if (z == 136 || z == 137) {
            attr(sb, "elementType", "*");
            if (z == 136) {
                attr(sb, "mrvPseudo", a.getAliasstr() == null ? "" : a.getAliasstr());
            }
        } else if (PeriodicSystem.getSymbol(z) != null) {
            attr(sb, "elementType", PeriodicSystem.getSymbol(z));
        } else {
            throw new MolFormatException("Atom type " + z + " has no MRV form.");
        }
        attr(sb, "x2", a.getX());
        attr(sb, "y2", a.getY());
        if (a.getCharge() != 0) {
            attr(sb, "formalCharge", a.getCharge());
        }
        if (a.getMassno() != 0) {
            attr(sb, "isotope", a.getMassno());
        }
        if (a.getSetSeq() != 0) {
            attr(sb, "mrvSetSeq", a.getSetSeq());
        }
        if (a.getAliasstr() != null && z != 136) {
            attr(sb, "mrvAlias", a.getAliasstr());
        }
        List<String> ligands = new ArrayList<>();
        for (MolAtom l : MolImportUtil.getLigandsInOrder(a)) {
            if (ids.containsKey(l)) {
                ligands.add(ids.get(l));
            }
        }
        if (z == 134 && ligands.size() > 1) {
            attr(sb, "ligandOrder", String.join(" ", ligands));
        }
        if (a.isLinkNode()) {
            attr(sb, "mrvLinkNodeRep", a.getMinRepetitions() + "-" + a.getMaxRepetitions());
            List<String> outer = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                int bond = a.getLinkNodeOuterAtom(i);
                if (bond >= 0 && bond < a.getBondCount() && ids.containsKey(a.getLigand(bond))) {
                    outer.add(ids.get(a.getLigand(bond)));
                }
            }
            if (!outer.isEmpty()) {
                attr(sb, "mrvLinkNodeOut", String.join(",", outer));
            }
        }
        int ap = 0;
        for (MolAtom l : a.getLigands()) {
            if (l.getAtno() == 138) {
                ap |= l.getRgroup() == 2 ? 2 : 1;
            }
        }
        if (ap != 0) {
            attr(sb, "attachmentPoint", ap == 3 ? "both" : String.valueOf(ap));
        }
        List<String> keys = new ArrayList<>();
        for (String k : a.propertyKeySet()) {
            if (a.getProperty(k) instanceof String) {
                keys.add(k);
            }
        }
        if (keys.isEmpty()) {
            sb.append("/>\n");
            return;
        }
        sb.append(">\n");
        for (String k : keys) {
            sb.append(ind).append("  <property title=\"").append(esc(k)).append("\"><scalar>")
                    .append(esc((String) a.getProperty(k))).append("</scalar></property>\n");
        }
        sb.append(ind).append("</atom>\n");
    }

    private static void writeSgroups(StringBuilder sb, Molecule mol, Map<MolAtom, String> ids, String ind)
            throws MolFormatException {
        Sgroup[] sgroups = mol.getSgroupArray();
        List<Sgroup> list = Arrays.asList(sgroups);
        for (int i = 0; i < sgroups.length; i++) {
            Sgroup sg = sgroups[i];
            String role = SGROUP_ROLES.get(sg.getType());
            if (role == null) {
                throw new MolFormatException("Sgroup type " + sg.getType() + " has no MRV form.");
            }
            List<String> atoms = new ArrayList<>();
            for (MolAtom a : sg.getAtomArray()) {
                if (ids.containsKey(a)) {
                    atoms.add(ids.get(a));
                }
            }
            sb.append(ind).append("<molecule id=\"sg").append(i + 1).append('"');
            attr(sb, "role", role);
            attr(sb, "atomRefs", String.join(" ", atoms));
            if (sg.getSubscript() != null) {
                attr(sb, "title", sg.getSubscript());
            }
            if (sg instanceof RepeatingUnitSgroup) {
                attr(sb, "connect", List.of("ht", "hh", "eu").get(((RepeatingUnitSgroup) sg).getConnectivity()));
            }
            if (sg instanceof MulticenterSgroup && ids.containsKey(((MulticenterSgroup) sg).getCentralAtom())) {
                attr(sb, "center", ids.get(((MulticenterSgroup) sg).getCentralAtom()));
            }
            if (sg instanceof DataSgroup) {
                DataSgroup data = (DataSgroup) sg;
                if (data.getFieldName() != null) {
                    attr(sb, "fieldName", data.getFieldName());
                }
                if (data.getData() != null) {
                    attr(sb, "fieldData", data.getData());
                }
            }
            if (list.contains(sg.getParentSgroup())) {
                attr(sb, "parentSgroup", "sg" + (list.indexOf(sg.getParentSgroup()) + 1));
            }
            sb.append("/>\n");
        }
    }

    private static List<String> stringKeys(Map<String, Object> properties) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            if (e.getValue() instanceof String) {
                keys.add(e.getKey());
            }
        }
        return keys;
    }

    private static void attr(StringBuilder sb, String name, Object value) {
        sb.append(' ').append(name).append("=\"").append(esc(String.valueOf(value))).append('"');
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "&#10;");
    }
}
