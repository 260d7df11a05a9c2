/*
 * Holds a center as three doubles plus a radius, all public and 0.0 until set; nothing here checks
 * their values.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

public class WorkingVolumeValue extends AbstractValue {

	private static final long serialVersionUID = 1L;
	public double centerX;
	public double centerY;
	public double centerZ;
	public double radius;

}
