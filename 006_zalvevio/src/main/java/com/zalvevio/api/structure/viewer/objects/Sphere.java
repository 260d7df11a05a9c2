/*
 * Draws a sphere at a center and radius in immediate-mode OpenGL as a blended icosphere in its
 * colour, using the inherited alpha. Changing the center, radius or resolution marks it dirty. Its
 * bounding box is a box around the center and radius, and it takes part in neither picking nor
 * quick styles.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.viewer.editors.Context3D;

/**
 * Icosphere class. The sphere is made of a subdivided icosahedron.
 */
public class Sphere extends AbstractObject3D {
    protected int resolution;
    protected Vector3 center;
    protected float radius;
    /**
     * Defaults to pure green.
     */
    private Vector3 color = new Vector3(0, 1.0, 0.0);

    public Sphere(Vector3 center, float radius, int resolution) {
        this.resolution = resolution;
        this.center = center;
        this.radius = radius;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
        setDirty();
    }

    public Vector3 getCenter() {
        return center;
    }

    public void setCenter(Vector3 center) {
        this.center = center;
        setDirty();
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        setDirty();
    }

    

    @Override
    public String getDisplayName() {
        return "Sphere";
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override
    public void renderImmediateOpenGL(Context3D context3D) {
        // Blending is on only while drawing, so the alpha shows as transparency without changing
        // later drawing.
        context3D.getGl().glEnable(3042); // GL_BLEND
        
        OpenGLHelpers.glColor4(context3D.getGl(), getColor(), alpha);

        Utils3D.createIcoSphere(context3D.getGl(), center, radius, 3);
        
        context3D.getGl().glDisable(3042); // GL_BLEND
    }



    @Override
    public BoundingBox getBoundingBox(boolean onlyVisibleObjects) {
        // A hidden sphere has no box when only visible objects count.
        if (onlyVisibleObjects && !isVisible()) {
            return null;
        }
        return BoundingBox.create(getCenter(), getRadius());
    }

    /**
     * Empty, so rays never hit the sphere.
     */
    @Override
    public void getIntersection(IntersectionInfo ii) {

    }

    @Override
    public QuickStyleState getState(QuickStyle style) {
        return QuickStyleState.DISABLED;
    }

    @Override
    public void setState(QuickStyle style, QuickStyleState state) {

    }

    public Vector3 getColor() {
        return color;
    }

    public void setColor(Vector3 color) {
        this.color = color;
    }
}
