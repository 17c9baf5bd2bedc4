/*
 * Walks an R-group molecule's parts, first the root, then every member of each R-group in index
 * order, tagging each member with its R-group id. The part to return is computed one step ahead,
 * so hasNext only checks for null.
 */
package com.beldetia.search.util.rgmol;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.Iterator;

public class RgMolPartIterator implements Iterator<RgMolPart> {

	private RgMolecule rgMolecule;
	private RgMolPart nextPart;
	private int rgroupIndex;
	private int memberIndex;

	public RgMolPartIterator(RgMolecule rgMolecule) {
		this.rgMolecule = rgMolecule;
		this.nextPart = new RgMolPart(rgMolecule.getRoot());
		this.rgroupIndex = 0;
		this.memberIndex = 0;
	}

	@Override
	public boolean hasNext() {
		return nextPart != null;
	}

	@Override
	public RgMolPart next() {
		RgMolPart ret = nextPart;
		// Advancing before returning keeps one part buffered, and advance returns null once every
		// R-group is exhausted.
		nextPart = advance();
		return ret;
	}

	private RgMolPart advance() {
		// R-groups with no members are skipped, because the member index resets and the loop moves
		// on.
		while (rgroupIndex < rgMolecule.getRgroupCount()) {
			if (memberIndex < rgMolecule.getRgroupMemberCount(rgroupIndex)) {
				Molecule nextMember = rgMolecule.getRgroupMember(rgroupIndex, memberIndex);
				memberIndex++;
				return new RgMolPart(nextMember, rgMolecule.getRgroupId(rgroupIndex));
			} else {
				// move to next rgroup
				memberIndex = 0;
				rgroupIndex++;
			}
		}
		return null;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
