package com.beldetia.search.util.rgmol;

import beldetia.struc.RgMolecule;
import beldetia.util.RgUtil;

/**
 * Holds the rlogic attributes of an R-group: occurrence, restH and dependency.
 */
public class RGroupLogic {
	
	public final int rgroupId;
	public final String occurrence;
	public final boolean restH;
	public final int dependency;
	
	/**
	 * rgrIdx is the position of the R-group in rgMol, not its id; rgroupId stores the id found at
	 * that position.
	 */
	public RGroupLogic(RgMolecule rgMol, int rgrIdx) {
		this.rgroupId = rgMol.getRgroupId(rgrIdx);
		this.occurrence = rgMol.getRlogicRange(rgrIdx);
		this.restH = RgUtil.isRestH(rgMol, rgrIdx);
		this.dependency = RgUtil.getDependency(rgMol, rgrIdx);
	}

}
