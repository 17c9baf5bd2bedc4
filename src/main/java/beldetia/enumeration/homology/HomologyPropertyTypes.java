/*
 * Defines the reserved pseudo-atom property names used for homology groups, their allowed value
 * codes, and tests for which atoms each property may be placed on. Each nested holder pairs a
 * property name with an isApplicableOnAtom check. That check looks only at pseudo atoms and sorts
 * them by alias through HomologyConstants. The outer methods gather those names for one atom or
 * for all of them. Size and deuterium/tritium also build value strings, and deuterium/tritium and
 * text notes validate values, the latter by running the notes through HomologyProperties on a
 * throwaway atom.
 */
package beldetia.enumeration.homology;

import beldetia.util.IntRange;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.List;

/**
 * Constants and related utilities for the reserved atom properties.
 */

public final class HomologyPropertyTypes {

    /**
     * Reserved atom (pseudo-atom) property for the branching of homology groups.
     */
    public static final class Branching {
        public static final String ATOM_PROPERTY_NAME = "BRANCHING";
        /**
         * Branched group of the carbon skeleton.
         */
        public static final String BRANCHED = "BRA";
        /**
         * Unbranched group of the carbon skeleton.
         */
        public static final String STRAIGHT = "STR";

        /**
         * Only pseudo atoms qualify, so a plain element atom returns false before its alias is
         * read; the alias must then pass the alkyl, alkenyl, alkynyl, carbon-tree or any-group
         * test. Size reuses this exact test.
         */
        public static final boolean isApplicableOnAtom(MolAtom atom) {
            if (!atom.isPseudo())
                return false;
            String alias = atom.getAliasstr();

            return HomologyConstants.isAlkyl(alias) ||
                    HomologyConstants.isAlkenyl(alias) ||
                    HomologyConstants.isAlkynyl(alias) ||
                    HomologyConstants.isCarbonTree(alias) ||
                    HomologyConstants.isAnyGroup(alias);
        }
    }

    public static final class Saturation {
        public static final String ATOM_PROPERTY_NAME = "SATURATION";
        public static final String SATURATED = "SAT";
        public static final String UNSATURATED = "UNS";

        /**
         * Applies to pseudo atoms whose alias passes the cycloalkyl, aliphatic heterocyclyl, fused
         * hetero, any-cycle or any-group test.
         */
        public static final boolean isApplicableOnAtom(MolAtom atom) {
            if (!atom.isPseudo())
                return false;
            String alias = atom.getAliasstr();
            return HomologyConstants.isCycloAlkyl(alias) ||
                    HomologyConstants.isAliphaticHeteroCyclyl(alias) ||
                    HomologyConstants.isFusedHetero(alias) ||
                    HomologyConstants.isAnyCycle(alias) ||
                    HomologyConstants.isAnyGroup(alias);
        }
    }

    public static final class RingType {
        public static final String ATOM_PROPERTY_NAME = "RINGTYPE";
        public static final String FUSED = "FU";
        public static final String MONOCYCLIC = "MON";

        /**
         * Same pattern with the cycloalkyl, aryl, any-cycle and any-group tests, so an aryl alias
         * accepts a ring type but not a saturation property.
         */
        public static final boolean isApplicableOnAtom(MolAtom atom) {
            if (!atom.isPseudo())
                return false;

            String alias = atom.getAliasstr();
            return HomologyConstants.isCycloAlkyl(alias) ||
                    HomologyConstants.isAryl(alias) ||
                    HomologyConstants.isAnyCycle(alias) ||
                    HomologyConstants.isAnyGroup(alias);
        }
    }

    public static final class Size {
        public static final String ATOM_PROPERTY_NAME = "SIZE";
        public static final String SEPARATOR = " ";

        public final static String HIGH = "HI";

        public final static String MIDDLE = "MID";

        public final static String LOW = "LO";

        /**
         * Builds a space-separated list of the selected levels, always in the order LO, MID, HI;
         * for example hasLow and hasHigh give "LO HI".
         */
        public static final String getPropertyString(boolean hasLow, boolean hasMiddle, boolean hasHigh) {

            // With no level selected there is no restriction to write.
            if (!hasLow && !hasMiddle && !hasHigh)
                return null;

            // Selecting all three levels also returns null, the same result as selecting none.
            if (hasLow && hasMiddle && hasHigh)
                return null;

            StringBuffer buf = new StringBuffer();

            if (hasLow) {
                buf.append(LOW);
            }

            if (hasMiddle) {
                // The separator goes only between codes, never in front of the first one.
                if (buf.length() > 0)
                    buf.append(SEPARATOR);

                buf.append(MIDDLE);
            }

            if (hasHigh) {
                if (buf.length() > 0)
                    buf.append(SEPARATOR);

                buf.append(HIGH);
            }

            return new String(buf);
        }

        public static final boolean isApplicableOnAtom(MolAtom atom) {
            // Size is offered on exactly the atoms that accept a branching property.
            return Branching.isApplicableOnAtom(atom);
        }
    }

    public static final class DeuteriumTritium {
        public static final String ATOM_PROPERTY_NAME = "DTCOUNT";

        /**
         * True only for pseudo atoms whose alias is a homology alias but not an atomic homology
         * alias; Textnotes applies the same rule.
         */
        public static final boolean isApplicableOnAtom(MolAtom atom) {
            if (atom.isPseudo() && HomologyConstants.isHomology(atom.getAliasstr())) {
                if (!HomologyConstants.isAtomicHomology(atom.getAliasstr()))
                    return true;
            }
            return false;
        }

        public static final String getPropertyString(String deuteriumNum, String tritiumNum) {
            // Prefixes each count with its letter without checking it, so ("2", "0-1") gives
            // "D2T0-1"; isValidPropertyString is the separate check.
            return "D" + deuteriumNum + "T" + tritiumNum;
        }

        public static final boolean isValidPropertyString(String propertyStr) {
            // Splitting on D or T in either case turns "D2T0-1" into "", "2" and "0-1"; the
            // leading empty piece comes from the initial letter.
            String[] strs = propertyStr.split("D|T|d|t");
            for (String str : strs) {
                // Empty pieces come from a leading letter or two letters in a row and are skipped,
                // so an empty string or "DT" passes.
                if (str.length() == 0)
                    continue;
                // Every remaining piece must be accepted by IntRange as a range string, and the
                // first rejected piece fails the whole value.
                if (!IntRange.isValidRangeString(str))
                    return false;
            }
            return true;
        }
    }

    public static final class Textnotes {
        public static final String ATOM_PROPERTY_NAME = "TEXTNOTES";
        public static final String SEPARATOR = ",";

        public static final boolean isApplicableOnAtom(MolAtom atom) {
            if (atom.isPseudo() && HomologyConstants.isHomology(atom.getAliasstr())) {
                if (!HomologyConstants.isAtomicHomology(atom.getAliasstr()))
                    return true;
            }
            return false;
        }

        /**
         * Validates the notes by parsing them the way a real atom's notes are parsed: a throwaway
         * atom carries them under the reserved name, and HomologyProperties reports whether
         * parsing produced an error.
         */
        public static final boolean isValidPropertyString(String textNotes) {
            // test atom carrying the notes to be checked
            MolAtom atm = new MolAtom(136);
            atm.setAliasstr("CHK");
            atm.putProperty(Textnotes.ATOM_PROPERTY_NAME, textNotes);
            // Any exception thrown while building the properties counts as invalid notes instead
            // of reaching the caller.
            try {
                HomologyProperties homprop = new HomologyProperties(atm);
                return !homprop.hasPropertyErrorWithoutException();
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Returns the reserved names that may be set on this atom in a fixed order: branching,
     * saturation, ring type, size, deuterium/tritium, text notes. An atom that is not a pseudo
     * atom gets an empty array.
     */
    public static String[] getApplicableReservedPropertyNames(MolAtom atom) {
        List<String> props = new ArrayList<String>();

        if (Branching.isApplicableOnAtom(atom))
            props.add(Branching.ATOM_PROPERTY_NAME);

        if (Saturation.isApplicableOnAtom(atom))
            props.add(Saturation.ATOM_PROPERTY_NAME);

        if (RingType.isApplicableOnAtom(atom))
            props.add(RingType.ATOM_PROPERTY_NAME);

        if (Size.isApplicableOnAtom(atom))
            props.add(Size.ATOM_PROPERTY_NAME);

        if (DeuteriumTritium.isApplicableOnAtom(atom))
            props.add(DeuteriumTritium.ATOM_PROPERTY_NAME);

        if (Textnotes.isApplicableOnAtom(atom))
            props.add(Textnotes.ATOM_PROPERTY_NAME);

        return props.toArray(new String[0]);
    }

    /**
     * Returns all six names in the same order as getApplicableReservedPropertyNames, without
     * looking at any atom.
     */
    public static String[] getAllReservedPropertyNames() {

        List<String> props = new ArrayList<String>();

        props.add(Branching.ATOM_PROPERTY_NAME);
        props.add(Saturation.ATOM_PROPERTY_NAME);
        props.add(RingType.ATOM_PROPERTY_NAME);
        props.add(Size.ATOM_PROPERTY_NAME);
        props.add(DeuteriumTritium.ATOM_PROPERTY_NAME);
        props.add(Textnotes.ATOM_PROPERTY_NAME);

        return props.toArray(new String[props.size()]);
    }
}
