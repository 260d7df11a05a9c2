/*
 * Holds the camera, projection, fog, background-colour and light settings for a 3D view, and
 * pushes them into OpenGL only when they change. Setters just store values and raise a dirty flag
 * for their group. checkForUpdates is called with a context and the viewport size; it applies each
 * dirty group (projection, fog, both lights, clear colour) and clears that group's flag, so
 * unchanged groups make no GL calls. setDirty raises every flag at once. Camera state (pivot,
 * translation, screen axes, rotation matrix) is only stored and handed out here, never applied.
 */
package com.zalvevio.api.structure.viewer3d.editor;

import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.MutableVector3;
import com.zalvevio.api.structure.base.math.Vector3;
import com.jogamp.opengl.GL2ES1;

/**
 * Handles the rendering settings.
 * Things such as light and camera setup should be
 * encapsulated in this class
 */
public final class VisualizationSettings {
    /**
     * Clip distances shared by the orthographic and perspective branches of updateProjection; the
     * near value must stay positive for gluPerspective.
     */
    private static final double FAR_CLIPPING_VALUE = 600.0;
    private static final double NEAR_CLIPPING_VALUE = 1.0;

    private Vector3 pivot = Vector3.ZERO;
    private Vector3 translation = Vector3.ZERO;
    private MutableVector3 screenIn = new MutableVector3();
    private MutableVector3 screenRight = new MutableVector3();
    private MutableVector3 screenUp = new MutableVector3();
    /**
     * The getter returns this same object, so callers can change it in place without raising any
     * dirty flag.
     */
    private MutableMatrix4 rotationMatrix = MutableMatrix4.createIdentity();

    // fog related stuff
    private boolean fogEnabled = true;
    /**
     * nearFog is never changed here, and farFog is derived from it; the starting farFog of 25 is
     * what setFogStrength computes for strength 50: 18 + 1 + 6.
     */
    private float nearFog = 18;
    private float fogStrength = 50;
    private float farFog = 25;
    private float fogDensity = 0.35f;
    /**
     * All flags start true so the first checkForUpdates sends every group to OpenGL.
     */
    private boolean fogDirty = true;

    // projection related stuff
    private boolean orthographicProjectionEnabled = false;
    /**
     * Vertical field of view in degrees. gluPerspective uses it directly and getPerspectiveFactor
     * halves it.
     */
    private double perspectiveAngle = 22.0;
    private boolean projectionDirty = true;

    // background color related stuff
    private Vector3 backgroundColor = new Vector3(0f);
    private boolean backgroundColorDirty = true;

    /**
     * Each light carries its own GL light id and its own dirty state, which checkForUpdates and
     * setDirty drive.
     */
    private LightSource light0 = new LightSource(GL2ES1.GL_LIGHT0,
            new Vector3(0, 120, 30), new Vector3(0.2), new Vector3(0.5, 0.4, 0.3), new Vector3(0.5));
    private LightSource light1 = new LightSource(GL2ES1.GL_LIGHT1,
            new Vector3(-10, 20, 100), new Vector3(0.1), new Vector3(0.4), new Vector3(0.11));

    public MutableMatrix4 getRotationMatrix() {
        return rotationMatrix;
    }


    public Vector3 getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Vector3 c) {
        this.backgroundColor = c;
        this.backgroundColorDirty = true;
        // Fog also takes its colour from the background, so fog must be re-sent too. There is no
        // equality check, so setting the same colour still re-sends both.
        this.fogDirty = true;
    }

    public boolean isOrthographicProjectionEnabled() {
        return orthographicProjectionEnabled;
    }

    public void setOrthographicProjectionEnabled(boolean enabled) {
        if (this.orthographicProjectionEnabled != enabled) {
            this.orthographicProjectionEnabled = enabled;
            this.projectionDirty = true;
            // Translation is reset only when the mode actually changes; passing the current value
            // leaves it untouched.
            setTranslation(Vector3.ZERO);
        }
    }

    public double getPerspectiveAngle() {
        return perspectiveAngle;
    }

    public void setPerspectiveAngle(double angle) {
        if (this.perspectiveAngle != angle) {
            this.perspectiveAngle = angle;
            this.projectionDirty = true;
            setTranslation(Vector3.ZERO);
        }
    }

    public float getPerspectiveFactor() {
        // This is the tangent of half the view angle; the default 22 degrees gives tan(11°) ≈
        // 0.194.
        float perspectiveFactor = (float) Math.tan(Math.toRadians(getPerspectiveAngle() / 2.0f));
        if (this.isOrthographicProjectionEnabled()) {
            // we fix this number so that this can be used for labels etc. when in the right view
            perspectiveFactor = 0.05f;
        }
        return perspectiveFactor;
    }

    public boolean isFogEnabled() {
        return fogEnabled;
    }

    public void setFogEnabled(boolean fogEnabled) {
        if (this.fogEnabled != fogEnabled) {
            this.fogEnabled = fogEnabled;
            fogDirty = true;
        }
    }

    public float getNearFog() {
        return nearFog;
    }

    public float getFarFog() {
        return farFog;
    }

    /**
     * Treats strength as a percentage and maps it to farFog. Strength 100 gives 19, strength 80
     * gives 21.4, and strength 0 gives 65.
     */
    public void setFogStrength(float fogStrength) {
        if (this.fogStrength != fogStrength) {
            this.fogStrength = fogStrength;
            // Inverts strength into a fraction, so strength 0..100 gives f = 1..0.
            float f = (100.f - fogStrength) / 100.f;
            // The two pieces meet at f = 0.5, where both give 6. Below that the slope is 12; above
            // it the slope is 80, so weak fog pushes farFog out quickly.
            if (f < 0.5) {
                f = (float) (f * 12);
            } else {
                f = ((f - 0.5f) * 80) + 6.f;
            }
            // The +1 keeps the fog end at least one unit past its start for any strength up to
            // 100.
            farFog = nearFog + 1 + f;
            fogDirty = true;
        }
    }

    public float getFogDensity() {
        return fogDensity;
    }

    /**
     * Projection goes first: when dirty, it leaves the modelview matrix at identity translated by
     * -20 along z, and that matrix is current when the lights update just after.
     */
    void checkForUpdates(Context3D c, float width, float height) {
        updateProjection(c, width, height);
        updateFog(c);
        getLight1().updateLights(c);
        getLight0().updateLights(c);
        updateBackgroundColor(c);
    }

    /**
     * Forces every group, including both lights, to be re-sent on the next checkForUpdates.
     */
    void setDirty() {
        fogDirty = true;
        backgroundColorDirty = true;
        getLight0().setDirty();
        getLight1().setDirty();
        projectionDirty = true;
    }

    void updateBackgroundColor(Context3D c) {
        if (!backgroundColorDirty) {
            return;
        }
        backgroundColorDirty = false;
        // Alpha is fixed at 1 whatever the background colour.
        c.getGl().glClearColor((float) backgroundColor.getX(), (float) backgroundColor.getY(),
                (float) backgroundColor.getZ(), 1.0f);
    }

    void updateProjection(Context3D c, float width, float height) {
        if (!projectionDirty) {
            return;
        }
        projectionDirty = false;
        float w = 1f;
        // Width is normalised to 1 and height scaled to match. For 800x600, h = 0.75, so the
        // orthographic view spans x in [-1,1] and y in [-0.75,0.75], and the perspective aspect is
        // 1/h ≈ 1.333. Width must be non-zero.
        float h = height / width;

        // The viewport is set only here, so a size change is only applied once the projection is
        // marked dirty.
        c.getGl().glViewport(0, 0, (int) width, (int) height);
        c.getGl().glMatrixMode(GL2ES1.GL_PROJECTION);
        c.getGl().glLoadIdentity();
        if (orthographicProjectionEnabled) {
            c.getGl().glOrtho(-w, w, -h, h, NEAR_CLIPPING_VALUE, FAR_CLIPPING_VALUE);
        } else {
            // GLU.gluPerspective(FOV, aspectRatio, nearPlaneValue, farPlaneValue):
            c.getGlu().gluPerspective(perspectiveAngle, 1 / h, NEAR_CLIPPING_VALUE, FAR_CLIPPING_VALUE);
        }
        c.getGl().glMatrixMode(GL2ES1.GL_MODELVIEW);

        c.getGl().glLoadIdentity();
        // The eye sits 20 units from the origin, well inside the 1..600 clip range. With nearFog
        // 18, linear fog starts 2 units in front of the origin.
        c.getGl().glTranslated(0, 0, -20);
    }

    void updateFog(Context3D c) {
        if (!fogDirty) {
            return;
        }
        fogDirty = false;
        if (fogEnabled) {
            c.getGl().glFogi(GL2ES1.GL_FOG_MODE, GL2ES1.GL_LINEAR);
            // The fog colour equals the clear colour, so distant geometry fades into the
            // background.
            c.getGl().glFogfv(GL2ES1.GL_FOG_COLOR, backgroundColor.toFloatArray4(), 0);
            c.getGl().glFogf(GL2ES1.GL_FOG_DENSITY, fogDensity);
            c.getGl().glHint(GL2ES1.GL_FOG_HINT, GL2ES1.GL_DONT_CARE);
            c.getGl().glFogf(GL2ES1.GL_FOG_START, nearFog);
            c.getGl().glFogf(GL2ES1.GL_FOG_END, farFog);
            c.getGl().glEnable(GL2ES1.GL_FOG);
        } else {
            c.getGl().glDisable(GL2ES1.GL_FOG);
        }
    }

    public Vector3 getPivot() {
        return pivot;
    }

    /**
     * Pivot and translation raise no dirty flag; they are only stored for other code to read.
     */
    public void setPivot(Vector3 pivot) {
        this.pivot = pivot;
    }

    public Vector3 getTranslation() {
        return translation;
    }

    public void setTranslation(Vector3 translation) {
        this.translation = translation;
    }

    public LightSource getLight0() {
        return light0;
    }

    public void setLight0(LightSource light0) {
        this.light0 = light0;
    }

    public LightSource getLight1() {
        return light1;
    }

    public void setLight1(LightSource light1) {
        this.light1 = light1;
    }

    public MutableVector3 getScreenIn() {
        return screenIn;
    }

    public MutableVector3 getScreenRight() {
        return screenRight;
    }

    public MutableVector3 getScreenUp() {
        return screenUp;
    }

    public void setScreenIn(MutableVector3 screenIn) {
        this.screenIn = screenIn;
    }

    public void setScreeRight(MutableVector3 screenRight) {
        this.screenRight = screenRight;
    }

    public void setScreenUp(MutableVector3 screenUp) {
        this.screenUp = screenUp;
    }

    public void setRotationMatrix(MutableMatrix4 m) {
        // An invalid matrix is ignored without notice, and the previous rotation stays in place.
        if (!m.isValid()) {
            return;
        }
        this.rotationMatrix = m;
    }

    /**
     * Callers use this to re-apply projection and viewport, for example after a resize, because
     * updateProjection does nothing while the flag is clear.
     */
    public void setProjectionDirty() {
        projectionDirty = true;
    }

}
