/*
 * Carries a picking ray, given as an origin and a direction, to objects' getIntersection methods
 * and collects the outcome: the closest hit distance, the hit position, the focused object, and
 * whether a mouse-over dot should be drawn.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.Focusable;
import com.zalvevio.api.structure.base.math.Vector3;

public final class IntersectionInfo {
    private final Vector3 from;
    private final Vector3 direction;
    // Output
    private double closestDistance = Double.MAX_VALUE;
    private Vector3 focusablePosition;
    private Focusable focusedObject;
    /**
     * Defaults to true, so the dot is drawn unless an object turns it off.
     */
    private boolean drawMouseOverDot = true;

    public IntersectionInfo(Vector3 from, Vector3 direction) {
        this.from = from;
        this.direction = direction;
    }

    public String toString() {
        // A result counts as no intersection whenever no focusable is set, whatever position was
        // stored.
        if (focusedObject == null) {
            return "No intersection";
        }
        return String.format("Intersection: %s, %s", getFocusablePosition(), focusedObject);
    }

    public boolean drawMouseOver() {
        return drawMouseOverDot;
    }

    public void setDrawMouseOver(boolean draw) {
        this.drawMouseOverDot = draw;
    }

    /**
     * The origin of the intersection ray.
     *
     * @return source point
     */
    public Vector3 getFrom() {
        return from;
    }

    /**
     * The direction the intersection ray is pointing in.
     *
     * @return The direction.
     */
    public Vector3 getDirection() {
        return direction;
    }

    public double getClosestDistance() {
        return closestDistance;
    }

    public void setClosestDistance(double dist) {
        closestDistance = dist;
    }

    public Vector3 getFocusablePosition() {
        return focusablePosition;
    }

    public void setFocusablePosition(Vector3 position) {
        this.focusablePosition = position;
    }

    public void setFocusable(Focusable focusedObject) {
        this.focusedObject = focusedObject;
    }

    public Focusable getFocusable() {
        return focusedObject;
    }

}
