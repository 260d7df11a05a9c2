/*
 * Serializable state of one cavity. It inherits the group list and adds volume, surface area, a
 * centre point, an int index array, a name, an enabled flag and a visualization ID.
 */
package com.zalvevio.api.structure.base.datatypes.value;

/** Store information about the cavity class. */
public class CavityValue extends AbstractProjectItemValue {
	private static final long serialVersionUID = 1L;

	public double volume;
	public double surface;
	public double centerX;
	public double centerY;
	public double centerZ;
	public int[] indices;
	public String name;
	public boolean enabled;
	public int visualizationID;
}
