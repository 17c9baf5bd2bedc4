package com.beldetia.search.util.rgmol;

import beldetia.struc.Molecule;

/**
 * Represents a part of an RgMolecule. In case of root R-group id is
 * -1.
 */
public class RgMolPart {
	
	private int rgroupId;
	private Molecule mol;
	
	/**
	 * -1 marks the root, so no member may use -1 as its R-group id.
	 */
	public RgMolPart(Molecule part) {
		this.mol = part;
		this.rgroupId = -1;
	}
	
	public RgMolPart(Molecule part, int rgroupId) {
		this.mol = part;
		this.rgroupId = rgroupId;
	}

	public Molecule getMol() {
		return mol;
	}
	
	public boolean isRoot(){
		return rgroupId == -1;
	}

	public int getRgroupId() {
		return rgroupId;
	}

}
