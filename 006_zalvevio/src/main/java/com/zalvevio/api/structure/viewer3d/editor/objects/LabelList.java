/*
 * Draws a list of text labels, each anchored at a 3D point and turned to face the viewer, all
 * sharing one colour, offset and scale. add and the chaining setters change state and call
 * setDirty. render walks the labels in insertion order and draws each one through the context's
 * text renderer with the view rotation cancelled. viewRotated also calls setDirty because render
 * reads the current rotation matrix. cachedRender skips drawing while the view is being dragged
 * unless showWhileRotating is set.
 */
package com.zalvevio.api.structure.viewer3d.editor.objects;

import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.viewer3d.editor.Context3D;
import com.jogamp.opengl.GL;

import java.util.ArrayList;
import java.util.List;

public final class LabelList extends AbstractObject3D {
    private final List<LabelItem> labels = new ArrayList<>();
    private Vector3 color = OpenGLHelpers.WHITE_COLOR;
    /**
     * Passed to draw3D after the rotation is cancelled, so it shifts the text from its anchor
     * along screen-aligned axes rather than world axes.
     */
    private Vector3 offset = new Vector3(0.3f, 0, 6.5f);
    private float scale = 0.05f;
    private boolean showWhileRotating = false;

    public LabelList add(Vector3 position, String text) {
        this.labels.add(new LabelItem(position, text));
        this.setDirty();
        return this;
    }

    public LabelList setScale(float scale) {
        this.scale = scale;
        this.setDirty();
        return this;
    }

    public LabelList setOffset(Vector3 offset) {
        this.offset = offset;
        this.setDirty();
        return this;
    }

    public LabelList showWhileRotating(boolean showWhileRotating) {
        this.showWhileRotating = showWhileRotating;
        this.setDirty();
        return this;
    }

    @Override
    public String getDisplayName() {
        return "LabelList";
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public void render(Context3D context3D) {
        // Fog is switched off for the whole loop and back on after it, so these two calls must
        // stay paired around all labels.
        context3D.temporaryDisableFog();
        // One colour serves every label; its alpha comes from getAlpha and takes effect through
        // the blending enabled on the next line.
        context3D.getTextRenderer().setColor((float)this.color.getX(), (float)this.color.getY(), (float)this.color.getZ(), this.getAlpha());
        context3D.getGl().glEnable(GL.GL_BLEND);
        for (LabelItem label : this.labels) {
            // Push and pop bracket each label so that its translation and rotation undo apply to
            // that label only.
            context3D.getGl().glPushMatrix();

            String text = label.text;

            context3D.getGl().glTranslatef((float) label.position.getX(), (float) label.position.getY(), (float) label.position.getZ());
            // undo the rotation of the OpenGL matrix stack to always show with final size
            context3D.getGl().glMultMatrixd(MutableMatrix4.transpose(context3D.getSettings().getRotationMatrix()).getElements(), 0);
            context3D.getTextRenderer().begin3DRendering();
            context3D.getTextRenderer().draw3D(text, (float) this.offset.getX(), (float) this.offset.getY(), (float) this.offset.getZ(), this.scale);
            context3D.getTextRenderer().end3DRendering();
            context3D.getTextRenderer().flush();
            context3D.getGl().glPopMatrix();
        }
        context3D.temporaryReenableFog();
    }

    @Override
    public BoundingBox getBoundingBox(boolean onlyVisibleObjects) {
        return null;
    }

    @Override
    public void getIntersection(IntersectionInfo info) {
        //do nothing on purpose
    }

    @Override
    public void viewRotated() {
        this.setDirty();
    }

    @Override
    public void cachedRender(Context3D context3D, AlphaType alphaType) {
        // While the context reports dragging and showWhileRotating is false, nothing is drawn, not
        // even through the superclass.
        if (context3D.isDragging() && !this.showWhileRotating) {
            return;
        }
        super.cachedRender(context3D, alphaType);
    }

    public LabelList setLabelColor(Vector3 color) {
        this.color = color;
        this.setDirty();
        return this;
    }

    public Vector3 getLabelColor() {
        return this.color;
    }

    private static class LabelItem {
        private Vector3 position;
        private String text;

        private LabelItem(Vector3 position, String text) {
            this.position = position;
            this.text = text;
        }
    }

}
