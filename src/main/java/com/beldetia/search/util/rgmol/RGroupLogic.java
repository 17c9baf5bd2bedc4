package com.beldetia.search.util.rgmol;

import beldetia.struc.RgMolecule;
import beldetia.struc.util.moleculeutil.RgMoleculeUtil;

/**
 * Holds the rlogic attributes of an R-group: occurrence, restH and dependency.
 */
public class RGroupLogic {
	
	public final int rgroupId;
	public final String occurrence;
	public final boolean restH;
	public final int dependency;
	
	public RGroupLogic(RgMolecule rgMol, int rgrIdx) {
		this.rgroupId = rgMol.getRgroupId(rgrIdx);
		this.occurrence = rgMol.getRlogicRange(rgrIdx);
		this.restH = RgMoleculeUtil.isRestH(rgMol, rgrIdx);
		this.dependency = RgMoleculeUtil.getDependency(rgMol, rgrIdx);
	}

}
