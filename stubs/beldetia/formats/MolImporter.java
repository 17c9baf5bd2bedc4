// Stand-in for the maker's toolkit class beldetia.formats.MolImporter: reads molecules from Marvin documents (MRV),
// plain or gzipped. A document with R-group definitions or R-atoms reads as an RgMolecule.
package beldetia.formats;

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
import beldetia.struc.sgroup.SuperatomSgroup;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class MolImporter {

    private final InputStream in;
    private final String source;
    private List<Element> documents;
    private int next;
    private boolean queryMode;

    public MolImporter(InputStream in) throws IOException {
        this(in, "input");
    }

    public MolImporter(String fileName) throws IOException {
        this(new FileInputStream(fileName), fileName);
    }

    private MolImporter(InputStream in, String source) throws IOException {
        BufferedInputStream b = new BufferedInputStream(in);
        b.mark(2);
        boolean gzip = b.read() == 0x1f && b.read() == 0x8b;
        b.reset();
        this.in = gzip ? new GZIPInputStream(b) : b;
        this.source = source;
    }

    /** In query mode the implicit hydrogens are left as read (none); otherwise the valence check sets them. */
    public void setQueryMode(boolean queryMode) {
        this.queryMode = queryMode;
    }

    /** Returns the molecule of the next MDocument, null at the end. */
    public Molecule read() throws IOException {
        if (documents == null) {
            documents = parse();
        }
        if (next >= documents.size()) {
            return null;
        }
        String where = source + ", MDocument " + (next + 1);
        Element document = documents.get(next++);
        Molecule mol = readDocument(document, where);
        if (!queryMode) {
            mol.valenceCheck();
        }
        MDocument doc = new MDocument(mol);
        for (String set : document.getAttribute("atomSetRGB").split(",", -1)) {
            if (!set.isEmpty()) {
                doc.setAtomSetColor(setNumber(set, where), setColor(set, where));
            }
        }
        for (String set : document.getAttribute("bondSetRGB").split(",", -1)) {
            if (!set.isEmpty()) {
                doc.setBondSetColor(setNumber(set, where), setColor(set, where));
            }
        }
        return mol;
    }

    private static int setNumber(String set, String where) throws MolFormatException {
        try {
            return Integer.parseInt(set.substring(0, set.indexOf(':')));
        } catch (RuntimeException e) {
            throw new MolFormatException(where + ": set colour \"" + set + "\" is not such as 1:#ff0000");
        }
    }

    private static Color setColor(String set, String where) throws MolFormatException {
        try {
            return Color.decode(set.substring(set.indexOf(':') + 1));
        } catch (RuntimeException e) {
            throw new MolFormatException(where + ": set colour \"" + set + "\" is not such as 1:#ff0000");
        }
    }

    public void close() throws IOException {
        in.close();
    }

    private List<Element> parse() throws IOException {
        Element root;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler() {
                @Override
                public void error(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            root = builder.parse(in).getDocumentElement();
        } catch (SAXParseException e) {
            throw new MolFormatException(source + ", line " + e.getLineNumber() + ", column " + e.getColumnNumber()
                    + ": " + e.getMessage());
        } catch (SAXException | ParserConfigurationException e) {
            throw new MolFormatException(source + ": " + e.getMessage());
        }
        if (root.getTagName().equals("MDocument")) {
            return List.of(root);
        }
        if (!root.getTagName().equals("cml")) {
            throw new MolFormatException(source + ": not a Marvin document (root element <" + root.getTagName() + ">)");
        }
        return children(root, "MDocument");
    }

    private Molecule readDocument(Element doc, String where) throws MolFormatException {
        List<Element> structs = children(doc, "MChemicalStruct");
        List<Element> mols = structs.isEmpty() ? List.of() : children(structs.get(0), "molecule");
        if (mols.isEmpty()) {
            throw new MolFormatException(where + ": no <MChemicalStruct><molecule>");
        }
        Molecule root = readMolecule(mols.get(0), new Molecule(), where);
        List<Element> rgroups = children(structs.get(0), "Rgroup");
        boolean ratoms = false;
        for (int i = 0; i < root.getAtomCount(); i++) {
            ratoms |= root.getAtom(i).getAtno() == 134;
        }
        if (rgroups.isEmpty() && !ratoms) {
            return root;
        }
        RgMolecule rg = new RgMolecule();
        rg.setRoot(root);
        rg.setName(root.getName());
        for (Element r : rgroups) {
            String rwhere = where + ", Rgroup " + r.getAttribute("rgroupID");
            int id = intAttr(r, "rgroupID", 0, rwhere);
            int index = -1;
            for (Element m : children(r, "molecule")) {
                index = rg.addRgroup(id, readMolecule(m, new Molecule(), rwhere));
            }
            if (index < 0) {
                continue;
            }
            if (r.hasAttribute("rlogicRange")) {
                rg.setRlogicRange(index, r.getAttribute("rlogicRange"));
            }
            String restH = r.getAttribute("rlogicRestH");
            int rlogic = intAttr(r, "rlogicThenR", 0, rwhere) << 16;
            if (restH.equals("on") || restH.equals("true")) {
                rlogic |= 0x80000000;
            }
            rg.setRlogic(index, rlogic);
        }
        return rg;
    }

    private Molecule readMolecule(Element e, Molecule mol, String where) throws MolFormatException {
        where += ", molecule " + (e.hasAttribute("molID") ? e.getAttribute("molID") : e.getAttribute("id"));
        if (e.hasAttribute("title")) {
            mol.setName(e.getAttribute("title"));
        }
        Map<String, MolAtom> ids = new HashMap<>();
        List<Element> atomElements = new ArrayList<>();
        List<Element> sgroupElements = new ArrayList<>();
        for (Element c : children(e, null)) {
            switch (c.getTagName()) {
                case "propertyList":
                    for (Element p : children(c, "property")) {
                        mol.setProperty(propertyKey(p), scalar(p));
                    }
                    break;
                case "atomArray":
                    for (Element ae : children(c, "atom")) {
                        MolAtom a = readAtom(ae, where + ", atom " + ae.getAttribute("id"));
                        ids.put(ae.getAttribute("id"), a);
                        atomElements.add(ae);
                        mol.add(a);
                    }
                    break;
                case "bondArray":
                    for (Element be : children(c, "bond")) {
                        mol.add(readBond(be, ids, where + ", bond " + be.getAttribute("id")));
                    }
                    break;
                case "molecule":
                    sgroupElements.add(c);
                    break;
                default:
                    break;
            }
        }
        for (Element ae : atomElements) {
            MolAtom a = ids.get(ae.getAttribute("id"));
            String awhere = where + ", atom " + ae.getAttribute("id");
            List<MolAtom> ligands = atomRefs(ae.getAttribute("ligandOrder"), ids, awhere);
            for (int i = 0; i < ligands.size(); i++) {
                a.setLigandOrder(i + 1, ligands.get(i));
            }
            List<MolAtom> outer = atomRefs(ae.getAttribute("mrvLinkNodeOut").replace(',', ' '), ids, awhere);
            for (int i = 0; i < outer.size() && i < 2; i++) {
                a.setLinkNodeOuterAtom(i, a.getLigandIndex(outer.get(i)));
            }
        }
        for (Element ae : atomElements) {
            String ap = ae.getAttribute("attachmentPoint");
            MolAtom a = ids.get(ae.getAttribute("id"));
            if (!ap.matches("|1|2|both")) {
                throw new MolFormatException(where + ", atom " + ae.getAttribute("id")
                        + ": attachmentPoint must be 1, 2 or both, not " + ap);
            }
            if (ap.equals("1") || ap.equals("both")) {
                a.addRgroupAttachmentPoint(1, 1);
            }
            if (ap.equals("2") || ap.equals("both")) {
                a.addRgroupAttachmentPoint(2, 1);
            }
        }
        readSgroups(sgroupElements, mol, ids, where);
        return mol;
    }

    private static MolAtom readAtom(Element e, String where) throws MolFormatException {
        String el = e.getAttribute("elementType");
        MolAtom a;
        if (el.equals("R")) {
            a = new MolAtom(134);
            a.setRgroup(intAttr(e, "rgroupRef", 0, where));
        } else if (el.equals("L")) {
            String q = e.getAttribute("mrvQueryProps");
            if (!q.matches("L[,!][A-Za-z]+([,!][A-Za-z]+)*:?")) {
                throw new MolFormatException(where + ": atom list mrvQueryProps \"" + q + "\" is not L,X,Y: or L!X!Y:");
            }
            String[] symbols = q.substring(2).replace(":", "").split(q.substring(1, 2));
            int[] list = new int[symbols.length];
            for (int i = 0; i < list.length; i++) {
                list[i] = element(symbols[i], where);
            }
            a = new MolAtom(q.charAt(1) == ',' ? 128 : 129);
            a.setList(list);
        } else if (el.equals("*")) {
            a = new MolAtom(e.hasAttribute("mrvPseudo") ? 136 : 137);
            if (e.hasAttribute("mrvPseudo")) {
                a.setAliasstr(e.getAttribute("mrvPseudo"));
            }
        } else {
            a = new MolAtom(element(el, where));
        }
        a.setXYZ(doubleAttr(e, "x2", where), doubleAttr(e, "y2", where), 0);
        a.setCharge(intAttr(e, "formalCharge", 0, where));
        a.setMassno(intAttr(e, "isotope", 0, where));
        a.setSetSeq(intAttr(e, "mrvSetSeq", 0, where));
        if (e.hasAttribute("mrvAlias")) {
            a.setAliasstr(e.getAttribute("mrvAlias"));
        }
        String rep = e.getAttribute("mrvLinkNodeRep");
        if (!rep.isEmpty()) {
            String[] r = rep.split("-");
            try {
                a.setMinRepetitions(Integer.parseInt(r[0].trim()));
                a.setMaxRepetitions(Integer.parseInt(r[r.length - 1].trim()));
            } catch (NumberFormatException ex) {
                throw new MolFormatException(where + ": mrvLinkNodeRep \"" + rep + "\" is not a range such as 1-3");
            }
        }
        for (Element p : children(e, "property")) {
            a.putProperty(propertyKey(p), scalar(p));
        }
        return a;
    }

    private static MolBond readBond(Element e, Map<String, MolAtom> ids, String where) throws MolFormatException {
        List<MolAtom> ends = atomRefs(e.getAttribute("atomRefs2"), ids, where);
        if (ends.size() != 2) {
            throw new MolFormatException(where + ": atomRefs2 must name two atoms");
        }
        MolBond b = new MolBond(ends.get(0), ends.get(1));
        String order = e.getAttribute("order");
        String query = e.getAttribute("queryType");
        int type = query.isEmpty() ? List.of("1", "2", "3", "A").indexOf(order) + 1
                : query.equals("Any") ? 0 : List.of("SD", "SA", "DA").indexOf(query) + 5;
        if (e.getAttribute("convention").equals("cxn:coord")) {
            type = 9;
        } else if (query.isEmpty() ? type == 0 : type == 4) {
            throw new MolFormatException(where + ": unknown bond order \"" + order + "\" or queryType \"" + query + "\"");
        }
        b.setType(type);
        b.setSetSeq(intAttr(e, "mrvSetSeq", 0, where));
        return b;
    }

    private static void readSgroups(List<Element> elements, Molecule mol, Map<String, MolAtom> ids, String where)
            throws MolFormatException {
        Map<String, Sgroup> sgroups = new HashMap<>();
        for (Element e : elements) {
            String swhere = where + ", Sgroup " + e.getAttribute("id");
            Sgroup sg;
            switch (e.getAttribute("role")) {
                case "SruSgroup":
                    RepeatingUnitSgroup sru = new RepeatingUnitSgroup(mol);
                    int connect = List.of("ht", "hh", "eu").indexOf(e.getAttribute("connect"));
                    sru.setConnectivity(Math.max(connect, RepeatingUnitSgroup.HEAD_TO_TAIL));
                    sg = sru;
                    break;
                case "MulticenterSgroup":
                    MulticenterSgroup mc = new MulticenterSgroup(mol);
                    List<MolAtom> center = atomRefs(e.getAttribute("center"), ids, swhere);
                    mc.setCentralAtom(center.isEmpty() ? null : center.get(0));
                    sg = mc;
                    break;
                case "SuperatomSgroup":
                    sg = new SuperatomSgroup(mol);
                    break;
                case "DataSgroup":
                    DataSgroup data = new DataSgroup(mol);
                    data.setFieldName(e.hasAttribute("fieldName") ? e.getAttribute("fieldName") : null);
                    data.setData(e.hasAttribute("fieldData") ? e.getAttribute("fieldData") : null);
                    sg = data;
                    break;
                case "MixtureSgroup":
                    sg = new Sgroup(mol, 8);
                    break;
                case "FormulationSgroup":
                    sg = new Sgroup(mol, 9);
                    break;
                case "ComponentSgroup":
                    sg = new Sgroup(mol, 13);
                    break;
                default:
                    throw new MolFormatException(swhere + ": unknown Sgroup role \"" + e.getAttribute("role") + "\"");
            }
            if (e.hasAttribute("title")) {
                sg.setSubscript(e.getAttribute("title"));
            }
            for (MolAtom a : atomRefs(e.getAttribute("atomRefs"), ids, swhere)) {
                sg.add(a);
            }
            sgroups.put(e.getAttribute("id"), sg);
            mol.addSgroup(sg);
        }
        for (Element e : elements) {
            if (e.hasAttribute("parentSgroup")) {
                Sgroup parent = sgroups.get(e.getAttribute("parentSgroup"));
                if (parent == null) {
                    throw new MolFormatException(where + ", Sgroup " + e.getAttribute("id") + ": unknown parentSgroup "
                            + e.getAttribute("parentSgroup"));
                }
                sgroups.get(e.getAttribute("id")).setParentSgroup(parent);
            }
        }
    }

    private static List<MolAtom> atomRefs(String refs, Map<String, MolAtom> ids, String where)
            throws MolFormatException {
        List<MolAtom> atoms = new ArrayList<>();
        for (String id : refs.trim().split("\\s+")) {
            if (id.isEmpty()) {
                continue;
            }
            MolAtom a = ids.get(id);
            if (a == null) {
                throw new MolFormatException(where + ": unknown atom " + id);
            }
            atoms.add(a);
        }
        return atoms;
    }

    private static int element(String symbol, String where) throws MolFormatException {
        try {
            return PeriodicSystem.findAtomicNumber(symbol);
        } catch (IllegalArgumentException ex) {
            throw new MolFormatException(where + ": unknown element \"" + symbol + "\"");
        }
    }

    private static String propertyKey(Element p) {
        return p.hasAttribute("title") ? p.getAttribute("title") : p.getAttribute("dictRef");
    }

    private static String scalar(Element p) {
        List<Element> s = children(p, "scalar");
        return s.isEmpty() ? p.getTextContent() : s.get(0).getTextContent();
    }

    private static int intAttr(Element e, String name, int dflt, String where) throws MolFormatException {
        String v = e.getAttribute(name).trim();
        try {
            return v.isEmpty() ? dflt : Integer.parseInt(v.startsWith("+") ? v.substring(1) : v);
        } catch (NumberFormatException ex) {
            throw new MolFormatException(where + ": " + name + "=\"" + v + "\" is not an integer");
        }
    }

    private static double doubleAttr(Element e, String name, String where) throws MolFormatException {
        String v = e.getAttribute(name).trim();
        try {
            return v.isEmpty() ? 0 : Double.parseDouble(v);
        } catch (NumberFormatException ex) {
            throw new MolFormatException(where + ": " + name + "=\"" + v + "\" is not a number");
        }
    }

    /** Returns the child elements of the given tag name, or all child elements when the name is null. */
    private static List<Element> children(Element e, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
