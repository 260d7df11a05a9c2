/*
 * Draws the points of a binding pocket as small semi-transparent spheres in one color, or as plain
 * green points when the pocket is very large. The style comes from the default binding pocket
 * style unless setState has stored a custom one. The OFF state stores a NONE style, which draws
 * nothing. The CPK and wireframe styles both take the same sphere path.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.BindingPocket;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.viewer.editors.Context3D;
import com.zalvevio.api.structure.viewer.editors.DefaultDrawingStyles;
import com.zalvevio.api.structure.viewer.editors.DrawingStyle;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

/**
 * Render a list of points from BindingPocket.<br>
 * Points are drawn either as spheres or as individual points.<br>
 * The state of the object is ON/OFF controlled via QuickState.<br>
 */
public class BindingPocket3D extends AbstractProjectItem3D {

    private static final float[] GREEN = { 0.0f, 1.0f, 0.0f, 1.0f };
    private static final float[] WHITE = { 1.0f, 1.0f, 1.0f, 1.0f };

    private final String displayName;
    private final BindingPocket bindingPocket;
    private DrawingStyle customStyle;
    private DrawingStyle lastDrawnStyle;
    private Vector3 color = new Vector3(0, 1, 0);// Green
    /**
     * Radius of the sphere drawn at each pocket point.
     */
    private float scale = 0.2f;

    public BindingPocket3D(String displayName, BindingPocket bindingPocket) {
        this.displayName = displayName;
        this.bindingPocket = bindingPocket;
        // Inherited alpha, passed together with the color to glColor4 in renderCPK.
        alpha = 0.5f;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    public BindingPocket getProjectItem() {
        return bindingPocket;
    }

    public void setColor(Vector3 color) {
        this.color = color;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return "BindingPocket3D: "+ bindingPocket.toString();
    }

    @Override
    public BoundingBox getBoundingBox(boolean onlyVisibleObjects) {
        // A hidden pocket adds nothing to a box built from visible objects only.
        if (onlyVisibleObjects && !isVisible()) {
            return null;
        }
        return bindingPocket.getBoundingBox();
    }

    private void renderCPK(Context3D context3D) {
        context3D.getGl().glMaterialfv(GL.GL_FRONT, GL2.GL_SPECULAR, WHITE, 0);
        context3D.getGl().glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
        OpenGLHelpers.glColor4(context3D.getGl(), color, alpha);

        // Lower sphere resolution for larger pockets
        int resolution = 3;
        
        if (bindingPocket.getPoints().size() > 400) {
            resolution = 2;
        }
        if (bindingPocket.getPoints().size() > 1200) {
            resolution = 1;
        }
        if (bindingPocket.getPoints().size() > 5000) {
            resolution = 0;
        }
        
        // From 20000 points on, the spheres are replaced by one unlit GL_POINTS batch in fixed
        // green, which ignores color, alpha and scale.
        if (bindingPocket.getPoints().size() < 20000) {
            for (Vector3 p : bindingPocket.getPoints()) {
                Utils3D.createIcoSphere(context3D.getGl(), p, scale, resolution);
            }
        } else {
            context3D.getGl().glDisable(GL.GL_CULL_FACE);
            context3D.getGl().glDisable(GL2.GL_LIGHTING);
            context3D.getGl().glDisable(GL2.GL_COLOR_MATERIAL);

            context3D.getGl().glColor3fv(GREEN, 0);
            context3D.getGl().glLineWidth(1.0F);
            context3D.getGl().glBegin(GL.GL_POINTS);
            for (Vector3 p : bindingPocket.getPoints()) {
                context3D.getGl().glVertex3f((float) p.getX(), (float) p.getY(), (float) p.getZ());
            }
            context3D.getGl().glEnd();
        }
    }

    @Override
    public void renderImmediateOpenGL(Context3D context3D) {
        DrawingStyle style = DefaultDrawingStyles.getBindingPocketStyle();
        // A style set through setState takes precedence over the default.
        if (customStyle != null) {
            style = customStyle;
        }
        
        // Any other style, such as NONE from the OFF state, draws nothing.
        if (style.getStyle() == DrawingStyle.Style.WIREFRAME) {
            renderCPK(context3D);
        } else if (style.getStyle() == DrawingStyle.Style.CPK) {
            renderCPK(context3D);
        }
        lastDrawnStyle = style;
    }

    @Override
    public void getIntersection(IntersectionInfo info) {
    }

    @Override
    public Object3D.QuickStyleState getState(QuickStyle style) {
        return Object3D.QuickStyleState.DISABLED;
    }

    @Override
    public void setState(QuickStyle style, QuickStyleState state) {
        // Only ON and OFF are expected; with assertions off, any state other than OFF is treated
        // as ON.
        assert state == Object3D.QuickStyleState.OFF || state == Object3D.QuickStyleState.ON;
        if (state == Object3D.QuickStyleState.OFF) {
            customStyle = new DrawingStyle(DrawingStyle.Style.NONE);
        } else {
            // With assertions off, an unsupported QuickStyle leaves customStyle as it was.
            switch (style) {
                case SPACE_FILLING:
                    customStyle = new DrawingStyle(DrawingStyle.Style.CPK);
                    break;
                case WIREFRAME:
                    customStyle = new DrawingStyle(DrawingStyle.Style.WIREFRAME);
                    break;
                default:
                    assert false;
            }
            lastDrawnStyle = customStyle;
        }
        // Flags the object as changed after its style is updated.
        dirty = true;
    }
}
