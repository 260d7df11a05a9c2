/*
 * Serializable description of an atom type. Element, hybridization, aromaticity and hydrogen-bond
 * type are kept as strings, and the formal charge as a double.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

public class BasicAtomTypeValue extends AbstractValue {
	private static final long serialVersionUID = 2;

	public String element;

	public String hybridization;

	public String aromaticity;
	public double formalCharge;
	public String hydrogenBondType;
}
