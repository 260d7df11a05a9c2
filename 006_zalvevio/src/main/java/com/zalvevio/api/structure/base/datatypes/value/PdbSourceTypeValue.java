/*
 * Serializable PDB source record for an atom: index, atom name, source line, temperature factor
 * and occupancy.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

public class PdbSourceTypeValue extends AbstractValue {
	private static final long serialVersionUID = 1;
	public int pdbIndex;
	public String pdbAtomName;
	public int pdbSourceLine;
	public double temperatureFactor;
	public double occupancy;
}
