/*
 * Shows a positional restraint as a translucent sphere of the given radius at constraintCenter,
 * plus a red line from the ligand atom's position to that centre. The constructor fixes the look:
 * green at alpha 0.3, or red at alpha 0.6 when isStrained. The object takes no part in picking and
 * quick styles.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.viewer.editors.Context3D;
import com.jogamp.opengl.GL2;

public class FixedPositionConstraint3D extends AbstractObject3D {

    private Vector3 constraintCenter;
    private float radius;
    private Vector3 color = new Vector3(0.0, 1.0, 0.0);
    private Vector3 ligandAtomCenter;

    public FixedPositionConstraint3D(Vector3 constraintCenter, float radius, Vector3 ligandAtomCenter, boolean isStrained) {
        this.constraintCenter = constraintCenter;
        this.radius = radius;
        // alpha is inherited; the strained branch below overrides both it and color.
        alpha = 0.3f;
        this.ligandAtomCenter = ligandAtomCenter;
        if (isStrained) {
            color = new Vector3(1.0, 0.0, 0.0);
            alpha = 0.6f;
        }
    }

    public Vector3 getConstraintCenter() {
        return constraintCenter;
    }

    public void setConstraintCenter(Vector3 center) {
        this.constraintCenter = center;
        // Position and radius changes mark the object dirty so the sphere is redrawn in its new
        // place and size.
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
        return "Constraint";
    }

    public String toString() {
        return getDisplayName();
    }

    @Override
    public void renderImmediateOpenGL(Context3D context3D) {
        GL2 gl = context3D.getGl();

        // Blending is on for the translucent sphere. The displacement line is drawn after it,
        // fully opaque.
        gl.glEnable(GL2.GL_BLEND);
        OpenGLHelpers.glColor4(gl, getColor(), alpha);
        gl.glLineWidth(1.1f);
        Utils3D.createIcoSphere(gl, constraintCenter, radius, 2, false);

        Vector3 displacementLineColor = new Vector3(1.0, 0.0, 0.0);
        OpenGLHelpers.glColor4(gl, displacementLineColor, 1.0f);
        gl.glBegin(GL2.GL_LINES);
        OpenGLHelpers.glVertex3(gl, ligandAtomCenter);
        OpenGLHelpers.glVertex3(gl, constraintCenter);
        gl.glEnd();

        // Leaves lighting and colour material enabled and blending disabled, whatever their state
        // was before the call.
        gl.glEnable(GL2.GL_LIGHTING);
        gl.glEnable(GL2.GL_COLOR_MATERIAL);
        gl.glDisable(GL2.GL_BLEND);
    }

    @Override
    public BoundingBox getBoundingBox(boolean onlyVisibleObjects) {
        if (onlyVisibleObjects && !isVisible()) {
            return null;
        }
        // The box is centred on the ligand atom, not on the constraint centre, and its size comes
        // from the sphere radius.
        return BoundingBox.create(ligandAtomCenter, getRadius());
    }

    @Override
    public void getIntersection(IntersectionInfo info) {

    }

    @Override
    public QuickStyleState getState(QuickStyle style) {
        // Quick styles do not apply; the state is always reported as DISABLED and setState ignores
        // changes.
        return QuickStyleState.DISABLED;
    }

    @Override
    public void setState(QuickStyle style, QuickStyleState state) {

    }

    public Vector3 getColor() {
        return color;
    }

    public void setColor(Vector3 color) {
        // Does not mark the object dirty; render reads the colour through getColor on each call.
        this.color = color;
    }
}
