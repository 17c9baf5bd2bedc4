package beldetia.enumeration.homology;

import beldetia.util.IntRange;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the homology constraints stored as String properties on one atom and keeps them as ranges
 * and flags. Anything left null puts no restriction on that property.
 */
public class HomologyProperties {

    /**
     * Represents the possible values of the 'BRANCHING' atom property.
     */
    public static enum BranchingType {
        STRAIGHT("STR"), BRANCHED("BRA");

        private final String code;

        private BranchingType(String code) {
            this.code = code;
        }

        public String toString() {
            return code;
        }

        /**
         * Case-insensitive. An unknown code gives null, so the caller's field is cleared and no
         * error is flagged.
         */
        public static BranchingType fromString(String s) {
            if (s.equalsIgnoreCase(STRAIGHT.code))
                return STRAIGHT;
            if (s.equalsIgnoreCase(BRANCHED.code))
                return BRANCHED;
            return null;
        }
    }

    /**
     * Represents the possible values of the 'SATURATION' atom property.
     */
    public static enum SaturationType {
        SATURATED("SAT"), UNSATURATED("UNS");

        private final String code;

        private SaturationType(String code) {
            this.code = code;
        }

        public String toString() {
            return code;
        }

        public static SaturationType fromString(String s) {
            if (s.equalsIgnoreCase(SATURATED.code))
                return SATURATED;
            if (s.equalsIgnoreCase(UNSATURATED.code))
                return UNSATURATED;
            return null;
        }
    }

    /**
     * Represents the possible values of the 'RINGTYPE' atom property.
     */
    public static enum RingTypeType {
        FUSED("FU"), MONOCYCLIC("MON");

        private final String code;

        private RingTypeType(String code) {
            this.code = code;
        }

        public String toString() {
            return code;
        }

        public static RingTypeType fromString(String s) {
            if (s.equalsIgnoreCase(FUSED.code))
                return FUSED;
            if (s.equalsIgnoreCase(MONOCYCLIC.code))
                return MONOCYCLIC;
            return null;
        }
    }

    /**
     * Represents the possible values of the 'SIZE' atom property.
     */
    public enum SizeType {
        /**
         * Ranges on the carbon atom count. HIGH has no upper bound.
         */
        LOW("LO", new IntRange("1-6")), MIDDLE("MID", new IntRange("7-10")), HIGH("HI", new IntRange("11-"));

        private final String code;
        private final IntRange range;

        private SizeType(String code, IntRange range) {
            this.code = code;
            this.range = range;
        }

        public String toString() {
            return code;
        }

        /**
         * Gives a fresh copy so that a later unionWith or intersectionWith on the result cannot
         * change the range held by the enum constant.
         */
        private IntRange copyRange() {
            return new IntRange(range.toString());
        }

        public static SizeType fromString(String s) {
            for (SizeType type : values()) {
                if (type.code.equalsIgnoreCase(s))
                    return type;
            }
            return null;
        }

        /**
         * Returns null when no size or all three sizes are set, because neither case restricts
         * anything. For example, low and high give "LO HI". The counter drops for each code
         * written, so no space follows the last one.
         */
        public static String toConcatenatedString(boolean low, boolean middle, boolean high) {
            int active = (low ? 1 : 0) + (middle ? 1 : 0) + (high ? 1 : 0);
            if (active != 3 && active != 0) {
                StringBuffer sb = new StringBuffer();
                boolean[] condition = {low, middle, high};
                for (int i = 0; i < condition.length; i++) {
                    if (condition[i]) {
                        sb.append(values()[i].toString());
                        active--;
                        if (active > 0)
                            sb.append(" ");
                    }
                }
                return sb.toString();
            }
            return null;
        }

        /**
         * Tokens are split on single spaces. Unknown or empty tokens are dropped, so a string with
         * no valid code gives an empty array.
         */
        public static SizeType[] fromConcatenatedString(String s) {
            String[] sizes = s.split(" ");
            ArrayList<SizeType> result = new ArrayList<SizeType>();
            for (String size : sizes) {
                SizeType type = fromString(size);
                if (type != null)
                    result.add(type);
            }
            return result.toArray(new SizeType[0]);
        }

    }

    public static enum AttachmentNumberType {
        /**
         * ">" allows one or more attachments and ">>" allows two or more. getRange returns the
         * constant's own range, not a copy.
         */
        ONE(">", new IntRange("1-")), MORE(">>", new IntRange("2-"));

        final String symbol;
        IntRange range;

        private AttachmentNumberType(String symbol, IntRange range) {
            this.symbol = symbol;
            this.range = range;
        }

        public String toString() {
            return symbol;
        }

        public IntRange getRange() {
            return range;
        }
    }

    private static Log log = LogFactory.getLog(HomologyProperties.class);

    /*
     * holds the bond statistics in the form:
     *  bondTypeRanges[bondType]
     */
    private IntRange[] bondTypeRanges = null;
    /*
     * holds the atom statistics in the form:
     *  atomTypeConstraints.get(atomicNumber)
     */
    private HashMap<Integer, IntRange> atomTypeConstraints = null;
    /*
     * holds if attachments on atoms are allowed in the form:
     *  atomTypeAttachments.get(atomicNumber)
     */
    private HashMap<Integer, AttachmentNumberType> atomTypeAttachments = null;

    /*
     * Holds the number of carbon atoms.
     */
    private IntRange numberOfCarbonAtoms = null;
    /*
     * Holds the number of hetero atoms.
     */
    private IntRange numberOfHeteroAtoms = null;
    /*
     * Holds the number of deuteriums.
     */
    private IntRange numberOfDeuteriums = null;
    /*
     * Holds the number of tritiums.
     */
    private IntRange numberOfTritiums = null;
    /*
     * Holds the number of rings.
     */
    private IntRange numberOfRings = null;
    /*
     * Holds the number of ring atoms.
     */
    private IntRange numberOfRingAtoms = null;

    /*
     * Holds the degree of branching.
     */
    private BranchingType branching = null;
    /*
     * Holds the degree of saturation.
     */
    private SaturationType saturation = null;
    /*
     * Holds the ring type (fused or monocyclic).
     */
    private RingTypeType ringType = null;

    /**
     * Set when any property fails to parse. Reading always goes on with the remaining keys.
     */
    private boolean propertyError = false;

    public HomologyProperties() {
        initCollections();
    }

    private void initCollections() {
        atomTypeConstraints = new HashMap<Integer, IntRange>();
        atomTypeAttachments = new HashMap<Integer, AttachmentNumberType>();
        // Indexed directly by bond order 1 to 3, so slot 0 is never used. "E" notes fill slot 2
        // and "Y" notes fill slot 3.
        bondTypeRanges = new IntRange[4]; // indices from 1 to 3
    }

    /**
     * Creates a new instance of HomologyProperties and uses the given atom's
     * properties to set the constraints of this instance.
     *
     * @param atom the atom with property values
     */
    public HomologyProperties(MolAtom atom) {
        initCollections();
        readAtomProperties(atom);
    }

    /**
     * Uses the given atom's properties to set the attributes of this
     * instance.
     *
     * @param atom the atom with property values
     */
    public void readAtomProperties(MolAtom atom) {
        // Each key is handled on its own. A parse failure is logged at trace level and flagged,
        // and the loop goes on with the next key. Values that are not Strings are ignored.
        for (String key : atom.propertyKeySet()) {
            try {
                Object object = atom.getProperty(key);
                if (!(object instanceof String)) {
                    continue;
                }
                //
                // set SMARTS general properties
                //
                if (key.equalsIgnoreCase("BRANCHING")) {
                    branching = BranchingType.fromString((String) object);
                } else if (key.equalsIgnoreCase("SATURATION")) {
                    saturation = SaturationType.fromString((String) object);
                } else if (key.equalsIgnoreCase("RINGTYPE")) {
                    ringType = RingTypeType.fromString((String) object);
                    //
                    // set generic homology properties
                    //
                } else if (key.equalsIgnoreCase("SIZE")) {
                    // SIZE and a "C" text note both narrow the carbon count by intersection, so
                    // the result does not depend on which key comes first.
                    parseSizeTypes((String) object);
                } else if (key.equalsIgnoreCase("DTCOUNT")) {
                    parseDeuteriumCount((String) object);
                } else if (key.equalsIgnoreCase("TEXTNOTES")) {
                    parseTextNotes((String) object);
                }
            } catch (IllegalArgumentException ex) {
                log.trace(ex.getMessage());
                propertyError = true;
            }
        }
    }

    /*
     * Parse a series of text notes and get the bond types and constraints.
     */
    private void parseTextNotes(String s) {
        // Only the part before the first '/' is parsed; anything after it is ignored.
        String s2 = s.substring(0, s.contains("/") ? s.indexOf("/") : s.length());
        String[] textNotes = s2.split(",");

        for (String textNote : textNotes) {
            // Empty notes, such as those from ",," or a trailing comma, are skipped.
            if (textNote.length() == 0) {
                continue;
            }

            // Every note needs a symbol plus at least one more character. A lone character is
            // rejected here.
            if (textNote.length() < 2) {
                throw new IllegalArgumentException("Erroneous text note format: " + s2);
            }

            // Any failure inside a note, including one from IntRange, is rethrown with the whole
            // note list in the message. Notes before the failing one have already been applied.
            try {
                // dispatch on the leading symbol; anything else is an element constraint
                switch (textNote.charAt(0)) {
                    case 'R':
                        if (textNote.charAt(1) == 'A') {
                            this.numberOfRingAtoms = new IntRange(textNote.substring(2));
                            break;
                        }
                    // Without "RA", control falls through from case 'R' into this case. "NR" or
                    // "RR" sets the ring count; other notes starting with N or R go to the element
                    // constraint.
                    case 'N':
                        if (textNote.charAt(1) == 'R') {
                            this.numberOfRings = new IntRange(textNote.substring(2));
                            break;
                        }
                        addAtomTypeConstraint(textNote);
                        break;
                    case 'C':
                        // A lowercase second letter means an element symbol starting with C, such
                        // as "Cl2". Otherwise the rest is a carbon count, as in "C3-5".
                        if (Character.isLowerCase(textNote.charAt(1))) {
                            addAtomTypeConstraint(textNote);
                        } else if (this.numberOfCarbonAtoms == null) {
                            this.numberOfCarbonAtoms = new IntRange(textNote.substring(1));
                        } else {
                            this.numberOfCarbonAtoms.intersectionWith(new IntRange(textNote.substring(1)));
                        }
                        break;
                    case 'E':
                        this.bondTypeRanges[2] = new IntRange(textNote.substring(1));
                        break;
                    case 'X':
                        this.numberOfHeteroAtoms = new IntRange(textNote.substring(1));
                        break;
                    case 'Y':
                        this.bondTypeRanges[3] = new IntRange(textNote.substring(1));
                        break;
                    case '>':
                        addAttachmentNumber(textNote);
                        break;
                    default:
                        addAtomTypeConstraint(textNote);
                }
            } catch (Exception ex) {
                throw new IllegalArgumentException("Erroneous text note format: " + s2);
            }
        }
    }

    /**
     * Tries a two-letter element symbol first, then a one-letter one. For example, "Cl2" gives
     * chlorine with range "2". "N3" fails as "N3" and then gives nitrogen with range "3". A later
     * note for the same element replaces the earlier one.
     */
    private void addAtomTypeConstraint(String textNote) {
        try {
            int symbolSize = 2;
            int atno = 0;
            try {
                atno = PeriodicSystem.findAtomicNumber(textNote.substring(0, symbolSize));
            } catch (IllegalArgumentException ex) {
                symbolSize--;
                atno = PeriodicSystem.findAtomicNumber(textNote.substring(0, symbolSize));
            }
            this.atomTypeConstraints.put(atno, new IntRange(textNote.substring(symbolSize)));
        } catch (Exception ex) {
            throw new IllegalArgumentException("Erroneous text note format: " + textNote);
        }
    }

    private void addAttachmentNumber(String textNote) {
        // ">>" must be tested before ">", because ">" is also a prefix of ">>". The text after the
        // symbols is turned into the map key by MolAtom.numOf.
        if (textNote.startsWith(">>")) {
            this.atomTypeAttachments.put(MolAtom.numOf(textNote.substring(2)), AttachmentNumberType.MORE);
        } else if (textNote.startsWith(">")) {
            this.atomTypeAttachments.put(MolAtom.numOf(textNote.substring(1)), AttachmentNumberType.ONE);
        }
    }

    /*
     * Parse the deuterium and tritium count constraints.
     */
    private void parseDeuteriumCount(String s) {
        // Letters are matched in lower case, and each number runs to the other letter or to the
        // end. "d2t1" gives D 2 and T 1. "t1d2" gives T 1 and D 2. "dt3" or "td3" gives 3 to both.
        // A string with neither letter sets nothing.
        String s2 = s.toLowerCase();
        int indexD  = s2.indexOf('d');
        int indexT  = s2.indexOf('t');
        try {
            if (indexD > -1) {
                if (indexT < indexD) { // no tritium part after the deuterium number
                    this.numberOfDeuteriums = new IntRange(s2.substring(indexD + 1));
                } else if (indexT == indexD + 1) { // d and t symbols directly follow each other
                    this.numberOfDeuteriums = new IntRange(s2.substring(indexD + 2));
                    this.numberOfTritiums = new IntRange(s2.substring(indexD + 2));
                    return;
                } else {
                    this.numberOfDeuteriums = new IntRange(s2.substring(indexD + 1, indexT));
                }
            }
            if (indexT > -1) {
                if (indexD < indexT) { // no deuterium part after the tritium number
                    this.numberOfTritiums = new IntRange(s2.substring(indexT + 1));
                } else if (indexD == indexT + 1) { // d and t symbols directly follow each other
                    this.numberOfTritiums = new IntRange(s2.substring(indexT + 2));
                } else {
                    this.numberOfTritiums = new IntRange(s2.substring(indexT + 1, indexD));
                }
            }
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Erroneous deuterium count format: " + s2, ex);
        }
    }

    private void parseSizeTypes(String s) {
        SizeType[] types = SizeType.fromConcatenatedString(s);
        if (types.length == 0) {
            return;
        }
        // The chosen sizes are joined by union. For example, "LO HI" gives 1-6 together with 11
        // and above.
        IntRange size = types[0].copyRange();
        for (int i = 1; i < types.length; i++) {
            size.unionWith(types[i].copyRange());
        }
        if (this.numberOfCarbonAtoms == null) {
            this.numberOfCarbonAtoms = size;
        } else {
            this.numberOfCarbonAtoms.intersectionWith(size);
        }
    }

    /**
     * Gives back the int range constraint of the bond type with the given bond
     * order in this molecule.
     *
     * @param bondType = MolBond.(SINGLE|DOUBLE|TRIPLE)
     * @return the int range constraint of the given bond type
     */
    public final IntRange getBondTypeRange(int bondType) {
        // Orders outside 1 to 3 have no slot, and null means unconstrained.
        if (bondType > 3 || bondType < 1) {
            return null;
        }
        return this.bondTypeRanges[bondType];
    }

    /**
     * Gives back the set of integers containing all atom types with an
     * atom constraint in this molecule.
     */
    public final Set<Integer> getAtomTypesWithConstraint() {
        // These are the live key set of the map, not a copy.
        return this.atomTypeConstraints.keySet();
    }

    /**
     * Gives back the IntRange constraint for the given atom type in this
     * molecule.
     */
    public final IntRange getAtomTypeConstraint(Integer atomType) {
        return this.atomTypeConstraints.get(atomType);
    }

    /**
     * Gives back the set of integers containing all atom types which have
     * one or more attachments in this molecule.
     */
    public final Set<Integer> getAtomTypesWithAttachment() {
        return this.atomTypeAttachments.keySet();
    }

    /**
     * Returns the attachment quantity for the given atom type in this
     * molecule.
     *
     * @return the attachment range constraint for the atom type in this homology
     */
    public final AttachmentNumberType getAtomTypeAttachment(Integer atomType) {
        return this.atomTypeAttachments.get(atomType);
    }

    /**
     * Gives back the constraint on the number of hetero atoms.
     *
     * @return the hetero atom constraint of the homology
     */
    public final IntRange getNumberOfHeteroAtoms() {
        return numberOfHeteroAtoms;
    }

    /**
     * Gives back the constraint on the number of carbon atoms.
     *
     * @return the carbon atom constraint of the homology
     */
    public final IntRange getNumberOfCarbonAtoms() {
        return numberOfCarbonAtoms;
    }

    /**
     * Gives back the constraint on the number of deuterium atoms.
     *
     * @return the deuterium count constraint of the homology
     */
    public final IntRange getNumberOfDeuteriums() {
        return numberOfDeuteriums;
    }

    /**
     * Returns the constraint on the number of tritium atoms.
     *
     * @return the tritium count constraint of the homology
     */
    public final IntRange getNumberOfTritiums() {
        return numberOfTritiums;
    }

    /**
     * Gives back the constraint on the number of rings.
     *
     * @return the ring constraint of the homology
     */
    public final IntRange getNumberOfRings() {
        return numberOfRings;
    }

    /**
     * Gives back the constraint on the number of ring atoms.
     *
     * @return the ring atom constraint of the homology
     */
    public final IntRange getNumberOfRingAtoms() {
        return numberOfRingAtoms;
    }

    /**
     * Returns the branching of the molecule. It can be branched or not branched.
     *
     * @return the degree of branching of the homology
     */
    public final BranchingType getBranching() {
        return branching;
    }

    /**
     * Returns the saturation of the molecule. It can be saturated or
     * not saturated.
     *
     * @return the degree of saturation of the homology
     */
    public final SaturationType getSaturation() {
        return saturation;
    }

    /**
     * Returns the ring type of the molecule. It can be monocyclic or fused.
     *
     * @return the ring type of the homology
     */
    public final RingTypeType getFuseness() {
        return ringType;
    }

    /**
     * Returns true if any of the properties created an error while being read.
     * Reading does not fail when a problem occurs.
     *
     * @return has encountered an error
     */
    public boolean hasPropertyErrorWithoutException() {
        // A true value means at least one property was ignored or only partly applied. No
        // exception reached the caller.
        return propertyError;
    }
}
