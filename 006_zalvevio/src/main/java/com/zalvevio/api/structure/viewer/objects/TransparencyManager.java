/*
 * Gathers triangles from every managed transparent surface into one list, sorts them along the
 * view direction and draws them in a single blended pass. updateOwnedObjects keeps the set of
 * owners in step, attaching or detaching this manager, and each owner hands over its triangles
 * through addPolygons, which replaces whatever it gave before. render decides when the order must
 * be rebuilt: while dragging, only after a large turn of the view. renderImmediateOpenGL
 * recomputes depths, sorts and issues the triangles, and clears the drag state that render keeps.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Polygon3;
import com.zalvevio.api.structure.base.math.ReadableVector3;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.viewer.editors.Context3D;
import com.jogamp.opengl.GL2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class renders all {@link ManagedTransparency} surfaces in one go to get a correct sorting of polygons.
 * 
 */
public class TransparencyManager extends AbstractObject3D {

    /**
     * Compared with one minus the smallest dot product between the stored and current screen axes:
     * a dot of 0.6 gives 0.4, which does not trigger a re-sort, while 0.5 gives 0.5, which does.
     */
    private static final double SORT_POLYGONS_THRESHOLD = 0.4;
    /**
     * Every entry records its owner, so one owner's triangles can be removed or replaced by
     * identity.
     */
    private List<SortablePolygon3> polygons = new ArrayList<SortablePolygon3>();
    /**
     * Set on each dragged frame so that the first frame after the drag re-sorts once.
     */
    private boolean scheduleDirty;
    /**
     * Screen axes captured on the first dragged frame; null means no capture is pending.
     */
    private Vector3 screenUp;
    private Vector3 screenRight;
    private Vector3 screenIn;
    private Set<ManagedTransparency> ownedObjects = new HashSet<ManagedTransparency>();

    public TransparencyManager() {
    }

    /**
     * Works on copies, so the caller's set is not changed. Objects only in the argument get this
     * manager; objects only in the owned set are detached and their triangles dropped. Dirty is
     * set only when something changed.
     */
    public void updateOwnedObjects(Set<ManagedTransparency> managedObjects) {
        Set<ManagedTransparency> newObjects = new HashSet<ManagedTransparency>(managedObjects);
        newObjects.removeAll(ownedObjects);
        newObjects.forEach(mt -> mt.setTransparencyManager(this));
        ownedObjects.addAll(newObjects);
        Set<ManagedTransparency> removedObjects = new HashSet<ManagedTransparency>(ownedObjects);
        removedObjects.removeAll(managedObjects);
        removedObjects.forEach(this::removeManager);
        ownedObjects.removeAll(removedObjects);
        if (removedObjects.size() > 0 || newObjects.size() > 0) {
            setDirty();
        }
    }

    private void removeManager(ManagedTransparency mt) {
        mt.setTransparencyManager(null);
        polygons.removeIf(p -> p.owner == mt);
    }

    @Override
    public String getDisplayName() {
        return "TransparencyManager";
    }

    @Override
    public BoundingBox getBoundingBox(boolean onlyVisibleObjects) {
        return null;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public ShaderType getShaderHint() {
        return ShaderType.PHONG;
    }

    @Override
    public ClippingType getClippingMode() {
        return ClippingType.SURFACE;
    }

    @Override
    public void render(Context3D context3d, AlphaType alphaType) {
        // While dragging, only re-sort when the view has turned past the threshold; re-sort once after dragging.
        if (context3d.isDragging()) {
            // The first dragged frame only records the axes to measure later turns against.
            if (screenUp == null) {
                screenUp = context3d.getSettings().getScreenUp().toVector3();
                screenRight = context3d.getSettings().getScreenRight().toVector3();
                screenIn = context3d.getSettings().getScreenIn().toVector3();
            } else {
                double dev = ReadableVector3.dot(screenUp, context3d.getSettings().getScreenUp());
                dev = Math.min(dev, ReadableVector3.dot(screenRight, context3d.getSettings().getScreenRight()));
                dev = Math.min(dev, ReadableVector3.dot(screenIn, context3d.getSettings().getScreenIn()));
                dev = 1 - dev;
                // With 50000 or more triangles, no re-sort happens mid-drag; the list is re-sorted
                // once the drag ends.
                if (dev > SORT_POLYGONS_THRESHOLD && polygons.size() < 50000) {
                    setDirty();
                }
            }
            scheduleDirty = true;
        } else if (scheduleDirty) {
            setDirty();
        }
        super.render(context3d, alphaType);
    }

    @Override
    public void renderImmediateOpenGL(Context3D context3d) {
        // Clearing these means the next drag captures fresh axes and no extra re-sort is pending.
        scheduleDirty = false;
        screenUp = null;
        screenRight = null;
        screenIn = null;

        context3d.getGl().glMaterialfv(GL2.GL_FRONT, GL2.GL_SPECULAR, new float[] { 1, 1, 1, 1 }, 0);
        OpenGLHelpers.glColor4(context3d.getGl(), new Vector3(1), 1);

        Vector3 screenDir = context3d.getSettings().getScreenIn().toVector3();
        for (SortablePolygon3 p : polygons) {
            // The vertex sum is three times the centroid, and scaling does not change the order.
            // Negating it means the ascending sort puts the triangles farthest along the screen-in
            // direction first.
            p.setDepth(-ReadableVector3.dot(p.getP1().addBy(p.getP2()).addBy(p.getP3()), screenDir));
        }
        Collections.sort(polygons);

        GL2 gl = context3d.getGl();
        gl.glColorMaterial(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
        gl.glEnable(GL2.GL_LIGHTING);
        gl.glEnable(GL2.GL_COLOR_MATERIAL);
        gl.glDisable(GL2.GL_CULL_FACE);
        // Depth writes are off so transparent triangles do not hide each other; blending then
        // layers them in the sorted order.
        gl.glDepthMask(false);
        gl.glEnable(GL2.GL_BLEND);
        gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
        gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
        gl.glBegin(GL2.GL_TRIANGLES);
        Logger.time();
        for (Polygon3 p : polygons) {
            OpenGLHelpers.renderAlphaPolygon(gl, p);
            // Stops at the first GL error and keeps it instead of emitting the remaining
            // triangles.
            if (context3d.inError()) {
                context3d.keepLastError();
                break;
            }
        }
        Logger.time("Moving to GPU");
        gl.glEnd();
        // Restores the depth, culling and blending state that later objects expect.
        gl.glDepthMask(true);
        gl.glEnable(GL2.GL_CULL_FACE);
        gl.glDisable(GL2.GL_BLEND);
    }

    @Override
    public void getIntersection(IntersectionInfo info) {
        throw new IllegalStateException("The TransparencyManager does not support intersections.");
    }

    @Override
    public QuickStyleState getState(QuickStyle style) {
        throw new IllegalStateException("The TransparencyManager does not support getState.");
    }

    @Override
    public void setState(QuickStyle style, QuickStyleState state) {
        throw new IllegalStateException("The TransparencyManager does not support setState.");
    }

    /**
     * Special struct for holding the depth of a Polygon for sorting.
     */
    private final class SortablePolygon3 extends Polygon3 implements Comparable<SortablePolygon3> {
        /**
         * Compared by reference in removeIf, not with equals.
         */
        private final Object3D owner;
        private double depth;

        SortablePolygon3(Polygon3 p, Object3D owner) {
            super(p);
            this.owner = owner;
        }

        private void setDepth(double val) {
            depth = val;
        }

        @Override
        public int compareTo(SortablePolygon3 other) {
            // Ascending by depth; two triangles with equal depth compare as equal, so their order
            // relative to each other is not controlled here.
            return Double.compare(depth, other.depth);
        }
    }

    /**
     * Drops this owner's previous triangles before wrapping the new ones, so an empty list simply
     * removes the owner's triangles.
     */
    public void addPolygons(ManagedTransparency owner, List<Polygon3> plys) {
        polygons.removeIf(p -> p.owner == owner);
        plys.forEach(p -> polygons.add(new SortablePolygon3(p, owner)));
        setDirty();
    }
}
