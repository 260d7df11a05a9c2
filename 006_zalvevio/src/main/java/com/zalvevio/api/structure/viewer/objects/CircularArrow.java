/*
 * Builds and draws a flat ribbon bent into an open ring and tapered at both ends; the user hovers
 * over it and drags it to rotate about a bond between two atoms given by index. build() places 20
 * points over nine tenths of a circle around center, in the plane perpendicular to normal. It then
 * turns each consecutive pair of points into sheet quads, cached in arrowQuadStrips, and
 * renderImmediateOpenGL only replays that cache. setHover, setColor and setRotation each rebuild
 * the cache; setOffset only stores its angle.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.Focusable;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.GeometryUtils;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.viewer.editors.Context3D;
import com.jogamp.opengl.GL2;

import java.util.ArrayList;
import java.util.List;

public class CircularArrow extends AbstractObject3D implements Focusable {

    private static final Vector3 HOVER_COLOR = new Vector3(0,0.8,0);
    private static final Vector3 DEFAULT_COLOR = new Vector3(0.8,0.8,0.8);

    /**
     * Geometry cache filled by build(). The colour is baked into every quad, so a colour change
     * only shows after a rebuild.
     */
    private List<OpenGLHelpers.QuadStrip> arrowQuadStrips = new ArrayList<>();
    private Vector3 center;
    private Vector3 normal;
    private float radius;
    private Vector3 color = DEFAULT_COLOR;
    private boolean hover;
    private int atomIndex1;
    private int atomIndex2;
    /**
     * Added, together with offsetAngle, to every sample angle in build().
     */
    private double rotation = 0;    // Initial angular position

    private double offsetAngle;

    /**
     * normal is normalised before use. setHover(false) finds hover already false and returns
     * without building, so the one build() at the end runs after offsetAngle has been set.
     */
    public CircularArrow(Vector3 center, Vector3 normal, float radius, int atomIndex1, int atomIndex2, double offset) {
        this.center = center;
        this.normal = normal.normalized();
        this.radius = radius;
        this.atomIndex1 = atomIndex1;
        this.atomIndex2 = atomIndex2;
        setHover(false);
        this.offsetAngle = offset;
        build();
    }

    public Vector3 getNormal() {
        return normal;
    }

    public int getAtomIndex1() {
        return atomIndex1;
    }

    public int getAtomIndex2() {
        return atomIndex2;
    }

    private void build() {
        arrowQuadStrips.clear();
        // o and o2 are perpendicular unit vectors spanning the ring's plane. Each point is center
        // + radius·(cos·o2 + sin·o).
        Vector3 o = normal.createArbitraryOrtho();
        Vector3 o2 = Vector3.cross(o, normal).normalized();

        List<Vector3> points = new ArrayList<>();
        List<Vector3> normals = new ArrayList<>();

        // Angles step by 2π·0.9/20 ≈ 0.283 rad (16.2°). i = 19 lands at 307.8°, leaving a 52.2°
        // gap so the ring stays open; rotation and offsetAngle shift every sample by the same
        // amount.
        final int resolution = 20;
        for (int i = 0; i <resolution; i++) {
            float angle = (float)((float)((double) i / resolution * 2 * Math.PI * 0.9f)+rotation+offsetAngle);
            points.add(center.addBy(o2, radius * Math.cos(angle)).addBy(o, radius*Math.sin(angle)));
            // Unit radial direction at each sample, later used as the ribbon's surface normal.
            normals.add(Vector3.ZERO.addBy(o2, Math.cos(angle)).addBy(o, Math.sin(angle)));
        }
        List<Vector3> dirs = new ArrayList<>(points.size());
        for (int i = 0; i < points.size()-1; i++) {
            Vector3 p = points.get(i+1).subtractBy(points.get(i));
            dirs.add(p.normalized());
        }
        // 20 points give only 19 segment directions; repeating the last one keeps dirs.get(j + 1)
        // valid for j = 18.
        dirs.add(dirs.get(dirs.size() - 1));
        final int endIndex = points.size();
        // Runs j = 0..18, one ribbon segment from point j to point j + 1.
        for (int j = 0; j < endIndex - 1; j++) {
            Vector3 dir = dirs.get(j);
            Vector3 dir2 = dirs.get(j + 1);

            Vector3 nA = normals.get(j);
            Vector3 nB = normals.get(j + 1);
            // Both radial normals are projected against their segment direction before the cross
            // products below.
            nA = nA.projectOrthogonalTo(dir);
            nB = nB.projectOrthogonalTo(dir2);
            // cA and cB come from crossing the tangent with the radial normal, so they point along
            // the ring axis. The ribbon's width therefore runs along the axis and its thickness
            // (height) runs radially.
            Vector3 cA = Vector3.cross(dir, nA).normalized();
            Vector3 cB = Vector3.cross(dir2, nB).normalized();
            cA = cA.multiplyBy(-1);
            cB = cB.multiplyBy(-1);

            double height = 0.031;
            double width = 0.3;

            double arrowSize = 0.3;
            double arrowSize2 = 0.3;

            int arrowHeadLength = 4;
            float arrowHeadWidth = 1.9f;

            // With endIndex 20 this covers j = 17 and 18: scales 0.95→0.475 and then 0.475→0,
            // narrowing the end down to point 19.
            if (endIndex - j < arrowHeadLength)  {
                // Linear decrease
                arrowSize = arrowHeadWidth * ((double)(endIndex - (j + 1)) / arrowHeadLength);
                arrowSize2 = arrowHeadWidth * ((double)(endIndex - (j + 2)) / arrowHeadLength);
            }
            // Covers j = 0 and 1: scales 0→0.475 and then 0.475→0.95, widening the start up to
            // point 2, where the default 0.3 takes over.
            if (j < arrowHeadLength - 2) {
                // Linear increase
                arrowSize = arrowHeadWidth * ((double)(j) / arrowHeadLength);
                arrowSize2 = arrowHeadWidth * ((double)(j + 1) / arrowHeadLength);
            }
            // True only for j = 17 (20−17 = 3 < 4 and 21−17 = 4 ≥ 4), so only that segment's start
            // scale becomes −0.95.
            if (endIndex - j < arrowHeadLength && endIndex - (j - 1) >= arrowHeadLength) {
                arrowSize = -arrowSize;
            }

            // At point 2 the start taper (scale 0.95) meets the body (0.3). One quad of half-width
            // 0.3·0.95 = 0.285 and half-thickness 0.031 covers that step; its normal points from
            // point 3 back toward point 2.
            if (j == 2) {
                Vector3 w = cA.multiplyBy(width);
                Vector3 h = nA.multiplyBy(height);
                final float s = (float) (arrowHeadWidth * (2. / arrowHeadLength));
                Vector3 p1 = points.get(j).subtractBy(w.multiplyBy(s)).addBy(h);
                Vector3 p2 = points.get(j).subtractBy(w.multiplyBy(s)).subtractBy(h);
                Vector3 p3 = points.get(j).addBy(w.multiplyBy(s)).subtractBy(h);
                Vector3 p4 = points.get(j).addBy(w.multiplyBy(s)).addBy(h);
                Vector3 n1 = points.get(j).subtractBy(points.get(j + 1)).normalized();
                OpenGLHelpers.QuadStrip qs = new OpenGLHelpers.QuadStrip();
                qs.addQuad(p1, n1, color, p2, n1, color, p3, n1, color, p4, n1, color);
                arrowQuadStrips.add(qs);
            }

            OpenGLHelpers.createSheetStrip(arrowQuadStrips, points.get(j), cA.multiplyBy(width), nA.multiplyBy(height), points.get(j + 1),
                    cB.multiplyBy(width), nB.multiplyBy(height), color, arrowSize, arrowSize2);
        }

        setDirty();
    }

    @Override
    public String getDisplayName() {
        return "Circular Arrow";
    }

    @Override
    public BoundingBox getBoundingBox(boolean onlyVisibleObjects) {
        // Returns null, so the arrow adds no extent to any bounds computed from this method.
        return null;
    }

    @Override
    public void renderImmediateOpenGL(Context3D context3D) {
        GL2 gl = context3D.getGl();
        for (int i = 0; i < arrowQuadStrips.size(); i++) {
            arrowQuadStrips.get(i).draw(gl);
        }
    }

    @Override
    public void getIntersection(IntersectionInfo info) {
        // The squared distance from center to the pick ray's line is compared with radius, not
        // radius squared. Radius 2 accepts squared distances below 2, about 1.41 units. A hit may
        // also exceed the current closest distance by up to 1 and still take focus.
        double dist = GeometryUtils.squareDistancePointToLine(info.getFrom(), info.getDirection(), center);
        if (dist < radius && dist < info.getClosestDistance()+1){
            info.setClosestDistance(dist);
            info.setFocusablePosition(center);
            info.setFocusable(this);
            info.setDrawMouseOver(false);
        }
    }

    @Override
    public String getDisplayString() {
        return "Drag this object to rotate around bonds.";
    }

    /**
     * An unchanged state returns early and skips the rebuild. Otherwise the fixed hover or default
     * colour is chosen and the geometry is rebuilt in that colour.
     */
    public final void setHover(boolean isHovering) {
        if (hover == isHovering) {
            return;
        }
        hover = isHovering;
        color = isHovering ? HOVER_COLOR : DEFAULT_COLOR;
        build();
    }

    public final void setColor(Vector3 color) {
        // Compares references, so an equal but distinct Vector3 still triggers a rebuild.
        if (this.color == color) {
            return;
        }
        this.color = color;
        build();
    }

    /**
     * The ring only moves at the next build, triggered by setRotation, setColor or a hover change.
     */
    public void setOffset(double offsetAngle) {
        this.offsetAngle = offsetAngle;
    }

    public void setRotation(double rotationAngle) {
        this.rotation = rotationAngle;
        build();
    }

    /**
     * Start angle of the ring in radians, the value passed to cos/sin for the first sample.
     */
    public double getRotationPlusOffset() {
        return rotation + offsetAngle;
    }

    @Override
    public QuickStyleState getState(QuickStyle style) {
        // With assertions enabled this throws AssertionError; without them it reports DISABLED.
        assert false;
        return QuickStyleState.DISABLED;
    }

    @Override
    public void setState(QuickStyle style, QuickStyleState state) {
        // With assertions enabled this throws AssertionError; otherwise it does nothing.
        assert false;
    }
}
