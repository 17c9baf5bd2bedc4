// Stand-in for the maker's toolkit class beldetia.struc.MolAtom: an atom of a molecule graph.
// Atomic numbers 1-109 are elements; 128 an atom list, 129 a NOT list, 131 an expansion helper atom,
// 134 an R-atom, 136 a pseudo atom named by its alias, 137 the central atom of a multicenter group,
// 138 an R-group attachment point (its R-group number is the attachment order).
package beldetia.struc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MolAtom implements Cloneable {

    private int atno;
    private double x;
    private double y;
    private double z;
    private int charge;
    private int massno;
    private int implicitH;
    private String aliasstr;
    private String extraLabel;
    private int rgroup;
    private int[] list;
    private int minRepetitions = 1;
    private int maxRepetitions = 1;
    private int[] linkNodeOuter = {-1, -1};
    private int setSeq;
    private boolean selected;
    List<MolAtom> ligandOrder = new ArrayList<>();
    private Map<String, Object> properties = new LinkedHashMap<>();
    private Map<String, Integer> qprops = new HashMap<>();
    final List<MolBond> bonds = new ArrayList<>();
    MoleculeGraph parent;

    public MolAtom(int atno) {
        this.atno = atno;
    }

    /** Returns the atomic number of an element symbol. */
    public static int numOf(String symbol) {
        return PeriodicSystem.findAtomicNumber(symbol);
    }

    /** Copies the data of the given atom (not its bonds) into this one. */
    public void set(MolAtom a) {
        atno = a.atno;
        x = a.x;
        y = a.y;
        z = a.z;
        charge = a.charge;
        massno = a.massno;
        implicitH = a.implicitH;
        aliasstr = a.aliasstr;
        extraLabel = a.extraLabel;
        rgroup = a.rgroup;
        list = a.list == null ? null : a.list.clone();
        minRepetitions = a.minRepetitions;
        maxRepetitions = a.maxRepetitions;
        linkNodeOuter = a.linkNodeOuter.clone();
        setSeq = a.setSeq;
        selected = a.selected;
        properties = new LinkedHashMap<>(a.properties);
        qprops = new HashMap<>(a.qprops);
    }

    /** Returns a copy of the atom data without bonds and parent. */
    @Override
    public MolAtom clone() {
        MolAtom a = new MolAtom(atno);
        a.set(this);
        return a;
    }

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
    }

    public MoleculeGraph getParent() {
        return parent;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public MolAtom getLigand(int i) {
        return bonds.get(i).getOtherAtom(this);
    }

    public MolAtom[] getLigands() {
        MolAtom[] ligands = new MolAtom[bonds.size()];
        for (int i = 0; i < ligands.length; i++) {
            ligands[i] = getLigand(i);
        }
        return ligands;
    }

    /** Returns the index of the given atom among the ligands, or -1. */
    public int getLigandIndex(MolAtom a) {
        for (int i = 0; i < bonds.size(); i++) {
            if (getLigand(i) == a) {
                return i;
            }
        }
        return -1;
    }

    public MolBond getBondTo(MolAtom a) {
        int i = getLigandIndex(a);
        return i < 0 ? null : bonds.get(i);
    }

    public boolean isBoundTo(MolAtom a) {
        return getLigandIndex(a) >= 0;
    }

    public boolean hasAromaticBond() {
        for (MolBond b : bonds) {
            if (b.getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /** Returns the ligands in R-group attachment order: the ligand at i takes attachment i + 1. */
    public MolAtom[] getLigandsInOrder() {
        List<MolAtom> ordered = new ArrayList<>();
        for (MolAtom a : ligandOrder) {
            if (isBoundTo(a) && !ordered.contains(a)) {
                ordered.add(a);
            }
        }
        for (int i = 0; i < bonds.size(); i++) {
            if (!ordered.contains(getLigand(i))) {
                ordered.add(getLigand(i));
            }
        }
        return ordered.toArray(new MolAtom[0]);
    }

    /** Returns the 1-based attachment order of the ligand, 0 if it is not a ligand. */
    public int getLigandOrder(MolAtom ligand) {
        MolAtom[] ordered = getLigandsInOrder();
        for (int i = 0; i < ordered.length; i++) {
            if (ordered[i] == ligand) {
                return i + 1;
            }
        }
        return 0;
    }

    /** Gives the ligand the 1-based attachment order; the ligand that had it takes the ligand's old place. */
    public void setLigandOrder(int order, MolAtom ligand) {
        List<MolAtom> ordered = new ArrayList<>(List.of(getLigandsInOrder()));
        int old = ordered.indexOf(ligand);
        if (old < 0 || order < 1 || order > ordered.size()) {
            return;
        }
        ordered.set(old, ordered.get(order - 1));
        ordered.set(order - 1, ligand);
        ligandOrder = ordered;
    }

    public MolAtom addRgroupAttachmentPoint(int order, int bondType) {
        MolAtom ap = new MolAtom(138);
        ap.rgroup = order;
        ap.x = x + 1;
        ap.y = y;
        MolBond b = new MolBond(this, ap);
        b.setType(bondType);
        if (parent != null) {
            parent.add(ap);
            parent.add(b);
        } else {
            bonds.add(b);
            ap.bonds.add(b);
        }
        return ap;
    }

    public int getRgroup() {
        return rgroup;
    }

    public void setRgroup(int rgroup) {
        this.rgroup = rgroup;
    }

    public int[] getList() {
        return list;
    }

    public void setList(int[] list) {
        this.list = list;
    }

    public boolean isLinkNode() {
        return minRepetitions != 1 || maxRepetitions != 1;
    }

    public int getMinRepetitions() {
        return minRepetitions;
    }

    public void setMinRepetitions(int n) {
        minRepetitions = n;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    public void setMaxRepetitions(int n) {
        maxRepetitions = n;
    }

    /** Returns the bond index of the outer bond 0 or 1 of a link node, -1 if none. */
    public int getLinkNodeOuterAtom(int i) {
        return linkNodeOuter[i];
    }

    public void setLinkNodeOuterAtom(int i, int bondIndex) {
        linkNodeOuter[i] = bondIndex;
    }

    public boolean isPseudo() {
        return atno == 136;
    }

    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String s) {
        aliasstr = s;
    }

    public void setExtraLabel(String s) {
        extraLabel = s;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public int getMassno() {
        return massno;
    }

    public void setMassno(int massno) {
        this.massno = massno;
    }

    public int getImplicitHcount() {
        return implicitH;
    }

    public void setImplicitHcount(int n) {
        implicitH = n;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int setSeq) {
        this.setSeq = setSeq;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void putProperty(String key, Object value) {
        properties.put(key, value);
    }

    public void removeProperty(String key) {
        properties.remove(key);
    }

    public boolean containsPropertyKey(String key) {
        return properties.containsKey(key);
    }

    public Set<String> propertyKeySet() {
        return properties.keySet();
    }

    public int propertyCount() {
        return properties.size();
    }

    /** Returns a query property such as the ring count "R" or the smallest ring size "r", -1 if unset. */
    public int getQPropAsInt(String key) {
        Integer v = qprops.get(key);
        return v == null ? -1 : v;
    }

    public void setQProp(String key, int value) {
        qprops.put(key, value);
    }
}
