/*
 * Draws one line of text, optionally rotated, anchored at a point given as a fraction of the
 * text's own size, and highlights it while the mouse is over it. The glyph vector, width, height
 * and drawing offsets are precomputed with an approximate render context whenever the string or
 * font changes. The horizontal refresh must run before the vertical one, because the vertical
 * offset reads the glyph vector that the horizontal refresh builds. At draw time a font supplied
 * by an optional environment replaces the node's own font. The listener installed by setActive
 * sets and clears the selection flag that drawing reads.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironment;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;

import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * Draws a string. Used for text in graphics.
 *
 * Sets its own color on the graphics and changes the AffineTransform
 * of the graphics.
 */
public class StringNode extends ChildDrawingNode {

    public static final Font DEFAULT_FONT = new Font("Helvetica", Font.PLAIN, 12);

    private Font font = DEFAULT_FONT;
    private FontRenderContext frc = GraphicNodeCommons.FONT_RENDERING_CONTEXT_APPROXIMATIVE;

    // The center is specified relative to the drawn size of the string.
    private double relX;
    /**
     * relX and relY are anchor fractions: relX 0 puts the left edge of the text at the node's
     * origin, 1 the right edge and 0.5 the middle; relY works the same way vertically.
     */
    private double relY;
    /**
     * Holds the results of refreshLayoutInfoX and refreshLayoutInfoY, which getWidth, getHeight,
     * internalDraw and isInside all read.
     */
    private LayoutInfo layoutInfo = new LayoutInfo();
    /**
     * Kept in radians; setRotationAngle takes degrees.
     */
    private double rotationAngle = 0;

    private Color color = Color.BLACK;
    /**
     * Set by the hover handlers; while true, internalDraw draws a highlight around the text.
     */
    private boolean isSelected;
    
    private MouseInputListener mouseListener = null;
    @Override
    public void addMouseListener(MouseListener mouseListener) {
        // Registering any mouse listener also installs the hover listener, so the node reacts to
        // the mouse.
        setActive(true);
        /*
         * TODO 
         * Maybe double listeners are added
         */
        super.addMouseListener(mouseListener);
    }

    private String string = "";
    private String displayableString = "";

    /**
     * Used by the mouse listener (this will make me send repaint requests upon
     * mouse event).
     */
    private StringNodeEnvironment environment = null;
    /**
     * In case the environment uses bold, we might sometimes wants to ensure
     * that this StringNode only has a single font attribute; default plain.
     */
    private boolean neverBold = false;

    @Override
    public void cleanup() {
        super.cleanup();
        // After cleanup the hover handlers still change the selection flag, but they no longer
        // request repaints.
        environment = null;
    }

    public void setNeverBold(boolean neverBold) {
        this.neverBold = neverBold;
    }

    public StringNode(String s, double x, double y) {
        this(s,x,y,DEFAULT_FONT);
    }

    public StringNode(String s, double x, double y, Font font) {
        this.relX = x;
        this.relY = y;

        // The string is laid out first, so the vertical refresh inside setFontNoRepaint finds a
        // glyph vector to read.
        setStringNoRepaint(s);
        setFontNoRepaint(font);
    }
    public StringNode(String s, double x, double y, StringNodeEnvironment environment) {
        // environment must be non-null here, because its font is read before the field is
        // assigned.
        this(s, x, y, environment.getFont(), environment);
    }
    public StringNode(String s, double x, double y, Font font, StringNodeEnvironment environment) {
        this(s, x, y, font);
        this.environment = environment;
    }

    public void setActive(boolean active) {
        if(active) {
            // One adapter is created lazily and reused, so turning the node on and off adds and
            // removes the same instance.
            if(mouseListener == null) {
                mouseListener = new MouseInputAdapter() {
                    public void mouseEntered(MouseEvent e) {
                        // In zoom mode, hovering does not select the text.
                        if(environment != null && environment.isAnyZoomMode()) {
                            return;
                        }
                        isSelected = true;
                        if (environment != null) {
                            environment.repaint();
                        }
                    }
                    public void mouseExited(MouseEvent e) {
                        isSelected = false;
                        // Deselecting requests a repaint only when the environment reports a
                        // scroll pane.
                        if (environment != null && environment.hasScrollPane()) {
                            environment.repaint();
                        }
                    }
                };
            }
            addMouseInputListener(mouseListener);
        } else if(mouseListener != null) {
            removeMouseInputListener(mouseListener);
        }
    }

    public double getWidth() {
        return layoutInfo.width;
    }

    public double getHeight() {
        return layoutInfo.height;
    }

    public static class LayoutInfo {
        private GlyphVector gv;
        private double width, height;
        private float posX, posY;

        public double getWidth() {
            return width;
        }
        
        public double getHeight() {
            return height;
        }
    }

    public interface StringNodeEnvironment extends DrawingNodeEnvironment {
        public boolean isAnyZoomMode();
        public boolean hasScrollPane();
        public void repaint();
        public Font getFont();
    }

    public LayoutInfo getLayoutInfo() {
        return layoutInfo;
    }

    private void refreshLayoutInfoX() {
        // The glyph vector is stored in layoutInfo, where refreshLayoutInfoY reuses it.
        layoutInfo.gv = font.createGlyphVector(frc, displayableString);

        // The width is zero if displayableString is empty
        if (displayableString == null || displayableString.equals("")) {
            layoutInfo.width = 0;
        } else {
            layoutInfo.width = layoutInfo.gv.getLogicalBounds().getWidth();
        }
        // Example: logical bounds with minX 0 and maxX 60 give posX 0 for relX 0, -60 for relX 1
        // and -30 for relX 0.5, so that fraction of the text lands at the origin.
        layoutInfo.posX = -(float) (relX * layoutInfo.gv.getLogicalBounds().getMaxX() + (1 - relX) * layoutInfo.gv.getLogicalBounds().getMinX());
    }

    private void refreshLayoutInfoY() {
        // Height is taken from the glyph "X", so it is the same for every string in a given font.
        GlyphVector gvY = font.createGlyphVector(frc, "X");
        layoutInfo.height = gvY.getLogicalBounds().getHeight();

        // Example: relY 0.5 with the string's bounds minY -12 and maxY 3 gives posY 4.5, which
        // puts the vertical middle of the text at the origin.
        layoutInfo.posY = -(float) (relY * layoutInfo.gv.getLogicalBounds().getMaxY() + (1 - relY) * layoutInfo.gv.getLogicalBounds().getMinY());
    }

    public String getString() {
        return string;
    }

    public void setString(String s) {
        setStringNoRepaint(s);
        repaint();
    }

    public void setStringNoRepaint(String s) {
        // Recomputes the displayable text, the width and the horizontal offset only; height and
        // the vertical offset are recomputed by setFontNoRepaint.
        this.string = s;
        setDisplayableString();
        refreshLayoutInfoX();
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        setFontNoRepaint(font);
        repaint();
    }

    public void setFontNoRepaint(Font font) {
        this.font = font;
        // The displayable text depends on the font, so it is rebuilt before both layout refreshes.
        setDisplayableString();
        refreshLayoutInfoX();
        refreshLayoutInfoY();
    }

    private void setDisplayableString() {
        // The text that is measured and drawn is the result of StringTools.getDisplayableString
        // for this string and font, not the raw string.
        displayableString = StringTools.getDisplayableString(string, font);
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        setColorNoRepaint(color);
        repaint();
    }

    public void setColorNoRepaint(Color color) {
        this.color = color;
    }

    public void setRotationAngle(double angle) {
        // Converts degrees to radians; for example, 90 becomes π/2.
        this.rotationAngle = angle / 360D * 2D * Math.PI;
    }

    private Font getTextLayoutFont() {
        if(environment == null) {
            return font;
        }
        // When the environment has a font, it takes precedence over the node's own font.
        Font envFont = environment.getFont();
        if (envFont == null) {
            return font;
        }
        if (neverBold && envFont.isBold()) {
            // Clears only the BOLD bit: BOLD|ITALIC becomes ITALIC, and the other style bits stay.
            envFont = envFont.deriveFont(envFont.getStyle() & ~Font.BOLD);
        }
        return envFont;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2D, boolean requestedAntiAlias,
            DrawingLayer layer, double x, double y, double worldWindowWidth, double worldWindowHeight) {

        // When the environment's font has changed, the node is laid out again before drawing, so
        // the offsets match the font used.
        if (!font.equals(getTextLayoutFont())) {
            setFontNoRepaint(getTextLayoutFont());
        }

        g2D.rotate(rotationAngle);

        // Do not assume the color has been set the same as ours
        g2D.setColor(color);

        // The glyphs are created with the current render context of the graphics.
        GlyphVector gv = font.createGlyphVector(g2D.getFontRenderContext(), this.displayableString);
        // The drawing offsets come from the approximate layout, while the glyphs use the render
        // context of the graphics.
        g2D.drawGlyphVector(gv, layoutInfo.posX, layoutInfo.posY);

        if(isSelected) {
            // After translating to the glyph origin, the glyph vector's logical bounds, which are
            // relative to that origin, line up with the drawn text.
            g2D.translate(layoutInfo.posX, layoutInfo.posY);
            HighlightTools.highlight(g2D, gv.getLogicalBounds());
        }
        return DrawingResult.NORMAL;
    }

    @Override
    protected boolean isInside(double x, double y) {
        double sin = Math.sin(rotationAngle);
        double cos = Math.cos(rotationAngle);
        // Rotates the point by -rotationAngle into the text's unrotated frame, then tests it
        // against the box that the anchor fractions place around the origin; for example, relX 0.5
        // and width 60 accept mappedX from -30 to 30.
        double mappedX = cos * x + sin * y;
        double mappedY = cos * y - sin * x;
        return (-relX * getWidth() <= mappedX && mappedX <= (1 - relX) * getWidth() && -relY * getHeight() <= mappedY && mappedY <= (1 - relY) * getHeight());
    }

    public boolean isSelected() {
        return this.isSelected;
    }
}
