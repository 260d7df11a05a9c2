/*
 * Rotation about a fixed anchor point whose angle is kept inside an AngleBounds. Every angle, from
 * the constructor or from setTheta, first goes through bounds.limitAngle. setTheta updates the
 * same AffineTransform in place, so a caller holding getTransform sees later angle changes.
 */
package com.zalvevio.rna.editors.rnasecondary.layout;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public final class BoundedRotation {

    private final AngleBounds bounds;
    private final double x, y;
    private final AffineTransform affineTransform;
    private double theta;

    public BoundedRotation(Point2D anchor) {
        this(AngleBounds.UNBOUNDED, anchor, 0);
    }

    public BoundedRotation(Point2D anchor, double theta) {
        this(AngleBounds.UNBOUNDED, anchor, theta);
    }

    public BoundedRotation(AngleBounds bounds, Point2D anchor) {
        this(bounds, anchor, 0);
    }

    public BoundedRotation(AngleBounds bounds, Point2D anchor, double theta) {
        this.bounds = bounds;
        this.x = anchor.getX();
        this.y = anchor.getY();

        // With SINGLETON bounds the angle stays 0 and the transform is the identity.
        if (bounds == AngleBounds.SINGLETON) {
            this.theta = 0;
            affineTransform = new AffineTransform();
        }
        else {
            this.theta = bounds.limitAngle(theta);
            affineTransform = AffineTransform.getRotateInstance(this.theta, x, y);
        }
    }

    public AngleBounds getBounds() {
        return bounds;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public AffineTransform getTransform() {
        return affineTransform;
    }

    public double getTheta() {
        return theta;
    }

    /**
     * Ignored for SINGLETON bounds, which keeps theta at 0 and the transform at identity.
     */
    public void setTheta(double theta) {
        if (bounds != AngleBounds.SINGLETON) {
            this.theta = bounds.limitAngle(theta);
            affineTransform.setToRotation(this.theta, x, y);
        }
    }
}
