/*
 * Serializable state of one atom: x, y, z coordinates, untyped references to its basic type and
 * source record, a partial charge and a hydrogen count.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

public class AtomValue extends AbstractValue {
	private static final long serialVersionUID = 1L;

	public double x;
	public double y;
	public double z;

	public Object basicAtomType;
	public double partialCharge = 0;
	/**
	 * Starts at -1, a value no real count takes, while partialCharge starts at 0.
	 */
	public int hydrogenCount = -1;

	public Object sourceType;
}
