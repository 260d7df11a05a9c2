/*
 * Collects coloured line segments and draws them in one GL_LINES batch with lighting and colour
 * material switched off, so each segment shows its own flat colour. addLine appends in order and
 * marks the object dirty. setColor replaces every segment with a copy that keeps its endpoints but
 * takes the new colour.
 */
package com.zalvevio.api.structure.viewer3d.editor.objects;

import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.viewer3d.editor.Context3D;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class LineList extends AbstractObject3D {
    private List<Line> lines = new ArrayList<>();

    public LineList addLine(Vector3 from, Vector3 to, Vector3 color) {
        this.lines.add(new Line(from, to, color));
        this.setDirty();
        return this;
    }

    @Override
    public String getDisplayName() {
        return "LineList";
    }

    @Override
    public String toString() {
        return this.getDisplayName();
    }

    @Override
    public void render(Context3D context3D) {
        context3D.getGl().glDisable(GL2.GL_LIGHTING);
        context3D.getGl().glDisable(GL2.GL_COLOR_MATERIAL);
        // Each segment emits its colour before its two vertices, so both ends take that colour,
        // and the vertex count stays even as GL_LINES needs.
        context3D.getGl().glBegin(GL.GL_LINES);
        GL2 gl = context3D.getGl();
        for (Line l : this.lines) {
            com.zalvevio.api.structure.viewer.objects.OpenGLHelpers.glColor3(gl, l.color);
            com.zalvevio.api.structure.viewer.objects.OpenGLHelpers.glVertex3(gl, l.from);
            com.zalvevio.api.structure.viewer.objects.OpenGLHelpers.glVertex3(gl, l.to);
        }
        context3D.getGl().glEnd();
        // Lighting and colour material are switched on afterwards whatever their state was before
        // the call.
        context3D.getGl().glEnable(GL2.GL_LIGHTING);
        context3D.getGl().glEnable(GL2.GL_COLOR_MATERIAL);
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

    public void setColor(Vector3 color) {
        // Line is immutable, so recolouring builds new Line objects into a fresh ArrayList; an
        // empty list stays empty but the object is still marked dirty.
        this.lines = this.lines.stream().map(l -> l.getLineWithColor(color)).collect(Collectors.toCollection(ArrayList::new));
        this.setDirty();
    }

    private final static class Line {
        private final Vector3 from;
        private final Vector3 to;
        private final Vector3 color;

        Line(Vector3 from, Vector3 to, Vector3 color) {
            this.from = from;
            this.to = to;
            this.color = color;
        }

        Line getLineWithColor(Vector3 newColor) {
            return new Line(this.from, this.to, newColor);
        }
    }
}
