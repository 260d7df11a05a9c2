/*
 * Shared OpenGL and Swing helpers for the 3D editor. They hold colour constants that the scene
 * objects use as defaults, a colour setter that narrows a Vector3 to floats, a hover marker drawn
 * at a pick hit, a single viewer-facing text label, and a modal error dialog for OpenGL failures.
 * drawMouseOver and renderLabel issue GL calls directly and so need a current GL context.
 * showOpenGLError builds Swing components and shows the dialog.
 */
package com.zalvevio.api.structure.viewer3d.editor.objects;

import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.CLCHyperlinkListener;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.viewer3d.editor.Context3D;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Various helper methods for OpenGL.
 */
public final class OpenGLHelpers {

    /**
     * Default colour of LabelList and Sphere.
     */
    public static final Vector3 WHITE_COLOR = Vector3.UNIT;
    public static final Vector3 RED_COLOR = new Vector3(1, 0, 0);

    /**
     * RGBA values read by glColor4fv at offset 0, one array for each of the two passes in
     * drawMouseOver.
     */
    private static final float[] MOUSEOVER_COLOR = new float[] { 0, 1, 0, 1 };
    private static final float[] MOUSEOVER_COLOR_BEFORE = new float[] { 0, 1, 0, 1 };

    private OpenGLHelpers() {
        //do nothing on purpose
    }

    static void glColor4(GL2 gl, Vector3 color, float alpha) {
        // Components are narrowed from double to float; alpha is passed separately because Vector3
        // carries only three channels.
        gl.glColor4f((float) color.x(), (float) color.y(), (float) color.z(), alpha);
    }

    public static void drawMouseOver(Context3D context3D, IntersectionInfo ii) {
        //Shade element that is hovered with the mouse
        context3D.getGl().glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        context3D.setShaderHint(Object3D.ShaderType.NONE);
        context3D.temporaryDisableFog();
        context3D.getGl().glDisable(GL2.GL_LIGHTING);
        context3D.getGl().glDisable(GL2.GL_COLOR_MATERIAL);
        // The hit point is drawn twice as a 15-pixel smoothed point: first with depth testing off,
        // so it shows even where other geometry hides the hit, then with depth testing back on.
        context3D.getGl().glDisable(GL.GL_DEPTH_TEST);
        context3D.getGl().glPointSize(15f);
        context3D.getGl().glHint(GL2.GL_POINT_SMOOTH_HINT, GL.GL_FASTEST);
        context3D.getGl().glEnable(GL2.GL_POINT_SMOOTH);
        context3D.getGl().glEnable(GL.GL_BLEND);
        context3D.getGl().glBegin(GL.GL_POINTS);
        context3D.getGl().glColor4fv(MOUSEOVER_COLOR_BEFORE, 0);
        context3D.getGl().glVertex3f((float) ii.getHitPosition().getX(), (float) ii.getHitPosition().getY(), (float) ii.getHitPosition().getZ());
        context3D.getGl().glEnd();
        context3D.getGl().glEnable(GL.GL_DEPTH_TEST);
        context3D.getGl().glBegin(GL.GL_POINTS);
        context3D.getGl().glColor4fv(MOUSEOVER_COLOR, 0);
        context3D.getGl().glVertex3f((float) ii.getHitPosition().getX(), (float) ii.getHitPosition().getY(), (float) ii.getHitPosition().getZ());
        context3D.getGl().glEnd();
        // Depth test, lighting, colour material and fog are restored here. Blending, point
        // smoothing, point size, the blend function and the NONE shader hint stay as set for
        // whatever draws next.
        context3D.getGl().glEnable(GL2.GL_LIGHTING);
        context3D.getGl().glEnable(GL2.GL_COLOR_MATERIAL);
        context3D.temporaryReenableFog();
    }


    public static void showOpenGLError(JPanel panel, String lastError, boolean outOfMemory) {
        String text;

        String baseUrl = "https://vendor.example/downloads/3d-graphics/";
        // The out-of-memory text omits lastError, and only the other branch asks for a driver
        // update.
        if (outOfMemory) {
            text = "<p>The OpenGL graphics system encountered an out-of-memory error.</p>" +
                    "<p>If the problems persist, please see <a href='" + baseUrl + "'>" + baseUrl + "</a> for further instructions.</p>" +
                    "<p>You may have to close and reopen the editor now.</p>";
        } else {
            text = "<p>The OpenGL graphics system encountered an unexpected error: " + lastError + ".</p>\n" +
                    "<p>Please make sure that your graphics card driver is updated to the latest version.</p>" +
                    "<p>If the problems persist after upgrading the graphics card drivers, please see <a href='" + baseUrl + "'>" + baseUrl + "</a> for further instructions.</p>";
        }


        JPanel jp = new JPanel();
        jp.setLayout(new BorderLayout());
        JEditorPane ep = new JEditorPane();
        ep.setContentType("text/html");
        ep.setEditable(false);
        ep.setOpaque(false);
        ep.setText("<html><font face='arial, sans-serif' size='3'>" + text + "</font></html>");

        Icon icon = new DefaultClcIcon("messages/exclamation_red").deriveIconVariant(ClcIconSize.size48, ClcIconType.NORMAL);
        JLabel label = new JLabel(icon);
        label.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        jp.add(ep, BorderLayout.CENTER);
        jp.add(label, BorderLayout.WEST);

        // The dialog is created before the hyperlink listener is attached because the listener is
        // given the dialog; out-of-memory dialogs are 550 by 270 instead of 500 by 250.
        ClcDialog createError = createDialog(panel, "Graphics Error", jp, outOfMemory ? new Dimension(550, 270) : new Dimension(500, 250));
        ep.addHyperlinkListener(new CLCHyperlinkListener(WorkbenchManager.getSharedInstance(), createError));

        createError.setVisible(true);
    }

    private static ClcDialog createDialog(Component parent, String title, JComponent contents, Dimension size) {
        // The dialog is owned by the window that contains parent, and it is centred on parent.
        Window window = SwingUtilities.getWindowAncestor(parent);
        ClcDialog dialog = new ClcDialog(window, "OK", null, null);

        dialog.setName(title);
        dialog.setModal(true);
        dialog.setTitle(title);
        dialog.setComponent(contents);
        dialog.setSize(size);

        dialog.setLocationRelativeTo(parent);

        return dialog;
    }

    /**
     * Draws one text label the same way LabelList.render draws each of its labels, but sets no
     * colour, fog or blending, so the text renderer's current colour and the caller's GL state
     * apply. position is the world anchor, while screenSpaceOffset and scale go to draw3D after
     * the view rotation is cancelled.
     */
    public static void renderLabel(Context3D context3D, String text, Vector3 position, Vector3 screenSpaceOffset, float scale) {
        context3D.getGl().glPushMatrix();

        context3D.getGl().glTranslatef((float) position.getX(), (float) position.getY(), (float) position.getZ());
        // undo the rotation of the OpenGL matrix stack to always show with final size
        context3D.getGl().glMultMatrixd(MutableMatrix4.transpose(context3D.getSettings().getRotationMatrix()).getElements(), 0);
        context3D.getTextRenderer().begin3DRendering();
        context3D.getTextRenderer().draw3D(text, (float) screenSpaceOffset.getX(), (float) screenSpaceOffset.getY(), (float) screenSpaceOffset.getZ(), scale);
        context3D.getTextRenderer().end3DRendering();
        context3D.getTextRenderer().flush();
        context3D.getGl().glPopMatrix();
    }
}
