/*
 * Serializable Mol2 source record for an atom: its index, atom name, SYBYL atom name and source
 * line number.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

public class Mol2SourceTypeValue extends AbstractValue {
	private static final long serialVersionUID = 1;

	public int index;
	public String atomName;
	public String sybylAtomName;
	public int sourceLine;
}
