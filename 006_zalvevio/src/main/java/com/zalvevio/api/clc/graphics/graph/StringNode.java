package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironment;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironmentWithFont;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironmentWithRepaint;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * A node class with a single-lined text label.<br/>
 * The node is difficult to rotate as specified from external, i.e. to methods
 * like translate, rotate, scale and setOffset. Use the setRotationAngle if
 * rotation is desired.
 *
 * WARNING: This class contains a nested class ({@link StringNode#LayoutInfo}) which does not
 * dispose well (there is no way to destroy a GlyphVector the way one
 * should for a BufferedImage, for example).
 * It means that removing lots of instances of StringNode from trees without cleaning them,
 * can lead to a memory leak. If in doubt, use the cleanup method before removing instances.
 *
 */
public class StringNode extends ChildDrawingNode {

    /**
     * Default font
     */
    public static final Font DEFAULT_FONT = new Font("Helvetica", Font.PLAIN, 12);
    /**
     * The font of the text.
     */
    private Font font = DEFAULT_FONT;
    /**
     * Approximative font rendering context used for the layout.
     */
    private FontRenderContext frc = GraphicNodeCommons.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
    /**
     * X position relative to the offset for alignment in x-direction.
     *  0 means the offset will be in the left end,
     *  0.5 means x-centered,
     *  1 means the offset will be in the right end.
     */
    private double relX;
    /**
     * Y position relative to the offset for alignment in y-direction.
     *  0 means the offset will be above the string,
     *  0.5 means y-centered,
     *  1 means the offset will be below the string.
     */
    private double relY;
    /**
     * Information and helper data used for positioning.
     */
    private LayoutInfo layoutInfo = new LayoutInfo();
    /**
     * The angle to rotate the text.
     */
    private double rotationAngle = 0.0;
    /**
     * The text color, black by default.
     * Note that this can be changed efficiently using the setColor method.
     */
    private Color color = Color.BLACK;
    /**
     * Whether the mouse is hovering over the string.
     */
    private boolean isSelected;
    /**
     * A listener of when the mouse enters and exits this node.
     * Will be created only on first use.
     */
    private MouseInputListener mouseListener = null;
    /**
     * A user-defined String to display
     */
    private String string = "";
    /**
     * A String that can really be displayed in this nodes font,
     * based on string.
     */
    private String displayableString = "";

    /**
     * Optional, may be null. It is used for the zoom-mode check and repaint on mouse events, and
     * for the font used when drawing. cleanup sets it back to null.
     */
    private StringNodeEnvironment environment;

    /**
     * The node will not be specifically bolded for emphasis if true
     */
    private boolean neverBold = false;

    /**
     * {@inheritDoc}.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        // After cleanup the mouse handlers no longer repaint, and drawing falls back to the node's
        // own font.
        environment = null;
    }

    /**
     * Constructor with default font. Refer to the full constructor for details.
     * @see #StringNode(java.lang.String, double, double, java.awt.Font)
     */
    public StringNode(String string, double relX, double relY) {
        this(string, relX, relY, DEFAULT_FONT);
    }

    /**
     * Constructor. This is a ChildDrawingNode, so it can be added to a DrawingGroup.
     * The bounds of the string can be fetched with the getWidth and getHeight methods.
     * @param string The string. Note that the displayed text can differ to adhere to font
     *  constraints (see comments to setString).
     * @param relX The x-position relative to the offset for alignment in x-direction.
     *  From 0 (offset at the left end) to 1 (offset at the right end).
     * @param relY The y-position relative to the offset for alignment in y-direction.
     *  From 0 (offset above the string) to 1 (offset below the string).
     * @param font The font to use for drawing the text.
     */
    public StringNode(String string, double relX, double relY, Font font) {
        // relX and relY must be set before the layout is refreshed, because the X and Y refreshes
        // read them.
        this.relX = relX;
        this.relY = relY;
        // The string goes first: setFontNoRepaint rebuilds the displayable string and both layout
        // axes. refreshLayoutInfoY needs the glyph vector that refreshLayoutInfoX creates.
        setStringNoRepaint(string);
        setFontNoRepaint(font);
    }

    /**
     * Constructor with the font of the environment. The environment is used for
     * repainting on mouse events and for the font when drawing.
     * @see #StringNode(java.lang.String, double, double)
     */
    public StringNode(String string, double relX, double relY, StringNodeEnvironment env) {
        this(string, relX, relY, env.getFont(), env);
    }

    /**
     * Constructor with custom font and an environment used for repainting on
     * mouse events and for the font when drawing.
     * @see #StringNode(java.lang.String, double, double, java.awt.Font)
     */
    public StringNode(String string, double relX, double relY, Font font, StringNodeEnvironment env) {
        this(string, relX, relY, font);

        // Assigned after the delegated constructor, so the initial layout uses the given font. If
        // the environment supplies a font, it replaces this one at the first draw.
        this.environment = env;
    }

    /**
     * When set to true, the node will not be specifically bolded for emphasis.
     * @param neverBold
     */
    public void setNeverBold(boolean neverBold) {
        this.neverBold = neverBold;
    }

    /**
     * Add a listener to mouse events for this node. The node is activated
     * right before the listener is added.
     * @param listener The listener to add.
     * @see #setActive
     */
    @Override
    public void addMouseListener(MouseListener listener) {
        setActive(true);
        super.addMouseListener(listener);
    }

    /**
     * Specify whether the node will react to mouse events, i.e. fire the
     * relevant mouse event to a mouse listener when the mouse interacts
     * with this node.<br/>
     * If this is set to true, a listener that highlights on mouse over is added.
     * @param active True will activate the node.
     */
    public void setActive(boolean active) {
        if(active) {
            if(mouseListener == null) {
                    // Created once and kept, so that setActive(false) removes the same instance
                    // that was added.
                    mouseListener = new MouseInputAdapter() {
                    @Override
                    public void mouseEntered(MouseEvent e) {
                        // No hover highlight while the environment is in a zoom mode.
                        if((environment != null) && environment.isAnyZoomMode())
                            return;

                        isSelected = true;
                        if(environment != null)
                            environment.repaint();
                    }

                    @Override
                    public void mouseExited(MouseEvent e) {
                        // The selection is always cleared, but a repaint is requested only when
                        // the environment reports a scroll pane. With the default environment
                        // methods that never happens.
                        isSelected = false;
                        if((environment != null) && environment.hasScrollPane())
                            environment.repaint();
                    }
                };
            }
            addMouseInputListener(mouseListener);
        } else { // non-active
            if(mouseListener != null)
               removeMouseInputListener(mouseListener);
        }
    }

    /**
     * Return the width of the string in GW units as determined by the layout.
     * @return The width in GW units.
     */
    public double getWidth() {
        return layoutInfo.width;
    }

    /**
     * Returns the height of the string in GW units as determined by the layout.
     * This is actually the height of a capital "X" in the selected font and
     * size.
     * @return The height in GW units.
     */
    public double getHeight() {
        return layoutInfo.height;
    }

    /**
     * Information and helper data used for positioning.
     */
    public static class LayoutInfo {
        private GlyphVector gv;
        private double width;
        private double height;
        private float posX;
        private float posY;

        /**
         * Return the width of this LayoutInfo, which is not necessarily the same as the width of the
         * string. It is the range the glyph vector will span when drawn, not the size of the bounding box.
         */
        public double getWidth() {
            return width;
        }

        public double getHeight() {
            return height;
        }
    }

    public LayoutInfo getLayoutInfo() {
        return layoutInfo;
    }

    /**
     * Refresh the layoutInfo struct.
     */
    private void refreshLayoutInfoX() {
        // The glyph vector is stored so that refreshLayoutInfoY can read its vertical bounds.
        layoutInfo.gv = font.createGlyphVector(frc, displayableString);
        Rectangle2D logicalBounds = layoutInfo.gv.getLogicalBounds();

        // An empty string is given zero width.
        if(displayableString == null || displayableString.equals("")) {
            layoutInfo.width = 0.0;
        } else {
            layoutInfo.width = logicalBounds.getWidth();
        }
        double minX = logicalBounds.getMinX();
        double maxX = logicalBounds.getMaxX();
        // Shifts the glyph origin so that the point at fraction relX of the logical bounds lands
        // on the offset. With minX 0 and maxX 40: relX 0 gives posX 0, relX 0.5 gives -20, and
        // relX 1 gives -40.
        float newPosX = -(float)(relX * maxX + (1.0 - relX) * minX);
        layoutInfo.posX = newPosX;
    }

    /**
     * Refreshes the layoutInfo struct height dimension. Should be called only when the font has changed.
     * Requires that the glyph vector has been refreshed by refreshLayoutInfoX.
     */
    private void refreshLayoutInfoY() {
        // The height is measured on "X", so every string in the same font reports the same height,
        // whatever its characters.
        GlyphVector gv = font.createGlyphVector(frc, "X");
        layoutInfo.height = gv.getLogicalBounds().getHeight();

        // This uses the string's glyph vector from refreshLayoutInfoX, so that method must run
        // first.
        Rectangle2D logicalBounds = layoutInfo.gv.getLogicalBounds();
        double minY = logicalBounds.getMinY();
        double maxY = logicalBounds.getMaxY();
        // Logical minY is negative, above the baseline. With minY -12 and maxY 3: relY 0 gives
        // posY 12, so the top of the text sits at the offset. relY 0.5 gives 4.5, and relY 1 gives
        // -3.
        float newPosY = -(float)(relY * maxY + (1.0 - relY) * minY);
        layoutInfo.posY = newPosY;
    }

    /**
     * Return the displayed string.
     * @return The user-defined string.
     */
    public String getString() {
        return string;
    }

    /**
     * Set the text for the StringNode.
     * Note that some characters cannot be shown by some fonts, in which case
     * the displayed text is adapted to the font.
     * @param string Text to display.
     */
    public void setString(String string) {
        setStringNoRepaint(string);

        this.repaint();
    }

    /**
     * Just like setString, but without updating display.
     * @param string
     */
    public void setStringNoRepaint(String string) {
        this.string = string;
        // The displayable string must be rebuilt before the layout, which is built from it. Only
        // the X axis is refreshed here; height and posY keep the values from the last font change.
        setDisplayableString();
        refreshLayoutInfoX();
    }

    /**
     * Return the font of the text.
     * @return The font.
     */
    public Font getFont() {
        return font;
    }

    /**
     * Set the font of the text.
     * @see #StringNode(java.lang.String, double, double)
     * @param font The new font.
     */
    public void setFont(Font font) {
        setFontNoRepaint(font);

        this.repaint();
    }

    /**
     * Set the font of the text, but without refreshing display. Only
     * useful when the font needs to be set before the node is displayed.
     */
    public void setFontNoRepaint(Font font) {
        this.font = font;
        setDisplayableString();
        refreshLayoutInfoX();
        refreshLayoutInfoY();
    }

    private void setDisplayableString() {
        this.displayableString = StringTools.getDisplayableString(string, font);
    }

    /**
     * Get the color of the text.
     * @return The color.
     */
    public Color getColor() {
        return color;
    }

    /**
     * Sets the color of the text.
     * @param color The new color.
     */
    public void setColor(Color color) {
        setColorNoRepaint(color);

        this.repaint();
    }

    public void setColorNoRepaint(Color color) {
        this.color = color;
    }

    /**
     * Set the angle to rotate the text.
     * @param degrees Angle in degrees. Zero is the default (no rotation).
     */
    public void setRotationAngle(double degrees) {
        // Degrees are stored as radians, so 90 becomes π/2.
        this.rotationAngle = degrees / 360.0 * 2.0 * Math.PI;
    }

    /**
     * Font to use for the specific text layout
     * @return font
     */
    private Font getTextLayoutFont() {
        if (environment == null) {
            return font;
        }
        Font f = environment.getFont();
        if (f == null) {
            return font;
        }
        if (neverBold && f.isBold()) {
            // Clears only the bold bit and keeps any other style bits, such as italic.
            f = f.deriveFont(f.getStyle() & ~Font.BOLD);
        }
        return f;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean isExcerpts, DrawingLayer drawLayer, double minX, double maxX, double minY, double maxY) {
        // A non-null environment font always wins over the node's own font. A font set with
        // setFont is therefore replaced again at the next draw.
        if(!font.equals(getTextLayoutFont())) {
            setFontNoRepaint(getTextLayoutFont());
        }

        // The text is drawn in the rotated frame, so posX and posY apply after the rotation.
        g2d.rotate(rotationAngle);

        g2d.setColor(color);

        // The glyph vector is rebuilt with the real render context of g2d. The layout used the
        // approximate context, so the drawn bounds can differ slightly from getWidth and
        // getHeight.
        final GlyphVector gv = font.createGlyphVector(g2d.getFontRenderContext(), displayableString);
        g2d.drawGlyphVector(gv, layoutInfo.posX, layoutInfo.posY);

        if(isSelected) { // this happens when a mouse is over the string
            // The bounds of the drawn glyph vector are relative to its origin, so g2d is moved to
            // the draw position first.
            g2d.translate(layoutInfo.posX, layoutInfo.posY);
            HighlightTools.highlight(g2d, gv.getLogicalBounds());
        }
        
        return DrawingResult.NORMAL;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected boolean isInside(double x, double y) {
        // transform x, y such that it is in the unrotated frame as the text bounding box
        double sr = Math.sin(rotationAngle);
        double cr = Math.cos(rotationAngle);

        // Rotates the point by minus the rotation angle, which brings it into the unrotated frame
        // of the text box.
        double newx = cr * x + sr * y;
        double newy = cr * y - sr * x;

        // NOTE: This approximates the bounds from the layout, not the exact bounds drawn in internalDraw.
        return -relX * getWidth() <= newx && newx <= (1.0 - relX) * getWidth() && -relY * getHeight() <= newy && newy <= (1.0 - relY) * getHeight();
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    /**
     * The expected environment for the StringNode that can be replaced with a
     * lambda.
     */
    public interface StringNodeEnvironment
    extends DrawingNodeEnvironment, DrawingNodeEnvironmentWithRepaint,
        DrawingNodeEnvironmentWithFont {
        /**
         * By default the node is never in zoom mode, so hovering always highlights.
         */
        default boolean isAnyZoomMode() {
            return false;
        }

        /**
         * By default there is no scroll pane, so mouse exit never triggers a repaint.
         */
        default boolean hasScrollPane() {
            return false;
        }
    }
}
