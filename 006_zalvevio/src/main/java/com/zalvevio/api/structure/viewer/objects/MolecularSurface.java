/*
 * Builds a triangle mesh over a set of atoms with MolecularSurfaceBuilder, or takes ready-made
 * triangles for a binding site, and draws it with immediate-mode OpenGL calls. The factory methods
 * decide whether the parent Molecule3D is kept, which setSurfaceColorScheme needs to rebuild the
 * mesh. render decides whether a transparent surface must be marked dirty while the user drags,
 * then hands over to the base class. renderImmediateOpenGL clears that drag state, sorts triangles
 * by depth when alpha is below 1, and emits them. Once a TransparencyManager is set, the manager
 * receives the triangles, this object stops drawing them itself, and dirtiness is forwarded to it.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Polygon3;
import com.zalvevio.api.structure.base.math.ReadableVector3;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.base.utils.MiscUtils;
import com.zalvevio.api.structure.viewer.editors.ColorScheme;
import com.zalvevio.api.structure.viewer.editors.Context3D;
import com.zalvevio.api.structure.viewer.editors.DefaultDrawingStyles;
import com.zalvevio.api.structure.viewer.editors.DrawingStyle;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import java.util.List;

public class MolecularSurface extends AbstractObject3D implements SurfaceColorSchemeSupport, ManagedTransparency {

    // how far the view may turn while dragging before the polygons are resorted
    // 0 - we resort on every single mouse drag, larger values need a larger change of view
    private static final double SORT_POLYGONS_THRESHOLD = 0.4;

    protected String displayName = "";
    protected List<Polygon3> polygons;

    private ColorScheme surfaceColorScheme = ColorScheme.ID;
    /**
     * Null for surfaces from the other factories, which turns setSurfaceColorScheme into a warning
     * with no effect.
     */
    private Molecule3D parent3d; // can only be used if created through create(Molecule3D)

    // the shader can be hinted - this is only valid if isBindingSiteSurface
    private boolean scheduleDirty;
    /**
     * Set only by createForBindingSite. It picks the shader hint and the alpha-polygon drawing
     * path, and keeps the surface out of transparency management.
     */
    private boolean isBindingSiteSurface;

    /**
     * Snapshot of the screen axes at the start of a drag. They are nulled after each immediate
     * render so the next drag captures a fresh baseline.
     */
    private Vector3 screenUp, screenRight, screenIn;

    /**
     * Starts fully opaque. The polygon list is kept as given and is the same list later handed to
     * the transparency manager and returned by getTriangles.
     */
    protected MolecularSurface(String name, List<Polygon3> polygons) {
        this.alpha = 1.0f;
        this.displayName = name;
        this.polygons = polygons;
    }

    @Override
    public Object3D.ShaderType getShaderHint() {
        return isBindingSiteSurface ? Object3D.ShaderType.BINDINGSITE_SURFACE : Object3D.ShaderType.PHONG; // no other can be hinted
    }

    @Override
    public ClippingType getClippingMode() {
        return ClippingType.SURFACE;
    }

    /* static constructors */

    static MolecularSurface create(final String name, final Molecule3D parent3d, ColorScheme cs) {
        Logger.time();

        // build the surface(s)
        MolecularSurfaceBuilder msr = new MolecularSurfaceBuilder(parent3d.getAtoms(), parent3d.getColorID(), cs);
        final List<Polygon3> polygons = msr.getPolygons();

        Logger.time("Building Surface");

        MolecularSurface m = new MolecularSurface(name, polygons);
        m.parent3d = parent3d;
        m.surfaceColorScheme = cs;
        return m;
    }

    /**
     * No parent is stored, so the color scheme chosen here cannot be changed afterwards.
     */
    public static MolecularSurface create(final String name, final List<Atom> atoms, ColorScheme colorScheme, int colorID) {
        Logger.time();

        // build the surface(s)
        MolecularSurfaceBuilder msr = new MolecularSurfaceBuilder(atoms, colorID, colorScheme);
        final List<Polygon3> polygons = msr.getPolygons();

        Logger.time("Building Surface from atom list");

        MolecularSurface m = new MolecularSurface(name, polygons);
        m.surfaceColorScheme = colorScheme;
        return m;
    }

    /**
     * Creates a MolecularSurface for a binding site using the provided polygons
     * @param name name of object
     * @param polygons the triangles
     * @param cs the color scheme
     * @return a new MolecularSurface object
     */
    public static MolecularSurface createForBindingSite(String name, List<Polygon3> polygons, ColorScheme cs) {
        // The triangles are used as passed, with no build step.
        final MolecularSurface m = new MolecularSurface(name, polygons);
        m.isBindingSiteSurface = true;
        m.surfaceColorScheme = cs;
        return m;
    }
// standard 3D functions

    /**
     * Returns the name of the molecular surface, might not be unique
     * @return string for display in GUI
     */
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String s) {
        this.displayName = s;
    }

    /**
     * Returns null when only visible objects count and this one is hidden, or when there are no
     * triangles. Otherwise it grows the box by all three vertices of every triangle.
     */
    public BoundingBox getBoundingBox(boolean onlyVisibleObjects) {
        if (onlyVisibleObjects && !isVisible())
            return null;

        if (this.polygons.size() == 0) {
            return null;
        }
        BoundingBox b = new BoundingBox();

        for (Polygon3 p : this.polygons) {
            b.expandBoundingBox(p.getP1());
            b.expandBoundingBox(p.getP2());
            b.expandBoundingBox(p.getP3());
        }
        return b;
    }

    /**
     * Does nothing; view changes are detected in render by comparing screen axes.
     */
    public void viewRotated() {

    }

    public void render(Context3D context3d, AlphaType alphaType) {
        if (!isVisible())
            return;

        // surfaces held by a transparency manager are not rendered here
        if (transparencyManager != null)
            return;

        // a small optimization
        // while rotating, check if we are rotating so much that the surface need to be recomputed.
        // if not don't mark object as dirty
        if (isTransparent()) {
            // The first dragging frame only stores the axes; later frames measure how far the view
            // has turned since then.
            if (context3d.isDragging()) {
                if (screenUp == null) {
                    screenUp = context3d.getSettings().getScreenUp().toVector3();
                    screenRight = context3d.getSettings().getScreenRight().toVector3();
                    screenIn = context3d.getSettings().getScreenIn().toVector3();
                } else {
                    // Example: dots of 0.9, 0.7 and 0.95 give a minimum of 0.7, so dev is 0.3 and
                    // nothing is resorted. A minimum of 0.5 gives 0.5 and marks the surface dirty.
                    double dev = ReadableVector3.dot(screenUp, context3d.getSettings().getScreenUp());
                    dev = Math.min(dev, ReadableVector3.dot(screenRight, context3d.getSettings().getScreenRight()));
                    dev = Math.min(dev, ReadableVector3.dot(screenIn, context3d.getSettings().getScreenIn()));
                    // 0 - the same
                    // 1.0 90 degrees
                    dev = 1 - dev;
                    if (dev > SORT_POLYGONS_THRESHOLD)
                        setDirty();
                }
                // Once dragging stops, the else branch below marks the surface dirty so it is
                // sorted for the final view.
                scheduleDirty = true;
            } else if (scheduleDirty)
                setDirty();
        }
        super.render(context3d, alphaType);
    }

    /**
     * Renders the surface - should not be called outside OpenGL thread
     */
    public void renderImmediateOpenGL(Context3D context3d) {
        // The drag baseline and pending flag are reset here, so a drawn surface starts the next
        // drag clean.
        scheduleDirty = false;
        screenUp = null;
        screenRight = null;
        screenIn = null;

        GL2 gl = context3d.getGl();
        // White specular highlight on front faces.
        gl.glMaterialfv(GL.GL_FRONT, GL2.GL_SPECULAR,
                new float[]{1.0f, 1.0f, 1.0f, 1.0f}
                , 0);

        // Current color is set to opaque white before any triangle is emitted.
        OpenGLHelpers.glColor4(context3d.getGl(), new Vector3(1.0), 1.0f);

        List<Polygon3> drawnPolygons = this.polygons;

        // collection gets sorted back-to-front
        if (alpha < 1.0) {
            Vector3 screenDir = context3d.getSettings().getScreenIn().toVector3();
            // The key is minus the projection of the summed vertices, three times the centroid,
            // onto the screen-in direction. The factor of three leaves the order unchanged.
            // Example: centroid depths 2 and 5 give keys -6 and -15.
            MiscUtils.sortList(drawnPolygons, p -> -ReadableVector3.dot(p.getP1().addBy(p.getP2()).addBy(p.getP3()), screenDir));
        }

        DrawingStyle style = DefaultDrawingStyles.getMolecularSurfaceStyle();

        // old-fashion rendering
        gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
        gl.glEnable(GL2.GL_LIGHTING);
        gl.glEnable(GL2.GL_COLOR_MATERIAL);
        // Culling is off so both sides of each triangle show; it is switched back on after glEnd.
        gl.glDisable(GL.GL_CULL_FACE);

        if (isTransparent()) {
            gl.glDepthMask(true);
            gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        }

        // The debug-mesh setting forces line mode whatever the drawing style is.
        if (style.getStyle() == DrawingStyle.Style.WIREFRAME || context3d.doDebugMeshes()) {
            gl.glLineWidth(1.0f);
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
            gl.glBegin(GL.GL_TRIANGLES);
        } else if (style.getStyle() == DrawingStyle.Style.DOT) {
            gl.glPointSize(1.0f);
            gl.glBegin(GL.GL_POINTS);
        } else {
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
            gl.glBegin(GL.GL_TRIANGLES);
        }
        Logger.time();

        for (Polygon3 p : drawnPolygons) {

            // Binding-site surfaces use the alpha-polygon helper only when shaders are active;
            // every other case passes the object alpha.
            if (this.isBindingSiteSurface && context3d.useShaders())
                OpenGLHelpers.renderAlphaPolygon(gl, p);
            else
                OpenGLHelpers.renderPolygon(gl, p, this.alpha);
            // Stops at the first GL error and keeps it. glEnd below still closes the begun
            // primitive.
            if (context3d.inError()) {
                context3d.keepLastError();
                break;
            }
        }
        Logger.time("Moving to GPU");
        gl.glEnd();
        // back to default:
        if (this.isTransparent())
            gl.glDepthMask(true);
        // Restores the culling disabled before glBegin.
        gl.glEnable(GL.GL_CULL_FACE);

    }

    @SuppressWarnings("unused")
    private void renderNormals(Context3D context3d) {
        // DEBUG: render normals

        GL2 gl = context3d.getGl();

        gl.glDisable(GL2.GL_LIGHTING);
        gl.glDisable(GL2.GL_COLOR_MATERIAL);
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
        gl.glLineWidth(2.0f);
        gl.glBegin(GL.GL_LINES);
        for (int i = 0; i < polygons.size(); i++) {
            // Each vertex normal is drawn as a segment 0.8 units long, red at P1, blue at P3 and
            // green at P2.
            final float l = 0.8f;

            OpenGLHelpers.glColor4(gl, new Vector3(1.0, 0.0, 0.0), 1.0f);
            OpenGLHelpers.glVertex3(gl, polygons.get(i).getP1());
            OpenGLHelpers.glVertex3(gl, polygons.get(i).getP1().addBy(polygons.get(i).getN1().multiplyBy(l)));

            OpenGLHelpers.glColor4(gl, new Vector3(0.0, 0.0, 1.0), 1.0f);

            OpenGLHelpers.glVertex3(gl, polygons.get(i).getP3());
            OpenGLHelpers.glVertex3(gl, polygons.get(i).getP3().addBy(polygons.get(i).getN3().multiplyBy(l)));

            OpenGLHelpers.glColor4(gl, new Vector3(0.0, 1.0, 0.0), 1.0f);

            OpenGLHelpers.glVertex3(gl, polygons.get(i).getP2());
            OpenGLHelpers.glVertex3(gl, polygons.get(i).getP2().addBy(polygons.get(i).getN2().multiplyBy(l)));
        }
        gl.glEnd();
        // back to default:
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
        gl.glEnable(GL2.GL_LIGHTING);
        gl.glEnable(GL2.GL_COLOR_MATERIAL);
    }

    /**
     * Leaves the info untouched, so this surface contributes no hit.
     */
    public void getIntersection(@SuppressWarnings("unused") IntersectionInfo info) {
        // no intersection tests
    }

    public QuickStyleState getState(@SuppressWarnings("unused") QuickStyle style) {
        // Every quick style reports DISABLED, and setState ignores all requests.
        return QuickStyleState.DISABLED; // there are no quick styles
    }

    public void setState(@SuppressWarnings("unused") QuickStyle style, @SuppressWarnings("unused") Object3D.QuickStyleState state) {
    }
// surface specific shit

    /* (non-Javadoc)
     * @see com.zalvevio.api.structure.viewer.objects.SurfaceColorSchemeSupport#setSurfaceColorScheme(com.zalvevio.api.structure.viewer.editors.ColorScheme)
     */
    public void setSurfaceColorScheme(ColorScheme cs) {
        // Surfaces without a parent keep their old scheme and triangles.
        if (this.parent3d == null) {
            Logger.warn("Surface color scheme can not be updated for surfaces created from a list of atoms.");
            return;
        }

        // The scheme is stored before building, so the builder uses the new one. The rebuilt list
        // replaces the old one and setDirty requests a redraw.
        this.surfaceColorScheme = cs;
        Logger.time();
        // build the surface(s)
        MolecularSurfaceBuilder msr = new MolecularSurfaceBuilder(
                this.parent3d.getAtoms(), this.parent3d.getColorID(), this.surfaceColorScheme);
        this.polygons = msr.getPolygons();
        Logger.time("Rebuilding surface");

        setDirty();
    }

    /* (non-Javadoc)
     * @see com.zalvevio.api.structure.viewer.objects.SurfaceColorSchemeSupport#getSurfaceColorScheme()
     */
    public ColorScheme getSurfaceColorScheme() {
        return this.surfaceColorScheme;
    }

    /* (non-Javadoc)
     * @see com.zalvevio.api.structure.viewer.objects.SurfaceColorSchemeSupport#setSurfaceAlpha(float)
     */
    public void setSurfaceAlpha(float alpha) {
        // An alpha of exactly 1 detaches the manager, so render draws the surface itself again.
        if (alpha == 1) {
            this.transparencyManager = null;
        }
        setAlpha(alpha);
        if (this.polygons != null) {
            for (Polygon3 p : this.polygons) {
                // All three vertices of each triangle get the same alpha as the object.
                p.setAlpha1(alpha);
                p.setAlpha2(alpha);
                p.setAlpha3(alpha);
            }
        }
        setDirty();
    }

    @Override
    public void setDirty() {
        // A managed surface is drawn by its manager, so the manager must learn of changes too.
        super.setDirty();

        if (this.transparencyManager != null) {
            this.transparencyManager.setDirty();
        }
    }

    /* (non-Javadoc)
     * @see com.zalvevio.api.structure.viewer.objects.SurfaceColorSchemeSupport#getSurfaceAlpha()
     */
    public float getSurfaceAlpha() {
        return this.alpha;
    }

    // management of transparency

    private TransparencyManager transparencyManager;

    public void setTransparencyManager(TransparencyManager manager) {
        // Acts only on a real change. A non-null manager first gets the current alpha pushed into
        // the triangles, then receives them. Passing null only detaches.
        if (this.transparencyManager != manager) {
            this.transparencyManager = manager;
            if (this.transparencyManager != null) {
                this.setSurfaceAlpha(alpha);
                this.transparencyManager.addPolygons(MolecularSurface.this, polygons);
            }
            setDirty();
        }
    }

    @Override
    public boolean canBeManaged() {
        // Binding-site surfaces are never handed to a transparency manager.
        return !this.isBindingSiteSurface;
    }

    @Override
    public boolean isSurfaceVisible() {
        return isVisible();
    }

    /**
     * Returns the list held by this object, which setSurfaceColorScheme replaces on rebuild.
     */
    public List<Polygon3> getTriangles() {
        return polygons;
    }
}
