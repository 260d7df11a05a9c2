package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.datatypes.SelectableAtom;
import com.zalvevio.api.structure.base.datatypes.events.EventListener;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.viewer.editors.Context3D;
import com.zalvevio.api.structure.viewer.editors.PropertyDisplayer;
import com.zalvevio.api.structure.viewer.editors.VisualizationSettings;

import java.util.List;
import java.util.Set;

/**
 * Node of the 3D scene tree, covering rendering, picking, selection, quick styles, transparency
 * ordering and GL resource lifetime.
 */
public interface Object3D {

    // display aspects
    public enum QuickStyle {

        WIREFRAME, STICK, SPACE_FILLING, BACKBONE, SURFACE, LABEL, BALL_AND_STICK, HYDROGEN_BONDS;
        /**
         * The atom-drawing styles only; BACKBONE, SURFACE, LABEL and HYDROGEN_BONDS are excluded.
         * A new array is returned on each call.
         */
        static QuickStyle[] getSimpleStyles() {
            return new QuickStyle[]{WIREFRAME, STICK, SPACE_FILLING, BALL_AND_STICK};
        }
    }

    public static enum QuickStyleState {

        /**
         * Implementations such as NucleicAcidChain accept only ON and OFF in setState.
         */
        DISABLED, PARTIAL, ON, OFF
    };

    void addVisibilityListener(EventListener<? super AbstractObject3D.VisibilityChangedEvent> listener);

    void removeVisibilityListener(EventListener<? super AbstractObject3D.VisibilityChangedEvent> listener);

    /**
     * the parent for this object. when adding objects to the object tree, the parent of the added object should be
     * updated.
     *
     * @return parent of this object
     */
    public Object3D getParent(); // may only be used internally in the sc. not exported to render pipeline.

    /**
     * Callers adding an object to the tree should set its parent here.
     */
    public void setParent(Object3D parent);

    /**
     * return the shader hint.
     *
     * @return the shader hint
     */
    public ShaderType getShaderHint();

    public static enum ShaderType {

        NONE, PHONG, IMPOSTER, BINDINGSITE_SURFACE
    }

    /**
     * Clipping mode for the object
     */
    public static enum ClippingType {

        /**
         * Surfaces are clipped in every mode except NO_CLIPPING_MODE.
         */
        SURFACE {

            @Override
            public boolean doClipObject(VisualizationSettings.ClippingMode die) {
                return die != VisualizationSettings.ClippingMode.NO_CLIPPING_MODE;
            }
        },
        /**
         * Macromolecules are clipped only when surfaces and macromolecules are both clipped.
         */
        MACROMOLECULE {

            @Override
            public boolean doClipObject(VisualizationSettings.ClippingMode die) {
                return die == VisualizationSettings.ClippingMode.SURFACE_AND_MACROMOLECULES_CLIPPING_MODE;
            }
        },
        OTHER;

        /**
         * The default, used by OTHER, never clips.
         */
        public boolean doClipObject(VisualizationSettings.ClippingMode die) {
            return false;
        }
    }

    public ClippingType getClippingMode();

    /**
     * is this object part of the project tree. quick styles should operate on these.
     *
     * @return true if part
     */
    public boolean isInProjectTree();

    public void setInProjectTree(boolean b);

    /**
     * Returns the name associated with the entity on the rendered 3d view
     *
     * @return the name to display.
     */
    public String getDisplayName();

    public BoundingBox getBoundingBox(boolean onScreen);

    public void setDirty();

    public float getAlpha();

    public void setAlpha(float alpha);

    public boolean isTransparent();

    /**
     * must be called by parent whenever the view is rotated. this is mostly for imposters.
     */
    public void viewRotated();

    public void destroy(Context3D context);

    /**
     * Frees GL resources only; the object may rebuild them on the next render.
     */
    public void releaseOpenGLResources(Context3D context);

    /**
     * add the internals of this Object3D, its subsurfaces and molecules to a global list. all objects recursively add
     * their transparent children. transparent objects should be handled specially elsewhere.
     *
     * @param out
     *
     */
    public void addToTransparentObjects(List<Object3D> out);
    public void drawBoundingBox(final Context3D context3D);
    /**
     * Adds hits to info; implementations may skip themselves when hidden.
     */
    public void getIntersection(IntersectionInfo info);

    public static enum AlphaType {

        /**
         * Lets transparent and opaque content be drawn in separate passes.
         */
        ONLY_TRANSPARENT, ONLY_OPAQUE, ALL
    };

    /**
     * render method, suitable for subclasses. for objects without transparency, this just calls render opengl.
     *
     * Transformation matrix for the object. The context should contain model and view matrixes for the object.
     *
     * @param context context provided by rendering engine
     * @param alphaType
     */
    public void render(Context3D context, AlphaType alphaType);
    public void renderImmediateOpenGL(Context3D context3d);

    /**
     * sets the visible flag.
     *
     * @param b true iff object should be visible
     */
    public void setVisible(boolean b);

    /**
     * return the state of a given quickstyle state. quickstates are those seen in the quickstate toolbar.
     *
     * @param style quickstyle of interest
     * @return the state of the quick style
     */
    public QuickStyleState getState(QuickStyle style);

    /**
     * returns all enabled quick styles for the object that are set by quick style buttons.
     *
     * @return this objects enabled quick styles set from quick buttons, except for the unbound style.
     */
    public Set<QuickStyle> getEnabledQuickStyles();

    /**
     * Implementations may assert that state is ON or OFF.
     */
    public void setState(QuickStyle style, QuickStyleState state);
    public void clearQuickStyleStates();

    public void delete();
    public void deleteWithChildren();

    public boolean isMarkedForDelete();

    /**
     * adds this object to selection, if contained within radius of center.
     *
     * @param center center of point
     * @param radius radius around point
     * @param out list to add selected object to.
     */
    public void addToSelection(Vector3 center, double radius, Set<SelectableAtom> out);

    /**
     * return the visibility of the object.
     *
     * @return visible
     */
    public boolean isVisible();

    /**
     * reacts to hydrogen view changes by update objects if necessary.
     */
    public void hydrogenViewChanged();

    /**
     * return true if the object is created as a guest for some other object. for example a surface on a molecule.
     *
     * @return true for guests created.
     */
    public boolean isGuestObject();

    /**
     * object3d's can be owned by objects of different types. Residues, Structures and other objects within CLC SDK.
     *
     * @param owner the owner of the object.
     */
    public void setOwner(ClcObject owner);

    /**
     * return the owner for this object, or null if none is set.
     *
     * @return the owner
     */
    public ClcObject getOwner();

    /**
     * return the order of an object. low return value indicate that the object is should be rendered last. highest
     * value signifies, that the object should be rendered first.
     *
     * This is an optimization for transparency.
     *
     * @return the order of this object
     */
    public int getOrder();
    /**
     * Higher values render first; this ordering serves transparency.
     */
    public void setOrder(int order);
    
    public void updateName();

    // misc method for debugging. do not export these to the general viewer
    public void dumpDebug(String prefix);

    public void displayProperty(PropertyDisplayer pd);

    /**
     * copy the quick style from another object to this one. note that it is possible to copy colorings from for example the
     * surfaces, but this may be handled differently in the final implementation.
     *
     * @param target the Object3D to copy the Quick Style parameters from
     * @param copyVisibility whether the visibility is copied too
     */
    public void copyQuickStyleFrom(Object3D target, boolean copyVisibility);
}
