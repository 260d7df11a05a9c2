/*
 * Draws a coloured, optionally translucent icosphere given by centre, radius and resolution, and
 * takes part in bounds and picking. Setters return this for chaining and mark the object dirty.
 * render hands the geometry to Utils3D.createIcoSphere, with blending enabled only around that
 * call. A hidden sphere is never picked, and it gives no bounding box when only visible objects
 * are asked for.
 */
package com.zalvevio.api.structure.viewer3d.editor.objects;

import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.GeometryUtils;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.viewer.objects.Utils3D;
import com.zalvevio.api.structure.viewer3d.editor.Context3D;
import com.jogamp.opengl.GL;

public class Sphere extends AbstractObject3D {
    private int resolution = 2;
    private Vector3 center = Vector3.ZERO;
    private float radius = 1.0f;
    private Vector3 color = OpenGLHelpers.WHITE_COLOR;

    public int getResolution() {
        return this.resolution;
    }

    public final Sphere setResolution(int resolution) {
        this.resolution = resolution;
        this.setDirty();
        return this;
    }

    public Vector3 getColor() {
        return color;
    }

    public Sphere setColor(Vector3 color) {
        this.color = color;
        this.setDirty();
        return this;
    }

    public final Vector3 getCenter() {
        return this.center;
    }

    public final Sphere setCenter(Vector3 center) {
        this.center = center;
        this.setDirty();
        return this;
    }

    public final float getRadius() {
        return this.radius;
    }

    public final Sphere setRadius(float radius) {
        this.radius = radius;
        this.setDirty();
        return this;
    }

    @Override
    public String getDisplayName() {
        return "Sphere";
    }

    @Override
    public String toString() {
        return "Sphere [resolution=" + resolution + ", center=" + center + ", radius=" + radius + ", color=" + color + "]";
    }

    @Override
    public void render(Context3D context3D) {
        context3D.getGl().glEnable(GL.GL_BLEND);
        OpenGLHelpers.glColor4(context3D.getGl(), this.getColor(), this.getAlpha());
        // resolution is passed on unchanged; no range is checked here.
        Utils3D.createIcoSphere(context3D.getGl(), this.center, this.radius, this.resolution);
        context3D.getGl().glDisable(GL.GL_BLEND);
    }

    @Override
    public BoundingBox getBoundingBox(boolean onlyVisibleObjects) {
        if (onlyVisibleObjects && !this.isVisible()) {
            return null;
        }
        // The box is built from centre and radius, and it is returned even for a hidden sphere
        // when onlyVisibleObjects is false.
        return BoundingBox.create(this.getCenter(), this.getRadius());
    }

    @Override
    public void getIntersection(IntersectionInfo info) {
        if (!this.isVisible()) {
            return;
        }
        // dist is the perpendicular distance from the centre to the pick line. For centre (0,0,0),
        // radius 1 and a ray from (0,0.5,-10) along +z, the squared distance is 0.25 and dist is
        // 0.5, so the sphere is hit unless an earlier object recorded less than 0.5.
        double dist = Math.sqrt(GeometryUtils.squareDistancePointToLine(info.getFrom(), info.getDirection(), this.center));
        if (dist < this.radius && dist < info.getClosestDistance()) {
            info.setClosestDistance(dist);
            // The recorded hit is the centre, not a surface point, and the closest distance ranks
            // how near the line passes to each centre rather than depth along the ray.
            info.setHitPosition(this.center);
            info.setObject3D(this);
        }
    }
}
