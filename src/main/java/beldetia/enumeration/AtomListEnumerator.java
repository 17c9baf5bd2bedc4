/*
 * Enumerates molecules from an atom list. The first selected atom with atomic number 128 in the
 * source molecule becomes the list node. Each generated molecule is a clone of the source in which
 * that atom's list is cleared and its atomic number is set to one list entry. Sequential mode
 * walks the entries in order; random mode picks branches through the inherited weighting
 * machinery, with every branch weighted 1.
 */
package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Arrays;

public class AtomListEnumerator extends MolEnumerator {

	private Molecule sourceMolecule = null;
	private int atomListNodeIndex = -1;
	private int currentBranch = -1;
	private int[] atomicNumbers = null;

	/**
	 * Returns -1 when no selected atom matches, which leaves the enumerator with no elements.
	 */
	private static int findAtomListNode ( Molecule mol ) {
		int atomCount = mol.getAtomCount();
		for ( int i = 0; i < atomCount; i++ ) {
			MolAtom atom = mol.getAtom( i );
			if ( SelectionUtil.isSelected( atom ) && atom.getAtno() == 128 ) {
				return i;
			}
		}
		return -1;
	}

	public AtomListEnumerator () {
	}

	public AtomListEnumerator ( Molecule mol ) {
		setMol( mol );
	}

	public void setMol ( Molecule mol ) {
		sourceMolecule = mol;
		initAtomList();
	}

	/**
	 * The clone shares the source molecule, the list array and the weight array with this
	 * enumerator by reference.
	 */
	public Object clone () {
		AtomListEnumerator e = ( AtomListEnumerator )super.clone();
		e.sourceMolecule = sourceMolecule;
		e.atomListNodeIndex = atomListNodeIndex;
		e.currentBranch = currentBranch;
		e.atomicNumbers = atomicNumbers;
		e.randomPossibilities = randomPossibilities;
		return e;
	}

	private void initAtomList () {
		atomListNodeIndex = findAtomListNode( sourceMolecule );
		if ( atomListNodeIndex != -1 ) {
			atomicNumbers = sourceMolecule.getAtom( atomListNodeIndex ).getList();
			currentBranch = 0;
			randomPossibilities = new double[getBranchCount()];
			Arrays.fill( randomPossibilities, 1 );
		} else {
			atomicNumbers = null;
			currentBranch = -1;
			randomPossibilities = null;
		}
	}

	/**
	 * Sequential mode ends after the last list entry; random mode also ends once the requested
	 * number of enumerates has been produced.
	 */
	protected boolean hasMoreElements0 () {
		boolean hasMoreElements = ( atomListNodeIndex != -1 && currentBranch < atomicNumbers.length ) ? true : false;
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

	protected int getBranchIndex () {
		return currentBranch;
	}

	protected int getBranchCount () {
		return atomicNumbers.length;
	}

	protected int getRandomBranchIndex () {
		return randomGenerator.generate( randomPossibilities );
	}

	protected int incrementAndGetBranchIndex () {
		return ++currentBranch;
	}

	private Molecule generateMolecule ( boolean rand ) {
		Molecule newMolecule = ExpansionUtil.cloneMolecule( sourceMolecule );
		int indexOfBranchToEnumerateFrom;
		if ( rand ) {
			if ( numOfEnumsFromBranch == null ) {
				initNumOfEnumsFromBranch();
			}
			indexOfBranchToEnumerateFrom = getIndexOfBranchToEnumerateFrom();
		} else {
			// Post-increment: the current entry is used and the cursor moves on for the next call.
			indexOfBranchToEnumerateFrom = currentBranch++;
		}
		MolAtom atom = newMolecule.getAtom( atomListNodeIndex );
		atom.setList( null );
		atom.setAtno( atomicNumbers[indexOfBranchToEnumerateFrom] );
		if ( getEnumCodeNeeded() ) {
			String enumCode = "";
			// Example: EnumIndex 2 on the list atom with the third entry chosen gives the code
			// A3:3.
			enumCode += "A" + ( ( ( Integer )sourceMolecule.getAtom( atomListNodeIndex ).getProperty(
					"EnumIndex" ) ).intValue() + 1 );
			enumCode += ":" + ( indexOfBranchToEnumerateFrom + 1 );
			setEnumCode( newMolecule, enumCode );
		}
		return newMolecule;
	}
}
