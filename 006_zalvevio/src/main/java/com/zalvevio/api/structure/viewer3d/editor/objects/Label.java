/*
 * Text label placed at a 3D point and drawn with the context's text renderer through
 * OpenGLHelpers.renderLabel. Every setter, and each view rotation, marks it dirty, so its display
 * list is rebuilt on the next draw and the text keeps up with the view. It always counts as
 * transparent, so only the transparent pass draws it, and it has no bounding box and no pick hits.
 * While the view is being dragged it is skipped unless showWhileRotating is set.
 */
package com.zalvevio.api.structure.viewer3d.editor.objects;

import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.viewer3d.editor.Context3D;
import com.jogamp.opengl.GL2;

public final class Label extends AbstractObject3D {
    private Vector3 color = OpenGLHelpers.WHITE_COLOR;
    private Vector3 offset = new Vector3(0.3f, 0, 6.5);
    private float scale = 0.05f;
    private boolean showWhileRotating = false;
    private String text;
    private Vector3 position;

    public Label(Vector3 position, String text) {
        // Assertions run only with -ea; otherwise null text is accepted.
        assert text != null;
        this.position = position;
        this.text = text;
    }

    public void setText(String text) {
        assert text != null;
        // setDirty fires the change event before the new text is stored, so listeners still see
        // the old text.
        setDirty();
        this.text = text;
    }

    public Label setScale(float scale) {
        this.scale = scale;
        setDirty();
        return this;
    }

    public Label setOffset(Vector3 offset) {
        this.offset = offset;
        setDirty();
        return this;
    }


    public Label setPosition(Vector3 position) {
        this.position = position;
        setDirty();
        return this;
    }

    public Label showWhileRotating(boolean showWhileRotating) {
        this.showWhileRotating = showWhileRotating;
        setDirty();
        return this;
    }


    @Override
    public String getDisplayName() {
        return "Label";
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override
    public boolean isTransparent() {
        // Overrides the alpha check, so even a fully opaque label is drawn only in the transparent
        // pass.
        return true;
    }

    @Override
    public void render(Context3D context3D) {
        // Fog is paused only for a non-black background; a zero-length colour (black) leaves fog
        // on while the label draws.
        if (context3D.getSettings().getBackgroundColor().length() > 0) {
            context3D.temporaryDisableFog();
        }
        context3D.getGl().glEnable(GL2.GL_BLEND);
        context3D.getTextRenderer().setColor((float) color.getX(), (float) color.getY(), (float) color.getZ(), getAlpha());
        OpenGLHelpers.renderLabel(context3D, text, position, offset, scale);
        if (context3D.getSettings().getBackgroundColor().length() > 0) {
            context3D.temporaryReenableFog();
        }
    }

    @Override
    public BoundingBox getBoundingBox(boolean onlyVisibleObjects) {
        // No extent: the label adds nothing to its parent's bounding box, and the base class draws
        // no fallback box for it.
        return null;
    }

    @Override
    public void getIntersection(IntersectionInfo info) {

    }

    @Override
    public void viewRotated() {
        // Each rotation forces the list to recompile on the next draw.
        setDirty();
    }

    @Override
    public void cachedRender(Context3D context3d, AlphaType alphaType) {
        // Returning before super skips both clearing the dirty flag and rebuilding the list while
        // dragging.
        if (context3d.isDragging() && !showWhileRotating)
            return;
        super.cachedRender(context3d, alphaType);
    }

    public Label setLabelColor(Vector3 cs) {
        this.color = cs;
        setDirty();
        return this;
    }

    public Vector3 getLabelColor() {
        return color;
    }
}
