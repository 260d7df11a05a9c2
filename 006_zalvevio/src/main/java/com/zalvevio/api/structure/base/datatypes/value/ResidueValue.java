/*
 * Serializable residue. It holds untyped atoms, type and custom type strings, and an int sequence
 * identifier with an insertion code. It also holds untyped references to backbone atoms C, N, CA
 * and O.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

/** Store information about a MolecularResidue object*/
public class ResidueValue extends AbstractValue {
	private static final long serialVersionUID = 1L;

	public Object atoms;

	public String type;
	public String customType;

	public int sequenceIdentifier;

	public String insertionCode;

	public Object backboneC;
	public Object backboneN;
	public Object backboneCA;
	public Object backboneO;
}
