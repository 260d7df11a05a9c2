package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.WorkingVolume;

/**
 *
 * Representation of the working volume as a translucent sphere.
 */
public class WorkingVolume3D extends Sphere {

    /**
     * Passed to the Sphere constructor.
     */
    private static final int VOLUME_RESOLUTION = 50;
    private WorkingVolume volume;

    /**
     * Constructor.
     *
     * @param volume the volume to represent.
     */
    public WorkingVolume3D(WorkingVolume volume) {
        // The radius is narrowed from the volume's value to float.
        super(volume.getCenter(), (float) volume.getRadius(), VOLUME_RESOLUTION);
        this.volume = volume;
        // Translucent, so the sphere's contents stay visible.
        alpha = 0.3f;
    }

    @Override
    public ShaderType getShaderHint() {
        return ShaderType.PHONG;
    }

    @Override
    public String getDisplayName() {
        return "Working Volume";
    }

    @Override
    public String toString() {
        return "WorkingVolume3D: " + volume.toString();
    }

    /**
     * Returns the volume represented by this 3D object.
     *
     * @return Returns the volume represented by this 3D object.
     */
    public WorkingVolume getVolume() {
        return volume;
    }
    
    /**
     * Sets a new volume.
     * 
     * @param v volume.
     */
    public void setVolume(WorkingVolume v) {
        // Center and radius are copied from the volume now; later changes to the volume are not
        // tracked.
        volume = v;
        setCenter(volume.getCenter());
        setRadius((float) volume.getRadius());
    }
}
