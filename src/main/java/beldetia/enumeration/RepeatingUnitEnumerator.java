package beldetia.enumeration;

import beldetia.util.IntRange;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.Arrays;

/**
 * <B>Package-internal class.</B>
 * Enumerates the molecules from a Markush structure containing a repeating unit.
 * 
 */
public class RepeatingUnitEnumerator extends MolEnumerator
{
    private ExpansionCounter expansionCounter = new ExpansionCounter();
    
    /**
     * Marks the atoms of the enumerable repeating units in the input
     * molecule.
     * @param flags int[] array specifying the marked atoms. The array is not modified
     * if no selected repeating unit is found.
     * @param mol input molconstruct
     * @return true if any atoms of repeating units have been marked,
     * otherwise false.
     */
    public static boolean getDependentAtomsFromRepeatingUnits(int[] flags, Molecule mol)
    {
        boolean retval = false;
        // For an RgMolecule only Sgroups of the root count, not those inside R-group definitions.
        Molecule parentmol = (mol instanceof RgMolecule) ? ((RgMolecule)mol).getRoot() : mol;
        Sgroup sg;
        for (int i = mol.getSgroupCount() - 1; i >= 0; --i)
        {
            sg = mol.getSgroup(i);
            if (sg instanceof RepeatingUnitSgroup && 
                sg.getParentMolecule() == parentmol && 
                SelectionUtil.isSelected(sg)
            )
            {
                for (int j = sg.getAtomCount() - 1; j >= 0; --j)
                {
                    // flags must have at least as many entries as mol has atoms. Entries are only
                    // set to 1, never cleared.
                    flags[mol.indexOf(sg.getAtom(j))] = 1;
                    retval = true;
                }
            }
        }
        return retval;
    }
    
    /**
     * Finds the largest selected repeating unit in mol which may be enumerated,
     * i.e. one with at most four crossing bonds.
     * @param mol a molconstruct
     * @return the index of the repeating unit found or -1 if there is none
     */
    public static int findRepeatingUnit(Molecule mol)
    {
        int retval = -1;
        Molecule parentmol = (mol instanceof RgMolecule) ? ((RgMolecule)mol).getRoot() : mol;
        Sgroup sg;
        for (int i = mol.getSgroupCount() - 1; i >= 0; --i)
        {
            sg = mol.getSgroup(i);
            if (sg instanceof RepeatingUnitSgroup && 
                !PolymerUtil.isPolymerSgroup(sg) && 
                sg.getParentMolecule() == parentmol && 
                SelectionUtil.isSelected(sg))
            {
                // Units with more than four crossing bonds are never chosen.
                if (sg.findCrossingBonds().length > 4)
                {
                    continue;
                }
                // Keeps the largest unit by atom count. The loop runs downward and the test is
                // strict, so on a tie the higher index wins.
                if (retval == -1 || mol.getSgroup(retval).getAtomCount() < sg.getAtomCount())
                {
                    retval = i;
                }
            }
        }
        return retval;
    }
    
    private Molecule molecule = null;
    private int repeatingUnitIndex = -1;
    private IntRange subscriptRange = null;
    private int currentRepetition = -1;
    // for random generation
    private int[] values = null;
    private int branchIndex = 0;
    
    /**
     * Constructs, uninitialized.
     */
    public RepeatingUnitEnumerator()
    {
    }
    
    /**
     * Constructs a new repeating unit enumerator with the Markush structure
     * given.
     * @param mol an Markush structure which may contain enumerable
     * repeating units 
     */
    public RepeatingUnitEnumerator(Molecule mol)
    {
        setMol(mol);
    }
    
    @Override
    public void setMol(Molecule mol)
    {
        molecule = mol;
        initEnumeration();
    }
    
    private void initEnumeration()
    {
        repeatingUnitIndex = findRepeatingUnit(molecule);
        if (repeatingUnitIndex != -1)
        {
            Sgroup sg = molecule.getSgroup(repeatingUnitIndex);
            // Only with two or more crossing bonds does the subscript range apply, capped at
            // MAX_ENUM_COUNT values.
            if (sg.findCrossingBonds().length > 1)
            {
                subscriptRange = new IntRange(sg.getSubscript());
                subscriptRange.setMaxCount(ExpansionUtil.MAX_ENUM_COUNT);
            }
            else
            {
                // at most one crossing bond: a single repetition only
                subscriptRange = new IntRange("1");
            }
            // The first value is fetched eagerly. A value of -1 marks that no more molecules
            // remain.
            currentRepetition = nextRangeValue();
        }
        else
        {
            subscriptRange = null;
            currentRepetition = -1;
        }
    }

    private int nextRangeValue()
    {
        return (subscriptRange != null && subscriptRange.hasNext()) ? subscriptRange.next() : -1;
    }
    
    @Override
    protected boolean hasMoreElements0()
    {
        boolean retval = currentRepetition != -1;
        // In random mode currentRepetition never advances, so the requested count alone ends
        // generation.
        if (random && numOfEnums - numOfGeneratedEnumerates <= 0)
        {
            retval = false;
        }
        return retval;
    }
    
    @Override
    protected Molecule nextElement0()
    {
        Molecule retval = null;
        if (hasMoreElements0())
        {
            retval = generateMolecule(random);
            if (!random)
            {
                currentRepetition = nextRangeValue();
            } 
        }
        return retval;
    }
    
    private Molecule generateMolecule(boolean random)
    {
        int repLength = random ? selectBranchValue() : currentRepetition;
        Molecule retval = (Molecule)molecule.clone();
        retval.setValenceCheckEnabled(false);
        boolean markPreviouslyMarked = (coloring & 1) != 0 && 
                        retval.getSgroup(repeatingUnitIndex).getAtom(0).getSetSeq() != 0;
        
        // repeatingUnitIndex is read on the clone, so the clone must keep the Sgroup order of
        // molecule.
        ExpansionUtil.insertRepeatingPart(retval, (RepeatingUnitSgroup)retval.getSgroup(repeatingUnitIndex), repLength);

        // With zero repetitions the unit disappears, and only then are the R-group definitions
        // fixed.
        if (repLength == 0 && retval instanceof RgMolecule)
        {
            retval = ExpansionUtil.fixRgroupDefs((RgMolecule)retval);
        }

        if (getEnumCodeNeeded())
        {
            // For example, unit 2 repeated 3 times gives "RU2:3".
            addEnumCode(retval, "RU" + repeatingUnitIndex + ":" + repLength);
        }
        return retval;
    }

    @Override
    protected int getBranchIndex()
    {
        return branchIndex;
    }

    @Override
    protected int getBranchCount()
    {
        // Valid only when a repeating unit was found, since subscriptRange is null otherwise.
        return subscriptRange.size();
    }

    @Override
    protected int getRandomBranchIndex()
    {
        return randomGenerator.generate(randomPossibilities);
    }

    @Override
    protected int incrementAndGetBranchIndex()
    {
        return ++branchIndex;
    }
    
    /**
     * Selects repeat value for the next molecule randomly.
     */
    private int selectBranchValue()
    {
        if (randomPossibilities == null)
        {
            // The first range value was already taken into currentRepetition by initEnumeration,
            // so it goes into slot 0 and the loop fills the rest. This drains subscriptRange, so
            // it must run before any non-random advance.
            values = new int[subscriptRange.size()];
            values[0] = currentRepetition;
            for (int i = 0; subscriptRange.hasNext();)
            {
                // Pre-increment writes from index 1 onward. With a single-value range the body
                // never runs.
                values[++i] = subscriptRange.next();
            }
            // Each value of the range can have a different number of 
            // possibilities
            randomPossibilities = new double[values.length];
            
            double branchPossibilites;
            try
            {
                expansionCounter.setEnumerateHomology(this.isHomologyEnumerated());
                expansionCounter.setMolecule(molecule);
                branchPossibilites = expansionCounter.countRepUnitChildrenExpansionsLarge(repeatingUnitIndex).doubleValue();
            }
            catch (ExpansionException ex)
            {
                // Repeating unit was not empty so we can assume that it was a valid  
                // enumerator of it. Linked nodes etc. should not cause exceptions.
                // So if exception is thrown here that most probably indicates a bug.
                ex.printStackTrace();
                branchPossibilites = 1.0;
            }
            
            // A count below 1.5, including the 1.0 fallback after an exception, gives every
            // repetition count equal weight.
            if (branchPossibilites < 1.5)
            {
                Arrays.fill(randomPossibilities, 1);
            }
            else
            {
                for (int i = 0; i < randomPossibilities.length; ++i)
                {
                    // Weight grows with the number of children expansions per unit. For example, 3
                    // expansions and values 1, 2, 3 give weights 3, 9, 27.
                    randomPossibilities[i] = Math.pow(
                            branchPossibilites,
                            values[i]
                            );
                }
            }
        }
    
        if (numOfEnumsFromBranch == null)
        {
            initNumOfEnumsFromBranch();
        }
        int branchIndexToEnumerateFrom = getIndexOfBranchToEnumerateFrom();
        return values[branchIndexToEnumerateFrom];
    }    
    
    /**
     * Clones this enumerator. The returned enumerator can be used as the branch
     * for an other enumerator, e.g. for rgroup or polymer enumerator.
     */    
    @Override
    public Object clone()
    {
        RepeatingUnitEnumerator retval = (RepeatingUnitEnumerator)super.clone();
        // The clone shares molecule and the same subscriptRange object, so range iteration state
        // is common to both.
        retval.molecule = molecule;
        retval.repeatingUnitIndex = repeatingUnitIndex;
        retval.currentRepetition = currentRepetition;
        retval.subscriptRange = subscriptRange;
        return retval;
    }
}
