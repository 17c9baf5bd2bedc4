/*
 * Tags atoms with string property keys that record which ambiguous aromatic rings they lie on, and
 * carries those tags and aromatic bonds from R-group attachment atoms into the R-group member
 * structures. A marker is a property key: either the bare prefix, used for a single marked ring,
 * or the prefix followed by a ring index. Only the presence of a key counts. For R-group
 * molecules, initAromatize caches a ShortestPath object on qualifying members, the path walks read
 * paths between attachment points from that cache, and finishAromatize clears it, so these calls
 * must bracket every path lookup. getSSSR also computes rings fragment by fragment for large
 * graphs and maps the results back to whole-graph indexes.
 */
package beldetia.enumeration;

import beldetia.common.util.IntVector;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;

import com.beldetia.search.util.ShortestPath;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AromUtil {
	/**
	 * Prefix shared by every ring marker key. The bare key is the one read by getMarkedRing and
	 * markushAromatize; a key with a numeric suffix names one specific ring.
	 */
	private static final String AMBIG_RING = "AMBIG_RING";
    
    private static final int AMBIG_RING_LEN = AMBIG_RING.length();
    
	/**
	 * Value stored under a marker key; callers only test whether the key is present, so the value
	 * itself is never read.
	 */
	private static final Integer MARKER = 1;
    
    /**
     * Property key under which a member molecule's cached ShortestPath is kept between
     * initAromatize and finishAromatize.
     */
    private static final String SHORTEST_PATH = "SHORTEST_PATH";

    /**
     * Example: ring index 3 gives the key AMBIG_RING3, which getAmbigAromRingMarkerIndex parses
     * back to 3.
     */
    public static String createAmbigAromRingMarker(int ringIndex) {
        return AMBIG_RING + ringIndex;
    }
    
    /**
     * Strips the prefix and parses the remaining digits. The bare prefix has no suffix and yields
     * -1; a non-numeric suffix makes parseInt throw NumberFormatException.
     */
    public static int getAmbigAromRingMarkerIndex(String marker) {
        assert marker.startsWith(AMBIG_RING);
        
        int result = -1;
        if (marker.length() > AMBIG_RING_LEN) {
            result = Integer.parseInt(marker.substring(AMBIG_RING_LEN));
        }
        return result;
    }
    
    public static void markAtom(MolAtom atom, String marker) {
        atom.putProperty(marker, MARKER);
    }

    public static boolean isMarkedAtom(MolAtom atom, String marker) {
        return atom.containsPropertyKey(marker);
    }

    public static void unmarkAtom(MolAtom atom, String marker) {
        atom.removeProperty(marker);
    }

    /**
     * Returns the first prefixed key in the order the atom's key set iterates, or null when there
     * is none.
     */
    public static String getFirstAmbigAromRingMarker(MolAtom a) {
        String result = null;
        for (String key : a.propertyKeySet()) {
            if (key.startsWith(AMBIG_RING)) {
                result = key;
                break;
            }
        }
        return result;
    }

    public static boolean hasAmbigAromRingMarker(MolAtom a) {
        return getFirstAmbigAromRingMarker(a) != null;
    }

    public static boolean haveCommonAmbigAromRingMarker(MolAtom a1, MolAtom a2) {
        for (String key : a1.propertyKeySet()) {
            if (key.startsWith(AMBIG_RING) && a2.containsPropertyKey(key)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Collecting into a separate set lets clearAmbigAromRingMarkers remove properties from the
     * atom while it loops over the result.
     */
    public static Set<String> getAmbigAromRingMarkers(MolAtom a) {
        Set<String> keySet = a.propertyKeySet();
        Set<String> markers = new HashSet<String>();
        for (String key : keySet) {
            if (key.startsWith(AMBIG_RING)) {
                markers.add(key);
            }
        }
        return markers;
    }

    /**
     * Keeps only the ring-marker keys present on both atoms, that is, the rings both atoms lie on.
     * These are the markers a path between the two atoms inherits.
     */
    public static Set<String> getCommonAmbigAromRingMarkers(MolAtom a1, MolAtom a2) {
        Set<String> keySet = a1.propertyKeySet();
        Set<String> markers = new HashSet<String>();
        for (String key : keySet) {
            if (key.startsWith(AMBIG_RING) && a2.containsPropertyKey(key)) {
                markers.add(key);
            }
        }
        return markers;
    }    
    
    /*
     * The "Shortest path"s are stored for the molecules of an R-group
     * while running aromatization.
     */
    private static void setShortestPath(Molecule mol, ShortestPath sp) {
        mol.setPropertyObject(SHORTEST_PATH, sp);
    }

    private static ShortestPath getShortestPath(Molecule mol) {
        return (ShortestPath) mol.getPropertyObject(SHORTEST_PATH);
    }

    private static void clearShortestPath(Molecule mol) {
        mol.setPropertyObject(SHORTEST_PATH, null);
    }

    /**
     * For each atom with atomic number 134 that has at least two bonds, marks within every member
     * of its R-group the shortest paths between attachment points whose outer ligands share ring
     * markers, so that a ring running through the R-group stays marked inside each member. Returns
     * early when initAromatize reports no cached paths, and clears the caches at the end.
     */
    public static void markAmbigAromPathsInRgroupMembers(RgMolecule mol) {
        if (!initAromatize(mol)) {
            return;
        }
        MoleculeGraph mg = mol.getGraphUnion();
        int acount = mg.getAtomCount();
        for (int i = 0; i < acount; ++i) {
            MolAtom a = mg.getAtom(i);
            if (a.getAtno() != 134 || a.getBondCount() < 2) {
                continue;
            }
            // Atoms whose R-group label has no matching R-group definition are skipped.
            int rgroup = mol.findRgroupIndex(a.getRgroup());
            if (rgroup == -1) {
                continue;
            }
            int mcount = mol.getRgroupMemberCount(rgroup);
            for (int j = 0; j < mcount; ++j) {
                markShortestPaths(mol, a, mol.getRgroupMember(rgroup, j));
            }
        }
        finishAromatize(mol);
    }

    /**
     * Tries every attachment pair i<j, assuming ligand i of the R-group atom connects through
     * attachment i of the member. Example: with three attachments the pairs (0,1), (0,2) and (1,2)
     * are tested, and only pairs whose ligands share markers get a marked path.
     */
    private static void markShortestPaths(RgMolecule mol, MolAtom a, Molecule member) {
        // A member with no cached path, which initAromatize leaves for members with at most one
        // attachment, stays untouched.
        ShortestPath sp = getShortestPath(member);
        if (sp == null) {
            return;
        }
        MolAtom[] ligands = MolImportUtil.getLigandsInOrder(a);
        MolAtom[] attaches = MolImportUtil.getAttachments(member);
        for (int i = 0; i < attaches.length; ++i) {
            for (int j = i + 1; j < attaches.length; ++j) {
                Set<String> markers = getCommonAmbigAromRingMarkers(ligands[i], ligands[j]);
                if(markers.isEmpty()) {
                    continue;
                }
                // When no path exists the fallback is an empty array, so nothing is marked for
                // that pair.
                int[] path = sp.getPath(member.indexOf(attaches[i]),
                        member.indexOf(attaches[j])).or(new int[0]);
                markShortestPath(mol, member, path, path.length, markers);
            }
        }

    }

    /**
     * Adds every given marker to each of the first plen atoms on the path. When the path passes
     * through a nested atom with atomic number 134, the method recurses into that atom's R-group
     * members through markShortestPathsInRgroupMembers, using the path neighbours before and after
     * the atom to choose which attachments to join.
     */
    private static void markShortestPath(RgMolecule mol, Molecule mem, int[] path, int plen, Set<String> markers) {
        MolAtom a;
        for (int k = 0; k < plen; ++k) {
            a = mem.getAtom(path[k]);
            for (String m : markers) {
                markAtom(a, m);
            }
            if (a.getAtno() == 134) { // ((Rn)a) ponthoz ertunk
                int rgroup = mol.findRgroupIndex(a.getRgroup());
                if (rgroup == -1) {
                    continue;
                }
                // Subtracting 1 turns each neighbour's ligand order into an index into the nested
                // member's attachment array.
                markShortestPathsInRgroupMembers(mol, rgroup, new int[]{
                            a.getLigandOrder(mem.getAtom(path[k - 1])) - 1,
                            a.getLigandOrder(mem.getAtom(path[k + 1])) - 1},
                        markers);
            }
        }
    }

    /**
     * Marks, in each member of the given R-group that has a cached path, the path between the two
     * attachments chosen by ligOrders. This method and markShortestPath call each other to reach
     * R-groups nested at any depth.
     */
    private static void markShortestPathsInRgroupMembers(RgMolecule mol,
            int rgroup, int[] ligOrders, Set<String> markers) {
        int mcount = mol.getRgroupMemberCount(rgroup);
        for (int m = 0; m < mcount; ++m) {
            Molecule member = mol.getRgroupMember(rgroup, m);
            ShortestPath sp = getShortestPath(member);
            if (sp == null) {
                continue;
            }
            MolAtom[] attaches = MolImportUtil.getAttachments(member);
            int[] path = sp.getPath(member.indexOf(attaches[ligOrders[0]]),
                    member.indexOf(attaches[ligOrders[1]])).or(new int[0]);
            markShortestPath(mol, member, path, path.length, markers);
        }
    }

    /**
     * Adds to target only the markers that a1 and a2 share; a marker held by just one of them is
     * not copied.
     */
    static void copyAmbigAromRingMarkers(MolAtom target, MolAtom a1, MolAtom a2) {
        Set<String> common = getCommonAmbigAromRingMarkers(a1, a2);
        for(String marker : common) {
            markAtom(target, marker);
        }
    }

    /**
     * Removes both bare and numbered ring markers from every atom of the graph union and leaves
     * all other properties in place.
     */
    public static void clearAmbigAromRingMarkers(Molecule mol) {
        MoleculeGraph mg = mol.getGraphUnion();
        int atomCount = mg.getAtomCount();
        for(int i = 0; i < atomCount; ++i) {
            clearAmbigAromRingMarkers(mg.getAtom(i));
        }
    }
    
    private static void clearAmbigAromRingMarkers(MolAtom atom) {
        Set<String> markers = getAmbigAromRingMarkers(atom);
        for(String marker : markers) {
            unmarkAtom(atom, marker);
        }        
    }

    /**
     * Starts from the highest-indexed atom that carries the bare marker and returns the indexes of
     * the marked cycle through it, in walk order. Returns null when no atom is marked.
     */
    public static int[] getMarkedRing(Molecule mol) {
        MolAtom a;
        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
            a = mol.getAtom(i);
            if (isMarkedAtom(a, AMBIG_RING)) {
                return getMarkedRing(mol, a);
            }
        }
        return null;
    }

    /**
     * Steps from the current atom to a marked neighbour other than the one just left and appends
     * each index, stopping when the next atom is the start. Example: a marked four-membered ring
     * yields four indexes, the first being the start atom, which is never repeated.
     */
    private static int[] getMarkedRing(Molecule mol, MolAtom a) {
        IntVector iv = new IntVector();
        iv.add(mol.indexOf(a));
        MolAtom first = a;
        MolAtom act;
        MolAtom prev = null;
        while ((act = getNextMarkedAtom(a, prev)) != first) {
            prev = a;
            a = act;
            iv.add(mol.indexOf(a));
        }
        return iv.toArray();
    }

    /**
     * Scans ligands from the last bond down and returns the first marked one that is not prev, or
     * null.
     */
    private static MolAtom getNextMarkedAtom(MolAtom a, MolAtom prev) {
        MolAtom retval = null;
        for (int i = a.getBondCount() - 1; i >= 0; --i) {
            retval = a.getLigand(i);
            if (retval != prev && isMarkedAtom(retval, AMBIG_RING)) {
		return retval;
            }
        }
        return null;
    }

    /**
     * Uses the bare marker, the one getMarkedRing looks for.
     */
    public static void markAtoms(MoleculeGraph mg, int[] arr) {
        markAtoms(mg, arr, AMBIG_RING);
    }
    
    /**
     * A ring-specific key lets one atom hold markers for several rings at once.
     */
    public static void markAtoms(MoleculeGraph mg, int[] arr, int ringIndex) {
        markAtoms(mg, arr, createAmbigAromRingMarker(ringIndex));
    }    
    
    private static void markAtoms(MoleculeGraph mg, int[] arr, String marker) {
        for (int i = 0; i < arr.length; i++) {
            markAtom(mg.getAtom(arr[i]), marker);
        }
    }

    public static void unmarkAtoms(MoleculeGraph mg, int[] arr, String marker) {
        for (int i = 0; i < arr.length; i++) {
            unmarkAtom(mg.getAtom(arr[i]), marker);
        }
    }

    public static void unmarkMol(MoleculeGraph mg) {
        unmarkMol(mg, AMBIG_RING);
    }
    
    public static void unmarkMol(MoleculeGraph mg, String marker) {
        for (int i = mg.getAtomCount() - 1; i >= 0; --i) {
            unmarkAtom(mg.getAtom(i), marker);
        }
    }

    /**
     * Caches a ShortestPath on R-group members that contain more than one atom with atomic number
     * 138, and reports whether any cache was created. It returns true at the first member that
     * already has a cache. Within each R-group, members are scanned from last to first, and the
     * scan of that group stops at the first member that has more than one atom but not enough such
     * atoms, leaving earlier members unchecked.
     */
    public static boolean initAromatize(RgMolecule mol) {
        boolean initialized = false;
        for (int i = mol.getRgroupCount() - 1; i >= 0; --i) {
            for (int j = mol.getRgroupMemberCount(i) - 1; j >= 0; --j) {
                Molecule mem = mol.getRgroupMember(i, j);
                if (getShortestPath(mem) != null) {
                    return true;
                } else if (hasMultipleAttachments(mem)) {
                    initialized = true;
                    setShortestPath(mem, new ShortestPath(mem));
                } else if (mem.getAtomCount() > 1) {
                    break;
                }
            }
        }
        return initialized;
    }

    /**
     * Counts atoms with atomic number 138 and returns as soon as the second one is found.
     */
    private static boolean hasMultipleAttachments(MoleculeGraph mem) {
        int count = 0;
        for (int i = mem.getAtomCount() - 1; i >= 0; --i) {
            if (mem.getAtom(i).getAtno() == 138 && ++count > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Small graphs delegate directly to getSSSR. For a large graph, each atom is tagged with its
     * own index, rings are computed per basic fragment, and every fragment-local index is replaced
     * by the tag read from that fragment atom, so the returned rings index the whole graph. The
     * tags are removed afterwards.
     */
    public static int[][] getSSSR(MoleculeGraph mg) {
        if (!mg.isLargeMolecule()) {
            return mg.getSSSR();
        }
        String ORIGINAL_INDEX = "ATOMINDEX";
        for (int i = mg.getAtomCount() - 1; i >= 0; --i) {
            mg.getAtom(i).putProperty(ORIGINAL_INDEX, i);
        }

        MoleculeGraph[] basicFrags = mg.findBasicFrags(SelectionMolecule.class);
        List<int[]> sssr = new ArrayList<int[]>();
        for (MoleculeGraph frag : basicFrags) {
            // Ring arrays are rewritten in place before being collected.
            for (int[] arr : frag.getSSSR()) {
                for (int i = 0; i < arr.length; i++) {
                    arr[i] = (Integer) (frag.getAtom(arr[i]).getProperty(ORIGINAL_INDEX));
                }
                sssr.add(arr);
            }
        }

        for (int i = mg.getAtomCount() - 1; i >= 0; --i) {
            mg.getAtom(i).removeProperty(ORIGINAL_INDEX);
        }

        return sssr.toArray(new int[sssr.size()][]);
    }

    /**
     * Drops every R-group member's cached ShortestPath; a molecule that is not an RgMolecule is
     * left unchanged.
     */
    public static void finishAromatize(Molecule mol) {
        if (mol instanceof RgMolecule) {
            RgMolecule rmol = (RgMolecule) mol;
            for (int i = rmol.getRgroupCount() - 1; i >= 0; --i) {
                for (int j = rmol.getRgroupMemberCount(i) - 1; j >= 0; --j) {
                    clearShortestPath(rmol.getRgroupMember(i, j));
                }
            }
        }
    }

    /**
     * Returns null as soon as any entry is null, instead of a partly filled array.
     */
    private static int[] getAtomIndexes(MoleculeGraph mg, MolAtom[] atoms) {
        int[] indexes = new int[atoms.length];
        for (int i = 0; i < atoms.length; ++i) {
            if (atoms[i] == null) {
                return null;
            }
            indexes[i] = mg.indexOf(atoms[i]);
        }
        return indexes;
    }

    /**
     * Sets to aromatic every bond along the member's cached shortest path between each attachment
     * pair chosen by getAromaticAttachmentPairs. Example: if a bonds aromatically to its ligands 0
     * and 2, the path from attachment 0 to attachment 2 becomes aromatic. Does nothing without a
     * cache or without a qualifying pair.
     */
    public static void aromatize(MolAtom a, Molecule member) {
        ShortestPath sp = getShortestPath(member);
        if (sp == null) {
            return;
        }
        int[][] arr = getAromaticAttachmentPairs(a, member);
        if (arr == null) {
            return;
        }
        int[] path;
        MolAtom[] attaches = MolImportUtil.getAttachments(member);
        for (int[] pair : arr) {
            path = sp.getPath(member.indexOf(attaches[pair[0]]),
                    member.indexOf(attaches[pair[1]])).or(new int[0]);

            // Walks consecutive path atoms backwards, so a path of n atoms sets n-1 bonds and a
            // path of one atom or none sets none.
            for (int i = path.length - 1; i >= 1; --i) {
                member.getAtom(path[i]).getBondTo(member.getAtom(path[i - 1])).setType(MolBond.AROMATIC);
            }
        }
    }

    /**
     * Returns pairs of ligand-order indexes for a's aromatic bonds. With exactly two aromatic
     * ligands that single pair is returned; with more, only pairs whose ligands share an SSSR ring
     * of a's parent graph are kept, which can give an empty array. Returns null when the member
     * has no bonds or fewer than two aromatic ligands. Example: aromatic ligands 0, 1 and 3, where
     * only 0 and 3 share a ring, give {{0,3}}.
     */
    private static int[][] getAromaticAttachmentPairs(MolAtom a, Molecule member) {
        if (member.getBondCount() == 0) {
            return null;
        }
        if (!hasAromaticBond(a)) {
            return null;
        }
        MolAtom[] ligands = MolImportUtil.getLigandsInOrder(a);
        IntVector liv = new IntVector();
        for (int i = 0; i < ligands.length; ++i) {
            if (a.getBondTo(ligands[i]).getType() == MolBond.AROMATIC) {
                liv.add(i);
            }
        }
        int lsize = liv.size();
        if (lsize < 2) {
            return null;
        } else if (lsize == 2) {
            return new int[][]{{liv.get(0), liv.get(1)}};
        }
        List<int[]> retval = new ArrayList<int[]>();
        MoleculeGraph mg = a.getParent();
        assert mg != null;
        int[][] sssr = mg.getSSSR();
        int index;
        for (int i = 0; i < lsize; ++i) {
            index = liv.get(i);
            int ai1 = mg.indexOf(ligands[index]);
            for (int j = i + 1; j < lsize; ++j) {
                int index2 = liv.get(j);
                if (sameRing(ai1, mg.indexOf(ligands[index2]), sssr)) {
                    retval.add(new int[]{index, index2});
                }
            }
        }
        return retval.toArray(new int[retval.size()][]);
    }

    /**
     * Reports true when some ring contains both indexes. If ai1 equals ai2, a single occurrence
     * raises count by two, so any ring containing that atom matches.
     */
    private static boolean sameRing(int ai1, int ai2, int[][] sssr) {
        int count;
        for (int[] ring : sssr) {
            count = 0;
            for (int i : ring) {
                if (i == ai1) {
                    ++count;
                }
                if (i == ai2) {
                    ++count;
                }
            }
            if (count == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Carries the bare marker from a marked atom into the fragment that replaces it. A one-atom
     * fragment simply has that atom marked. Otherwise the attachments matching the first two
     * marked ligands of bigRingAtom are joined by their cached shortest path, and every atom on
     * that path is marked. This needs the cache that initAromatize sets up.
     */
    public static void markushAromatize(MolAtom bigRingAtom, Molecule frag) {
        if (!isMarkedAtom(bigRingAtom, AMBIG_RING)) {
            return;
        }
        if (frag.getAtomCount() == 1) {
            markAtom(frag.getAtom(0), AMBIG_RING);
            return;
        }
        MolAtom[] attaches = MolImportUtil.getAttachments(frag);
        MolAtom[] ligands = MolImportUtil.getLigandsInOrder(bigRingAtom);
        int i1 = -1;
        int i2 = -1;
        // Ligand i is matched to fragment attachment i; only the first two marked ligands are
        // used.
        for (int i = 0; i < ligands.length; ++i) {
            if (isMarkedAtom(ligands[i], AMBIG_RING)) {
                if (i1 != -1) {
                    i2 = frag.indexOf(attaches[i]);
                    break;
                }
                i1 = frag.indexOf(attaches[i]);
            }
        }
        assert i1 != -1;
        assert i2 != -1;
        int[] path = getShortestPath(frag).getPath(i1, i2).or(new int[0]);
        for (int i = 0; i < path.length; ++i) {
            markAtom(frag.getAtom(path[i]), AMBIG_RING);
        }
    }

    private static boolean hasAromaticBond(MolAtom a) {
        for (int i = a.getBondCount() - 1; i >= 0; --i) {
            if (a.getBond(i).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }
}
