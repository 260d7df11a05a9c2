/*
 * Serializable nucleotide. It holds untyped atoms, type and custom type strings, and an int
 * sequence identifier with a string insertion code. It also holds six untyped references to
 * backbone atoms.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

/** Store information about a MolecularNucleotide object*/
public class NucleotideValue extends AbstractValue {
	private static final long serialVersionUID = 2;

	public Object atoms;

	public String type;
	public String customType;

	public int sequenceIdentifier;

	public String insertionCode;

	public Object backboneC1P;
	public Object backboneC3P;
	public Object backboneC4P;
	public Object backboneC5P;
	public Object backboneO3P;
	public Object backboneP;
}
