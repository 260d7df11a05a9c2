/*
 * Renders a protein backbone from prebuilt geometry lists: capsules plus helix, sheet and tube
 * quad strips, all drawn each frame by renderImmediateOpenGL. Subclasses fill those lists and
 * implement buildMouseOvers, which update calls to refresh the residue hover targets that
 * getIntersection tests against a pick ray. The strip builders sweep an elliptical cross-section
 * between two frames, each given by a center, a width axis and a height axis. The segment count
 * comes from the shared settings.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.GeometryUtils;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.viewer.editors.Context3D;
import com.jogamp.opengl.GL2;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders backbone representations built from capsules and helix, sheet and tube strips.<br>
 * The object only deals with rendering a Backbone.
 */
public abstract class Backbone extends AbstractObject3D {

    /**
     * Tuning values for the strip builders; of these, only helixResolution, tubeResolution and the
     * two backside factors are read in this class.
     */
    protected static class BackboneSettings {

        int subdivisions = 4;
        int helixResolution = 6;
        int tubeResolution = 6;
        /**
         * Scales the helix color to get the darkened backside tint: factor1 for even segments,
         * factor2 for odd ones.
         */
        float helixBacksideFactor1 = 0.45f;
        float helixBacksideFactor2 = 0.45f;
        float tubeDiameter = 0.1f;
        float ribbonHeight = 0.2f;
        float ribbonWidth = 1.3f;
        float arrowHeight = 0.12f;
        float arrowWidth = 0.9f;
        float arrowHeadWidth = 2.3f;
        float arrowHeadLength = 1;

        BackboneSettings() {
        }
    }
    
    BackboneSettings settings = new BackboneSettings();
    
    /**
     * Filled by subclasses; each capsule is drawn between from and to with a fixed radius of 0.4,
     * blending its two colors.
     */
    List<Capsule> capsules = new ArrayList<Capsule>();
    List<ResidueMouseOverObject> mouseOvers = new ArrayList<ResidueMouseOverObject>();
    // Helix
    List<OpenGLHelpers.QuadStrip> helixStrips = new ArrayList<OpenGLHelpers.QuadStrip>();
    // Tubes and sheets
    List<OpenGLHelpers.QuadStrip> tubeStrips = new ArrayList<OpenGLHelpers.QuadStrip>();
    List<OpenGLHelpers.QuadStrip> sheetStrips = new ArrayList<OpenGLHelpers.QuadStrip>();

    public void update() {
        buildMouseOvers();
    }

    abstract public void buildMouseOvers();

    @Override
    public String getDisplayName() {
        return "Backbone";
    }

    @Override
    public BoundingBox getBoundingBox(boolean onlyVisibleObjects) {
        return null;
    }

    @Override
    public void renderImmediateOpenGL(Context3D context3D) {
        GL2 gl = context3D.getGl();
        // In debug mode every polygon drawn after this point, capsules and strips alike, is drawn
        // as outlines.
        if (context3D.doDebugMeshes()) {
            context3D.getGl().glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_LINE);
        }

        for (Capsule c : capsules) {
            OpenGLHelpers.drawCapsule(context3D.getGl(), c.from, c.to, (0.4), 8, c.color1, c.color2, 1.0F,
                    OpenGLHelpers.CapStyle.ROUNDED, OpenGLHelpers.CapStyle.ROUNDED, 8);
        }

        // Set after the capsules, so this specular color affects only the strips that follow.
        gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_SPECULAR, new float[]{1.0f, 0.4f, 0.7f, 1.0f}, 0);


        // Draw actual backbone
        int i;

        // Draw helix strips
        for (i = 0; i < helixStrips.size(); i++) {
            helixStrips.get(i).draw(gl);
        }

        // Draw sheet strips
        for (i = 0; i < sheetStrips.size(); i++) {
            sheetStrips.get(i).draw(gl);
        }

        // Draw tube strips
        for (i = 0; i < tubeStrips.size(); i++) {
            tubeStrips.get(i).draw(gl);
        }
    }

    @Override
    public void getIntersection(IntersectionInfo info) {
        // The info object carries the closest hit found so far, possibly from other objects, so a
        // residue replaces it only when it is nearer.
        for (ResidueMouseOverObject a : mouseOvers) {
            double dist = GeometryUtils.squareDistancePointToLine(info.getFrom(), info.getDirection(), a.getCenter());
            if (dist < a.getRadius() && dist < info.getClosestDistance()) {
                info.setClosestDistance(dist);
                info.setFocusablePosition(a.getCenter());
                info.setFocusable(a.getFocusable());
            }
        }
    }

    protected void createSheetStrip(Vector3 center1, Vector3 wAxis1, Vector3 hAxis1, Vector3 center2, Vector3 wAxis2, Vector3 hAxis2, Vector3 color, double arrowSize, double arrowSize2) {
        OpenGLHelpers.createSheetStrip(sheetStrips, center1, wAxis1, hAxis1, center2, wAxis2, hAxis2, color, arrowSize, arrowSize2);
    }

    /**
     * Caps the end of a helix or tube with a disc. Each of the res quads has two corners on the
     * ellipse and two at the center, so it collapses to one triangle of a fan. All vertices share
     * one flat normal perpendicular to the cross-section.
     */
    void createHelixEndStrip(OpenGLHelpers.QuadStrip qs, Vector3 center1, Vector3 wAxis1, Vector3 hAxis1, Vector3 color, boolean tubeSection) {
        int res = settings.helixResolution;
        if (tubeSection) {
            res = settings.tubeResolution;
        }
        for (int i = 0; i < res; i++) {
            double rad = i * (2 * Math.PI / res);
            double c = Math.cos(rad);
            double s = Math.sin(rad);


            Vector3 p1 = center1.addBy(wAxis1, c).addBy(hAxis1, s);
            Vector3 p2 = center1;
            Vector3 n1 = Vector3.cross(wAxis1, hAxis1);

            n1 = n1.normalized();

            double rd2 = (i + 1) * (2 * Math.PI / res);
            double c2 = Math.cos(rd2);
            double s2 = Math.sin(rd2);

            Vector3 p12 = center1.addBy(wAxis1, c2).addBy(hAxis1, s2);
            Vector3 p22 = center1;

            Vector3 c1 = color;


            qs.addQuad(p1, n1, c1,
                    p2, n1, c1,
                    p22, n1, c1,
                    p12, n1, c1);
        }
    }

    /**
     * Builds res quads joining the ellipse at the first frame to the ellipse at the second;
     * segment i spans angles i and i+1 times 2*pi/res. Positions use c*w + s*h. Normals use
     * c*w/|w|^2 + s*h/|h|^2, the ellipse gradient when the axes are perpendicular, so a flat
     * ribbon shades by its true outline.
     */
    void createHelixStrip(OpenGLHelpers.QuadStrip qs, Vector3 center1, Vector3 wAxis1, Vector3 hAxis1, Vector3 center2, Vector3 wAxis2, Vector3 hAxis2, Vector3 color, boolean tubeSection, boolean reverseOrder, double backsideFactor1, double backsideFactor2) {
        int res = settings.helixResolution;
        if (tubeSection) {
            res = settings.tubeResolution;
        }
        for (int i = 0; i < res; i++) {
            double rad = i * (2 * Math.PI / res);
            double c = Math.cos(rad);
            double s = Math.sin(rad);
            Vector3 p1 = center1.addBy(wAxis1, c).addBy(hAxis1, s);
            Vector3 p2 = center2.addBy(wAxis2, c).addBy(hAxis2, s);

            Vector3 n1 = wAxis1.multiplyBy(c / wAxis1.sqrLength()).addBy(hAxis1, s / hAxis1.sqrLength());
            Vector3 n2 = wAxis2.multiplyBy(c / wAxis2.sqrLength()).addBy(hAxis2, s / hAxis2.sqrLength());
            n1 = n1.normalized();
            n2 = n2.normalized();

            double rd2 = (i + 1) * (2 * Math.PI / res);
            double c2 = Math.cos(rd2);
            double s2 = Math.sin(rd2);
            Vector3 p12 = center1.addBy(wAxis1.multiplyBy(c2)).addBy(hAxis1, s2);
            Vector3 p22 = center2.addBy(wAxis2.multiplyBy(c2)).addBy(hAxis2, s2);

            Vector3 n12 = wAxis1.multiplyBy(c2 / wAxis1.sqrLength()).addBy(hAxis1, s2 / hAxis1.sqrLength());
            Vector3 n22 = wAxis2.multiplyBy(c2 / wAxis2.sqrLength()).addBy(hAxis2, s2 / hAxis2.sqrLength());
            n12 = n12.normalized();
            n22 = n22.normalized();

            // The first half of the segments gets a darkened backside color
            Vector3 col1 = color;
            Vector3 col2 = color;

            if (!tubeSection) {
                // For helices only, the first res/2 segments get an alternating backside tint;
                // with res 6 that is i = 0, 1 and 2, covering 0 to 180 degrees. The remaining
                // segments keep the base color at both ends.
                if (i < res / 2) {
                    Vector3 backColor;
                    if (i % 2 == 0) {
                        backColor = color.multiplyBy(settings.helixBacksideFactor1);
                    } else {
                        backColor = color.multiplyBy(settings.helixBacksideFactor2);
                    }
                    // Each end blends backColor with the base color by its own factor, so the tint
                    // can change from the first frame to the second.
                    col1 = Vector3.mix(backColor, color, backsideFactor1);
                    col2 = Vector3.mix(backColor, color, backsideFactor2);
                } else {
                    col1 = col2;
                }
            }

            // reverseOrder flips the winding of the quad, which decides which side counts as
            // front-facing for face culling.
            if (reverseOrder) {
                qs.addQuad(p1, n1, col1,
                        p2, n2, col2,
                        p22, n22, col2,
                        p12, n12, col1);
            } else {
                qs.addQuad(p12, n12, col1,
                        p22, n22, col2,
                        p2, n2, col2,
                        p1, n1, col1);
            }
        }
    }

    /**
     * Backbones carry no quick-style state; the assert flags such calls when assertions are
     * enabled, and otherwise DISABLED is returned.
     */
    @Override
    public Object3D.QuickStyleState getState(QuickStyle style) {
        assert false;
        return Object3D.QuickStyleState.DISABLED;
    }

    @Override
    public void setState(QuickStyle style, QuickStyleState state) {
        assert false;
    }
}
