package beldetia.enumeration;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.markush.graph.ExpansionGraphUtil;
import beldetia.markush.graph.UnsupportedMarkushException;
import beldetia.markush.properties.EnumerationCountAssembler;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.IntRange;

import java.math.BigInteger;
import java.util.logging.Logger;

/**
 * This class can decide which markush can be searched by Enumerator/ExpansionGraph
 * (markush has repUnit with good range and expansioncount is < 101)
 */
public class MarkushCheckerUtil{

    private static final Logger log = Logger.getLogger(MarkushCheckerUtil.class.getName());


    /**
     * Runs the three checks in order and stops at the first failure. The enumeration count, the
     * costliest step, only runs after both repeating-unit checks pass.
     */
    public static boolean isSearchable(Molecule mol) {
        if (!checkRepUnitRange(mol))
            return false;
        if (!checkRepUnitConsistency(mol))
            return false;
        if (!checkEnumerationCountAndRepUnit(mol))
            return false;
        return true;
    }

    /**
     * Check that repUnits with 2 or 4 crossing bonds do not have a range
     * whose minimum is 500 or more
     * @param mol input molecule
     * @return true if all repUnits has proper range
     */
    public static boolean checkRepUnitRange(Molecule mol) {
        final int sgCount = mol.getSgroupCount();
        for (int i = 0; i < sgCount; i++) {
            Sgroup sg = mol.getSgroup(i);
            if (!(sg instanceof RepeatingUnitSgroup))
                continue;
            // Polymer sgroups are never rejected here. Only repeating units with exactly 2 or 4
            // crossing bonds have their subscript range inspected.
            if (!PolymerUtil.isPolymerSgroup(sg)) {
                switch (sg.findCrossingBonds().length) {
                    case 2:
                    case 4:
                        // An open range such as "500-" has minimum 500 and is rejected. An empty
                        // subscript gives an empty range whose min() is -1, so it passes. A
                        // subscript that cannot be parsed throws IllegalArgumentException out of
                        // this method.
                        if (new IntRange(sg.getSubscript()).min() >= 500)
                            return false;
                        break;
                }
            }
        }
        return true;
    }

    /**
     *
     * @param mol input molecule
     * @return false if a repUnit has 3 or more than 4 crossing bonds or if it spans different fragments
     */
    public static boolean checkRepUnitConsistency(Molecule mol) {
        final int sgCount = mol.getSgroupCount();
        for (int i = 0; i < sgCount; i++) {
            Sgroup sg = mol.getSgroup(i);
            if (!(sg instanceof RepeatingUnitSgroup))
                continue;
            if (!PolymerUtil.isPolymerSgroup(sg)) {
                switch (sg.findCrossingBonds().length) {
                    case 0:
                        //no crossing bonds -use them as ringmembers for links or polymers
                        break;
                    // One crossing bond skips the fragment-count check below. Counts 0, 2 and 4
                    // fall through to it.
                    case 1:
                        //a crossing bond is OK -use it as outgoing bond at hydrogen position
                        continue;
                    case 2:
                        //exactly 2 -use them as insertion-remove bonds for links or polymers
                        break;
                    case 3:
                        //exactly 3
                        return false;
                    case 4:
                        //exactly 4 -use them as insertionremove bonds for links or polymers
                        break;
                    default:
                        //too many
                        return false;

                }
                //different frags?
                int fragCount = ((MoleculeGraph)sg.getSgroupGraph()).getFragCount(1);
                // A repeating unit whose atoms form more than one fragment is rejected.
                if (fragCount > 1)
                    return false;
            }
        }
        return true;
    }

    /**
     * returns true if markush has enumeration count less than 101
     */
    public static boolean checkEnumerationCountAndRepUnit(Molecule mol) {
        boolean supported = true; //markush is supported with EG
        // Failing this check does not reject the markush. It only makes the count come from
        // ExpansionCounter instead of the assembler.
        try {
            ExpansionGraphUtil.checkMarkush(mol);
        } catch (UnsupportedMarkushException x) {
            log.fine("Markush " + mol.getName() + " is not supported by ExpansionGraph: " + x);
            supported = false;
        }

        String approxCount = null;
        // Without repeating units and link nodes, the markush is accepted whatever the
        // ExpansionGraph check said.
        if ( (!ExpansionUtil.containsRepeatingUnit(mol)) && (!ExpansionUtil.containsLinkNode(mol)) ){
            // nothing to do. markush does not contain repeating unit and link node
            return true;
        }

        if (supported) {
            EnumerationCountAssembler assembler = new EnumerationCountAssembler();
            BigInteger enumCount = null;
            try {
                enumCount = (BigInteger) assembler.calculate(mol);
            } catch (UnsupportedMarkushException unsupp) {
                // The assembler is not expected to throw once checkMarkush passed. With assertions
                // disabled, the markush is rejected.
                assert false;
                return false;
            }
            approxCount = enumCount.toString();
        } else {
            ExpansionCounter counter = new ExpansionCounter();
            counter.setMolecule(mol);
            try {
                approxCount = counter.countExpansionsString();
            } catch (ExpansionException e) {
                log.fine("Markush " + mol.getName() + " is not supported by ExpansionCounter: " + e);
                return false;
            }
        }

        // This limits the number of decimal digits, not the count itself. Any count below 10^100
        // (at most 100 digits) passes, and 10^100 (101 digits) fails.
        return approxCount.length() < 101;
    }

}
