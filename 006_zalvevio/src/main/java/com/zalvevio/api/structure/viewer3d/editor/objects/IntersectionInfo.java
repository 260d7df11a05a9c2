package com.zalvevio.api.structure.viewer3d.editor.objects;

import com.zalvevio.api.structure.base.math.Vector3;

/**
 * Represents the information and planes and whatever helps calculate whether a user clicked on a specific part of an object
 */
public final class IntersectionInfo {
    /**
     * The from point in local coordinates
     */
    private final Vector3 from;
    /**
     * The direction from this object into the picture
     */
    private final Vector3 direction;

    /**
     * The closest distance
     */
    private double closestDistance = Double.MAX_VALUE;

    /**
     * The position of the hit
     */
    private Vector3 hitPosition;

    @Override
    public String toString() {
        return "IntersectionInfo [from=" + from + ", direction=" + direction
                + ", closestDistance=" + closestDistance
                + ", hitPosition=" + hitPosition + ", focusedObject="
                + focusedObject + "]";
    }

    /**
     * The focused Object
     */
    private Object3D focusedObject;

    /**
     * Creates a new intersections resource
     *
     * @param from      from
     * @param direction direction
     */
    public IntersectionInfo(Vector3 from, Vector3 direction) {
        this.from = from;
        this.direction = direction;
    }

    public Vector3 getFrom() {
        return from;
    }

    public Vector3 getDirection() {
        return direction;
    }

    /**
     * Starts at Double.MAX_VALUE so any first hit is closer. The setters overwrite
     * unconditionally, so keeping the nearest hit is up to the callers.
     */
    public double getClosestDistance() {
        return closestDistance;
    }

    public void setClosestDistance(double dist) {
        this.closestDistance = dist;
    }

    public Vector3 getHitPosition() {
        return hitPosition;
    }

    public void setHitPosition(Vector3 position) {
        this.hitPosition = position;

    }

    public void setObject3D(Object3D object) {
        this.focusedObject = object;
    }

    /**
     * Gets the result
     *
     * @return object
     */
    public Object3D getObject3D() {
        // Null until some object records itself as hit.
        return focusedObject;
    }
}
