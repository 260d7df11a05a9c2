package com.zalvevio.rna.editors.rnasecondary.layout;

import com.zalvevio.api.clc.editors.graphics.sequence.secondary.TransformablePlanePositionProvider;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureElement;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

/**
 * Handles a base transform together with superposed transforms:
 * <code>superPoseRotation</code> and <code>superPoseScale</code> set a superposed rotation and scale,
 * and {@link #commitSuperPosedRotation()} merges the superposed rotation into the base transform.
 * The base transform is returned by {@link #getLayoutInfo()}.
 * The superposed scale is applied last and can be skipped when transforming unscaled.
 */
public abstract class AbstractRnaSecondaryStructureElementDrawingInfo implements RnaSecondaryStructureElementDrawingInfo {

    /**
     * Slot indices are also the order of application in transform(): base first, then superposed
     * rotation, then superposed scale. inverseTransform undoes them in reverse. Slots 1 and 2 may
     * be null.
     */
    private static final int BASE = 0;
    private static final int SUPERPOSED_ROTATION = 1;
    private static final int SUPERPOSED_SCALE = 2;
    /**
     * Contains rotation/scaling.
     */
    private final AffineTransform[] transforms = new AffineTransform[]{new AffineTransform(), null, null};

    protected final void setTransformsOnPositionProvider(TransformablePlanePositionProvider positionProvider) {
        // The array itself is passed, including any null slots.
        positionProvider.setTransforms(transforms);
    }

    /**
     * Transforms an angle by transforming a unit direction vector, without the superposed scale.
     * Note that if you just want to modify angles <em>to</em> a known point,
     * you should transform the point rather than the angle!
     *
     * @param angle the angle to transform.
     * @return the transformed angle.
     */
    protected final double transform(double angle) {
        // Transforming both the origin and the unit point and taking their difference cancels any
        // translation. For example, a base rotation of PI/2 about any anchor maps angle 0 to PI/2.
        // Scale is skipped because a non-uniform scale would distort the angle.
        Point2D p0 = new Point2D.Double(0, 0);
        Point2D p1 = new Point2D.Double(cos(angle), sin(angle));
        transform(p0, false);
        transform(p1, false);
        return atan2(p1.getY() - p0.getY(), p1.getX() - p0.getX());
    }

    protected final Point2D inverseTransform(Point2D p) {
        try {
            // Works in place on p and returns it. A non-invertible slot, such as a zero scale,
            // raises AssertionError.
            for (int i = transforms.length - 1; 0 <= i; i--) {
                if (transforms[i] != null) {
                    transforms[i].inverseTransform(p, p);
                }
            }
            return p;
        }
        catch (NoninvertibleTransformException e) {
            throw new AssertionError(e);
        }
    }

    protected final void transform(Point2D p, boolean scale) {
        for (int i = 0; i < transforms.length; i++) {
            // With scale false, only the superposed scale slot is skipped.
            if (transforms[i] != null && (scale || i != SUPERPOSED_SCALE)) {
                transforms[i].transform(p, p);
            }
        }
    }

    @Override
    public final void superPoseScale(AffineTransform rs) {
        // Passing null removes the superposed scale.
        transforms[SUPERPOSED_SCALE] = rs;
    }

    @Override
    public final void superPoseRotation(BoundedRotation boundedRotation) {
        // The rotation's own transform object is stored, so a later setTheta on that
        // BoundedRotation changes this slot in place.
        transforms[SUPERPOSED_ROTATION] = boundedRotation.getTransform();
    }

    @Override
    public final void commitSuperPosedRotation() {
        // preConcatenate applies the rotation after the base, giving R·B. This requires a rotation
        // to have been superposed since the last commit.
        transforms[BASE].preConcatenate(transforms[SUPERPOSED_ROTATION]);
        transforms[SUPERPOSED_ROTATION] = null;
    }

    @Override
    public final AffineTransform getLayoutInfo() {
        // An identity base is reported as null, so untouched elements store nothing. A clone is
        // returned so callers cannot alter the base.
        return transforms[BASE].isIdentity() ? null : (AffineTransform)transforms[BASE].clone();
    }

    @Override
    public final void setLayoutInfo(AffineTransform layoutInfo) {
        // setTransform copies the values, so the caller's object is not retained.
        if (layoutInfo == null) {
            transforms[BASE].setToIdentity();
        }
        else {
            transforms[BASE].setTransform(layoutInfo);
        }
    }

    @Override
    public void updateAfterLayoutInfoSetOnAdjacentElements() {}

    @Override
    public void rotationSuperPosedOnChild(BoundedRotation superPosedRotation, RnaSecondaryStructureElement child) {}

    @Override
    public void rotationCommittedOnChild() {}
}
