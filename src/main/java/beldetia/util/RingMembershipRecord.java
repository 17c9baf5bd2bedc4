/*
 * Keeps one record per three-atom key {start, mid, end}, where start and end may be given in
 * either order, holding a TernaryBoolean and two lists of subpaths (IntVectors) that back a true
 * or a false answer. setMembership fixes a value directly and seeds the matching list with [mid];
 * addPaths extends caller paths and appends them; resolve prunes and collapses the lists. After
 * addPaths and resolve, updateValue derives the value from which lists are non-empty. classifyPath
 * then decides a full path by suffix matching against the stored subpaths.
 */
package beldetia.util;

import beldetia.common.util.IntVector;
import beldetia.common.util.TernaryBoolean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class RingMembershipRecord {
    /**
     * keys, values, truePaths and falsePaths are parallel: index i in each describes the same
     * record, so every insert or reset must touch all four.
     */
    private List keys; // {start, middle, end} int arrays
    private List values; // TernaryBoolean

    /**
     * Each element is the list for one record; the subpaths added here all end with that record's
     * mid atom.
     */
    private List truePaths; // list of list of IntVector
    private List falsePaths; // -- " --

    RingMembershipRecord() {
        keys = new ArrayList();
        values = new ArrayList();
        truePaths = new ArrayList();
        falsePaths = new ArrayList();
    }

    /**
     * @param start
     *            start atom index of the path
     * @param mid
     *            middle atom of the path
     * @param end
     *            end atom of the path
     * @return the stored TernaryBoolean membership value, or null if there is
     *         no record
     */
    TernaryBoolean getMembership(int start, int mid, int end) {
        int index = findIndex(start, mid, end);
        if (index != -1) {
            return (TernaryBoolean) values.get(index);
        } else {
            return null;
        }
    }

    /**
     * Linear search: mid must match exactly, while start and end only need to equal one of the
     * key's outer atoms, so (1, 2, 3) also finds the key {3, 2, 1}.
     */
    private int findIndex(int start, int mid, int end) {
        for (int i = 0; i < keys.size(); i++) {
            int[] key = (int[]) keys.get(i);
            if (key[1] != mid) {
                continue;
            }
            if (start != key[0] && start != key[2]) {
                continue;
            }
            if (end != key[0] && end != key[2]) {
                continue;
            }
            return i;
        }
        return -1;
    }

    /**
     * @param value:
     *            One of TernaryBoolean.TRUE, TernaryBoolean.FALSE,
     *            TernaryBoolean.UNKNOWN or null; the subpaths of the entry
     *            are reset
     */
    void setMembership(int start, int mid, int end, TernaryBoolean value) {
        // Identity check: if the stored value is already this one, the record and its subpaths
        // stay untouched; for an absent key getMembership gives null, so setting null creates
        // nothing.
        if (getMembership(start, mid, end) == value) {
            return;
        }

        int index = findIndex(start, mid, end);

        if (index == -1) {
            keys.add(new int[] { start, mid, end });
            values.add(value);
            truePaths.add(new ArrayList());
            falsePaths.add(new ArrayList());
            index = keys.size() - 1;
        } else {
            values.set(index, value);
            truePaths.set(index, new ArrayList());
            falsePaths.set(index, new ArrayList());
        }

        // TRUE or FALSE seeds the matching list with the single path [mid] and leaves the other
        // empty, which is the state updateValue maps to that same value; UNKNOWN or null leaves
        // both lists empty.
        if (!(value == TernaryBoolean.UNKNOWN || value == null)) {
            List newTerminalPaths = new ArrayList();
            newTerminalPaths.add(new IntVector(new int[] {mid}));
            List targetPathList;
            if (value == TernaryBoolean.TRUE) {
                targetPathList = truePaths;
            } else {
                targetPathList = falsePaths;
            }
            targetPathList.set(index, newTerminalPaths);
        }
    }

    /**
     * Returns the stored list itself, so changes by the caller alter the record; an unknown key
     * yields a fresh empty list that is not stored.
     */
    public List getTruePaths(int start, int mid, int end) {
        int index = findIndex(start, mid, end);
        if (index == -1) {
            return new ArrayList();
        }
        return (List) truePaths.get(index);
    }

    public List getFalsePaths(int start, int mid, int end) {
        int index = findIndex(start, mid, end);
        if (index == -1) {
            return new ArrayList();
        }
        return (List) falsePaths.get(index);
    }

    /**
     * Add new paths to the true or false subpaths of a record. If there is no
     * record yet, one with unknown membership is created.
     * 
     * @param start
     *            start atom index of the path
     * @param mid
     *            middle atom index of the path, appended to each new path
     * @param end
     *            end atom index of the path
     * @param paths
     *            paths to be extended
     * @param newAtom
     *            atoms appended to each path before mid
     * @param trueMembership
     *            to which subpath list the new paths shall be added
     */
    public void addPaths(int start, int mid, int end, List paths, IntVector newAtom, boolean trueMembership) {
        int index = findIndex(start, mid, end);
        // An absent key makes setMembership append a new record, since null never equals UNKNOWN,
        // so the new record sits at the last index.
        if (index == -1) {
            setMembership(start, mid, end, TernaryBoolean.UNKNOWN);
            index = keys.size() - 1;
        }

        List targetList;
        if (trueMembership) {
            targetList = (List) truePaths.get(index);
        } else {
            targetList = (List) falsePaths.get(index);
        }

        IntVector pathClone;
        Iterator it = paths.iterator();

        // Each path is cloned and extended by newAtom and then mid; for example [4, 5] with
        // newAtom [6] and mid 2 becomes [4, 5, 6, 2].
        while (it.hasNext()) {
            pathClone = ((IntVector) it.next()).clone();
            pathClone.addAll(newAtom);
            pathClone.add(mid);
            targetList.add(pathClone);
        }

        // The value is recomputed from the two lists, replacing the UNKNOWN or any earlier value.
        updateValue(start, mid, end);
    }

    /**
     * To resolve a membership information solely based on the subpaths. Does
     * nothing if there is no record.
     */
    public void resolve(int start, int mid, int end) {
        int index = findIndex(start, mid, end);

        if (index == -1) {
            return;
        }

        // After pruning, neither list holds a path that is a suffix of another in the same list,
        // which keeps the cross-check below small.
        prune((List) truePaths.get(index));
        prune((List) falsePaths.get(index));

        List truePaths2 = (List) truePaths.get(index);
        List falsePaths2 = (List) falsePaths.get(index);
        IntVector aPath;

        // A false path that ends with a true path is dropped, so true wins: true [7, 2] removes
        // false [9, 7, 2].
        Iterator it = truePaths2.iterator();

        while (it.hasNext()) {
            aPath = (IntVector) it.next();

            for (int i = falsePaths2.size() - 1; i >= 0; i--) {
                if (isSuffix(aPath, (IntVector) falsePaths2.get(i))) {
                    falsePaths2.remove(i);
                }
            }
        }

        // With only false paths left, they collapse to [mid], a suffix of every stored path, so
        // classifyPath answers FALSE for any path ending in mid; the block below does the same for
        // true. If both lists are empty, neither block runs and the value becomes UNKNOWN.
        if (truePaths2.size() == 0) {
            if (falsePaths2.size() > 0) {
                falsePaths2.clear();
                falsePaths2.add(new IntVector(new int[] {mid}));
            }
        }

        if (falsePaths2.size() == 0) {
            if (truePaths2.size() > 0) {
                truePaths2.clear();
                truePaths2.add(new IntVector(new int[] {mid}));
            }
        }
        
        updateValue(start, mid, end);
    }

    private void updateValue(int start, int mid, int end) {
        int index = findIndex(start, mid, end);
        if (index == -1) {
            return;
        }
        List truePaths2 = (List) truePaths.get(index);
        List falsePaths2 = (List) falsePaths.get(index);
        // TRUE when only true paths exist, FALSE when only false paths exist, UNKNOWN when both or
        // neither do.
        if (falsePaths2.size() == 0 && truePaths2.size() != 0) {
            values.set(index, TernaryBoolean.TRUE);
        } else if (falsePaths2.size() != 0 && truePaths2.size() == 0) {
            values.set(index, TernaryBoolean.FALSE);
        } else {
            values.set(index, TernaryBoolean.UNKNOWN);
        }
    }

    /**
     * Of two paths where one is a tail of the other, the shorter is kept: [3, 2] and [8, 3, 2]
     * leave [3, 2]; equal paths keep one copy. Walking backwards keeps the index i valid when i2
     * is removed, and the break leaves the inner loop once i itself is gone.
     */
    private void prune(List paths) {
        IntVector ip, ip2;
        int i2;
        for (int i = paths.size() - 1; i >= 0; i--) {
            ip = (IntVector) paths.get(i);

            for (i2 = paths.size() - 1; i2 > i; i2--) {
                ip2 = (IntVector) paths.get(i2);

                if (isSuffix(ip, ip2)) {
                    paths.remove(i2);
                    continue;
                }
                if (isSuffix(ip2, ip)) {
                    paths.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Compares from the last element backwards; true when s is a tail of t, so [3, 2] is a suffix
     * of [5, 3, 2], and an empty s is a suffix of anything.
     */
    static boolean isSuffix(IntVector s, IntVector t) {
        int sLen = s.size();
        int tLen = t.size();

        if (sLen > tLen) {
            return false;
        }

        int sNeg = sLen - 1;
        int tNeg = tLen - 1;

        for (int i = 1; i <= sLen; i++) {

            if (s.get(sNeg - i + 1) != t.get(tNeg - i + 1)) {
                return false;
            }
        }
        return true;
    }
    
    public TernaryBoolean classifyPath(int start, int mid, int end, int[] path) {
        int index = findIndex(start, mid, end);
        if (index == -1) {
            return null;
        }
        
        IntVector pathToClassify = new IntVector(path);
        
        List truePaths2 = (List) truePaths.get(index);
        List falsePaths2 = (List) falsePaths.get(index);

        // A stored path that is a tail of the given path settles the answer, and true paths are
        // checked before false ones.
        for (Iterator it = truePaths2.iterator(); it.hasNext();) {
            if (isSuffix((IntVector)it.next(), pathToClassify)) {
                return TernaryBoolean.TRUE;
            }
        }

        for (Iterator it = falsePaths2.iterator(); it.hasNext();) {
            if (isSuffix((IntVector)it.next(), pathToClassify)) {
                return TernaryBoolean.FALSE;
            }
        }
        
        // Otherwise, the given path is checked as a tail of the stored paths, meaning it could
        // still extend to one of them: [2] against true [7, 2] and false [9, 2] gives UNKNOWN, and
        // matching neither gives null, as a missing record does.
        boolean couldBeTrue = false;
        boolean couldBeFalse = false;
        
        for (Iterator it = truePaths2.iterator(); it.hasNext();) {
            if (isSuffix(pathToClassify, (IntVector)it.next())) {
                couldBeTrue = true;
            }
        }
        for (Iterator it = falsePaths2.iterator(); it.hasNext();) {
            if (isSuffix(pathToClassify, (IntVector)it.next())) {
                couldBeFalse = true;
            }
        }
        
        if (couldBeTrue && couldBeFalse) {
            return TernaryBoolean.UNKNOWN;
        } else if (couldBeTrue && !couldBeFalse) {
            return TernaryBoolean.TRUE;            
        } else if (!couldBeTrue && couldBeFalse) {
            return TernaryBoolean.FALSE;
        } else {
            // !couldBeTrue && !couldBeFalse
            return null;
        }
    }
}
