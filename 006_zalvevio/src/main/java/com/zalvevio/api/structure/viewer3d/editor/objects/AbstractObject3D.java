/*
 * Base for scene objects; it caches each object's drawing in an OpenGL display list. cachedRender
 * compiles the subclass's render into a list once through createDisplayList, then replays that
 * list. setDirty, which is called on alpha, visibility or subclass changes, makes the next
 * cachedRender delete the list and compile a new one. displayList is -1 when no list exists yet,
 * -2 when compiling failed and the bounding box is drawn instead, and otherwise a GL list name.
 * delete only marks the object; destroy releases its GL resources.
 */
package com.zalvevio.api.structure.viewer3d.editor.objects;

import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.viewer3d.editor.Context3D;
import com.jogamp.opengl.GL2;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Provide default implementation to a few of the interface methods
 */
public abstract class AbstractObject3D implements Object3D {
    private static final boolean NO_DISPLAYLISTS = false;

    /**
     * Used to keep track of when the cache object for an object has become out of date
     */
    private boolean dirty;

    /**
     * The alpha for this object
     */
    private float alpha = 1.0f;

    /**
     * Should this object be seen?
     */
    private boolean visible = true;

    /**
     * used to keep track of objects that should be cleaned out
     */
    private boolean markedForDelete;

    /**
     * OpenGL display list that can contain an object to be rendered
     */
    private int displayList = -1;

    /**
     * The change listeners to this object
     */
    private List<ChangeListener> listeners = new ArrayList<>();

    @Override
    public ShaderType getShaderHint() {
        return ShaderType.NONE;
    }


    @Override
    public abstract BoundingBox getBoundingBox(boolean onlyVisibleObjects);

    /**
     * Mark this object as dirty
     */
    protected final void setDirty() {
        // Listeners are told only when the flag goes from clean to dirty, so several changes
        // between two renders send one event.
        if (!dirty)
            sendChangeEvent(new ChangeEvent(this));
        dirty = true;
    }

    public final float getAlpha() {
        return alpha;
    }

    public final void setAlpha(float alpha) {
        this.alpha = alpha;
        setDirty();
    }

    public boolean isTransparent() {
        // Alpha decides which render pass draws the object; below 1 it goes to the transparent
        // pass.
        return alpha < 1.0f;
    }

    @Override
    public void viewRotated() {
        // NOP
    }

    @Override
    public void destroy(Context3D c) {
        releaseOpenGLResources(c);
    }

    @Override
    public void releaseOpenGLResources(Context3D c) {
        // The -2 marker is not a GL list name and is left in place here, so an object that failed
        // to compile keeps drawing its bounding box even after later changes.
        if (displayList != -1 && displayList != -2) {
            c.getGl().glDeleteLists(displayList, 1);
            displayList = -1;
        }
    }

    private void drawBoundingBox(Context3D context3D) {
        // Lighting and colour material are turned off so the wireframe draws in flat colour, then
        // both are turned back on unconditionally.
        context3D.getGl().glDisable(GL2.GL_LIGHTING);
        context3D.getGl().glDisable(GL2.GL_COLOR_MATERIAL);
        BoundingBox bb = getBoundingBox(false);
        // Subclasses may return null (Label does); then nothing is drawn.
        if (bb != null) {
            com.zalvevio.api.structure.viewer.objects.OpenGLHelpers.drawWireFrameBox(context3D.getGl(), bb.getFrom(),
                    bb.getTo());
        }
        context3D.getGl().glEnable(GL2.GL_LIGHTING);
        context3D.getGl().glEnable(GL2.GL_COLOR_MATERIAL);
    }

    @Override
    public void cachedRender(Context3D context3D, AlphaType alphaType) {
        boolean shouldDraw = isVisible() && !markedForDelete;
        // Each object is drawn in exactly one pass: alpha 0.5 draws in TRANSPARENT and is skipped
        // in OPAQUE. Any other alpha type draws nothing.
        shouldDraw = shouldDraw && ((alphaType == AlphaType.TRANSPARENT && isTransparent()) ||
                (alphaType == AlphaType.OPAQUE && !isTransparent()));
        if (shouldDraw) {
            if (dirty) {
                // Dirty only frees the old list here; the new one is compiled lazily a few lines
                // below, in the same call.
                releaseOpenGLResources(context3D);
                dirty = false;
            }
            if (displayList == -2) {
                // cache one was in place but results in an error
                drawBoundingBox(context3D);
            } else {
                // The shader hint is set before the list is compiled or called, so it applies to
                // both.
                context3D.setShaderHint(getShaderHint());
                if (displayList == -1) {
                    createDisplayList(context3D);
                }
                context3D.getGl().glCallList(displayList);
            }
        }
    }

    /**
     * Sets up an openGL list
     *
     * @param c
     */
    private void createDisplayList(Context3D c) {
        // glGenLists returns 0 when it cannot allocate a list.
        displayList = c.getGl().glGenLists(1);
        if (displayList == 0) {
            displayList = -2;
            Logger.clcWarn("Unable to create display list for: " + this);
        } else {
            boolean inError = false;
            try {
                c.getGl().glNewList(displayList, GL2.GL_COMPILE);
                // In GL_COMPILE mode, render's GL calls are recorded into the list instead of
                // drawn; glCallList in cachedRender plays them back.
                render(c);
                if (c.inError()) {
                    inError = true;
                    while (c.inError()) {
                        // print out all
                    }
                    c.keepLastError();
                }
            } finally {
                // Get ready for possible error in the end call
                c.getGl().glEndList();
                if (c.inError() || inError) {
                    Logger.clcWarn("Releasing OpenGL resources");
                    // Deletes the half-built list before switching to the -2 bounding-box
                    // fallback.
                    releaseOpenGLResources(c);
                    Logger.clcWarn("Object3D OpenGL Error: " + c.getLastError() + " for " + this);
                    displayList = -2; // fallback bb draw
                    c.keepLastError();
                }
            }
        }
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        // Null is ignored. The same listener added twice is stored twice and notified twice.
        if (listener == null)
            return;
        listeners.add(listener);
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    protected void sendChangeEvent(ChangeEvent event) {
        listeners.forEach(l -> l.stateChanged(event));
    }

    @Override
    public final void setVisible(boolean value) {
        this.visible = value;
        // Every visibility change sends a VisibilityChangedEvent, plus an ordinary change event if
        // the object was clean.
        sendChangeEvent(new VisibilityChangedEvent(this));
        setDirty();
    }

    @Override
    public void delete() {
        // Only marks the object; a parent CompositeObject3D's removeDeadObjects later calls
        // destroy and drops it.
        markedForDelete = true;
    }

    @Override
    public final boolean isMarkedForDelete() {
        return markedForDelete;
    }

    @Override
    public final boolean isVisible() {
        return visible;
    }
}
