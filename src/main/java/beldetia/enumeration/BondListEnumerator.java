/*
 * Enumerates molecules from a bond list. The first bond whose two atoms are both selected and
 * which ExpansionUtil recognises as a bond list becomes the list bond. Its candidate types come
 * from the BOND_TYPES row selected by the bond's current type. Each generated molecule is a clone
 * of the source with that bond set to one candidate, chosen in order or at random with equal
 * weights through the inherited branch machinery.
 */
package beldetia.enumeration;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;

public class BondListEnumerator extends MolEnumerator {

    /**
     * Indexed by bond type; each row lists the types that this bond type expands to.
     */
    final static int[][] BOND_TYPES = ExpansionUtil.BOND_TYPES;
    
	Molecule sourceMolecule = null;
	int bondListIndex = -1;
	int currentBranch = -1;
	int[] bondTypes = null;

	/**
	 * Returns -1 when no bond qualifies, which leaves the enumerator with no elements.
	 */
	int findBondListIndex ( Molecule mol ) {
		int bondCount = mol.getBondCount();
		for ( int i = 0; i < bondCount; ++i ) {
			MolBond bond = mol.getBond( i );
			if ( SelectionUtil.isSelected( bond.getAtom1() ) && SelectionUtil.isSelected( bond.getAtom2() ) && ExpansionUtil.isBondList( bond ) ) {
				return i;
			}
		}
		return -1;
	}

	public BondListEnumerator () {
	}

	public BondListEnumerator ( Molecule mol ) {
		setMol( mol );
	}

	public void setMol ( Molecule mol ) {
		sourceMolecule = mol;
		initBondList();
	}

	/**
	 * The clone shares the source molecule, the type array and the weight array with this
	 * enumerator by reference.
	 */
	public Object clone () {
		BondListEnumerator e = ( BondListEnumerator )super.clone();
		e.sourceMolecule = sourceMolecule;
		e.bondListIndex = bondListIndex;
		e.currentBranch = currentBranch;
		e.bondTypes = bondTypes;
		e.randomPossibilities = randomPossibilities;
		return e;
	}

	void initBondList () {
		bondListIndex = findBondListIndex( sourceMolecule );
		if ( bondListIndex != -1 ) {
			bondTypes = getBondTypes( sourceMolecule.getBond( bondListIndex ) );
			currentBranch = 0;
			randomPossibilities = new double[getBranchCount()];
			Arrays.fill( randomPossibilities, 1 );
		} else {
			bondTypes = null;
			currentBranch = -1;
			randomPossibilities = null;
		}
	}

	protected int getBranchIndex () {
		return currentBranch;
	}

	protected int getBranchCount () {
		return bondTypes.length;
	}

	protected int getRandomBranchIndex () {
		return randomGenerator.generate( randomPossibilities );
	}

	protected int incrementAndGetBranchIndex () {
		return ++currentBranch;
	}

	/**
	 * Sequential mode ends after the last candidate type; random mode also ends once the requested
	 * number of enumerates has been produced.
	 */
	protected boolean hasMoreElements0 () {
		boolean hasMoreElements = ( bondListIndex != -1 && currentBranch < bondTypes.length ) ? true : false;
		if ( random && ( numOfEnums - numOfGeneratedEnumerates <= 0 ) ) {
			hasMoreElements = false;
		}
		return hasMoreElements;
	}

	protected Molecule nextElement0 () {
		Molecule molecule = null;
		if ( hasMoreElements0() ) {
			molecule = generateMolecule( random );
		}
		return molecule;
	}

	Molecule generateMolecule ( boolean rand ) {
		Molecule newMolecule = ExpansionUtil.cloneMolecule( sourceMolecule );
		int indexOfBranchToEnumerateFrom;
		if ( rand ) {
			if ( numOfEnumsFromBranch == null ) {
				initNumOfEnumsFromBranch();
			}
			indexOfBranchToEnumerateFrom = getIndexOfBranchToEnumerateFrom();
		} else {
			// Post-increment: the current type is used and the cursor moves on for the next call.
			indexOfBranchToEnumerateFrom = currentBranch++;
		}
		MolBond bond = newMolecule.getBond( bondListIndex );
		bond.setType( bondTypes[indexOfBranchToEnumerateFrom] );
		if ( getEnumCodeNeeded() ) {
			String enumCode = "";
			MolBond sbond = sourceMolecule.getBond( bondListIndex );
			// Example: end atoms with EnumIndex 0 and 4 and the second type chosen give the code
			// B1-5:2.
			enumCode += "B" + ( ( ( Integer )sbond.getAtom1().getProperty( "EnumIndex" ) ).intValue() + 1 );
			enumCode += "-" + ( ( ( Integer )sbond.getAtom2().getProperty( "EnumIndex" ) ).intValue() + 1 );
			enumCode += ":" + ( indexOfBranchToEnumerateFrom + 1 );
			setEnumCode( newMolecule, enumCode );
		}
		return newMolecule;
	}

	int[] getBondTypes ( MolBond bond ) {
		// The bond's own type value must be a valid row index into BOND_TYPES.
		return BOND_TYPES[bond.getType()];
	}

}
