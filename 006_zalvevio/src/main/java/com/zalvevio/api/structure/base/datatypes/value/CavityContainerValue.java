/*
 * Serializable cavity container: an untyped cavity collection plus a box bounded by (fromX, fromY,
 * fromZ) and (toX, toY, toZ), with a spacing value.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

/** Store information about the CavityContainer class. */
public class CavityContainerValue extends AbstractValue {
	private static final long serialVersionUID = 1L;
	public Object cavities;

	public double fromX;
	public double fromY;
	public double fromZ;
	public double toX;
	public double toY;
	public double toZ;
	public double spacing;
}
