/*
 * Describes a sphere by its center and radius, and flattens itself for serialization: writeReplace
 * copies the center's coordinates and the radius into a WorkingVolumeValue, and restoreState
 * rebuilds the Vector3 center from those fields.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.WorkingVolumeValue;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;

public final class WorkingVolume implements Replaceable
{
    private static final long serialVersionUID=1;
    private Vector3 center;
    private double radius;

    public WorkingVolume(Vector3 center, double radius)
    {
        this.center=center;
        this.radius=radius;
    }

    /**
     * Leaves center null and radius zero until restoreState sets them.
     */
    public WorkingVolume()
    {
    }

    public Vector3 getCenter()
    {
        return center;
    }

    public double getRadius()
    {
        return radius;
    }

	@Override
	public void restoreState(Object obj) throws ObjectStreamException
	{
		// Expects the WorkingVolumeValue that writeReplace produces; any other type fails the
		// cast.
		WorkingVolumeValue w=(WorkingVolumeValue)obj;
		center=new Vector3(w.centerX, w.centerY, w.centerZ);
		radius=w.radius;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		WorkingVolumeValue w=new WorkingVolumeValue();
		// Requires a non-null center.
		w.centerX=center.getX();
		w.centerY=center.getY();
		w.centerZ=center.getZ();
		w.radius=radius;
		return w;
	}
}
