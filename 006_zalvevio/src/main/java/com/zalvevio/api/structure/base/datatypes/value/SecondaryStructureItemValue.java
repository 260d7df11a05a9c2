/*
 * Plain holder with public, mutable fields: a type string, untyped from and to values, and three
 * double tangent components, with no methods of its own.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

public class SecondaryStructureItemValue extends AbstractValue {

	private static final long serialVersionUID = 2L;
	public String type;
	/**
	 * Declared as Object, so from and to accept any value and callers must cast them back to
	 * whatever they stored.
	 */
	public Object from;
	public Object to;
	public double planeTangentX;
	public double planeTangentY;
	public double planeTangentZ;

}
