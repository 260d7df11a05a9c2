/*
 * Draws one name as a row of glyphs left of the node origin, vertically centred on y = 0, and
 * reports its bounds and hit area so a surrounding layout can reserve room for it. updateFontCache
 * builds the glyphs and bounds for the current editor font, and both drawing and the bound getters
 * call it first, so the getters work before any drawing. When a named object is given, mouse
 * events highlight it, show an optional tooltip and pass clicks and popup requests to the
 * listener.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.graph.GraphicNodeCommons;
import com.zalvevio.api.clc.plugins.editors.graphics.GraphicsTools;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorNameListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.NameCanvasRendererContext;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

/**
 * Draws the name of a named object.
 */
public class NameNode extends ChildDrawingNode {
    /**
     * Measures text when no real render context is at hand, such as bound queries made before the
     * first draw.
     */
    private static final FontRenderContext APPROXIMATIVE_FRC = GraphicNodeCommons.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
    private final NameCanvasRendererContext canvasRendererContext;
    /**
     * The last real render context seen while drawing; while it is null the cached glyphs came
     * only from the approximate context, so the next draw rebuilds them.
     */
    private FontRenderContext frc = null;

    private String name;
    private Object namedObject;

    public NameNode(NameCanvasRendererContext canvasRendererContext, final EditorNameListener listener, String name, Object namedObject) {
        this(canvasRendererContext, listener, name, namedObject, null);
    }

    public NameNode(NameCanvasRendererContext canvasRendererContext, final EditorNameListener listener, String name, Object namedObject, final String toolTipText) {
        this.canvasRendererContext = canvasRendererContext;
        this.name = name;
        this.namedObject = namedObject;
        // Without a named object the node only draws: no highlighting, tooltip, click or popup
        // handling is attached.
        if (namedObject != null) {
            addMouseInputListener(new MouseInputAdapter() {
                public void mouseEntered(MouseEvent e) {
                    canvasRendererContext.highlightObject(NameNode.this, namedObject);
                    if (toolTipText != null) {
                        // The tooltip is placed 5 pixels right of and below the pointer.
                        canvasRendererContext.setToolTip(NameNode.this, e.getX() + 5, e.getY() + 5, toolTipText);
                    }
                }

                public void mouseMoved(MouseEvent e) {
                    // Highlight and tooltip are set again on each move, so the tooltip follows the
                    // pointer.
                    canvasRendererContext.highlightObject(NameNode.this, namedObject);
                    if (toolTipText != null) {
                        canvasRendererContext.setToolTip(NameNode.this, e.getX() + 5, e.getY() + 5, toolTipText);
                    }
                }

                public void mouseExited(MouseEvent e) {
                    canvasRendererContext.highlightObject(NameNode.this, null);
                    canvasRendererContext.removeToolTip(NameNode.this);
                }

                // Popup triggers are checked on both press and release because AWT platforms
                // report them on different events.
                public void mousePressed(MouseEvent event) {
                    if (event.isPopupTrigger()) {
                        popup(event);
                    }
                }

                public void mouseReleased(MouseEvent event) {
                    if (event.isPopupTrigger()) {
                        popup(event);
                    }
                }

                private void popup(MouseEvent event) {
                    // The event is consumed only when a listener received it.
                    if (listener != null) {
                        listener.popup(namedObject, event);
                        event.consume();
                    }
                }

                public void mouseClicked(MouseEvent event) {
                    if (listener != null) {
                        listener.click(namedObject, event);
                    }

                }
            });
        }
    }

    public Object getNamedObject() {
        return namedObject;
    }

    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, final double maxX, double minY, final double maxY) {
        // The name lies wholly at negative x and within y -7.5 to 7.5, so a clip wholly right of
        // the origin or outside that band draws nothing.
        if (minX >= 0 || maxY <= -7.5 || minY >= 7.5) {
            return DrawingResult.NORMAL;
        }
        this.updateFontCache(g2d.getFontRenderContext());
        // Moves the pen to the text start, 10 px left of the text width, and shifts it so the
        // centre of a "Y" glyph sits at y = 0. Example: a 40 px wide name gives cachedNameMinX =
        // -55, so the text runs from x = -50 to -10.
        g2d.translate(cachedNameMinX + 5, -cachedHeightGlyph.getLogicalBounds().getCenterY());
        // The highlight is drawn only on the top layer, only when this node set it, and only for
        // this very object instance (identity comparison).
        if (DrawingLayer.isTopMost(drawingLayer) && namedObject != null && canvasRendererContext.isHighlightSource(this) && canvasRendererContext.getHighlightedObject() == namedObject) {
            // The rectangle starts 2 px before the text and is width + 4 wide; for the 40 px name
            // it spans -52 to -8, the same range isInside accepts.
            HighlightTools.highlight(g2d, new Rectangle2D.Double(-2, cachedHeightGlyph.getLogicalBounds().getMinY(), -cachedNameMinX - 11, cachedHeightGlyph.getLogicalBounds().getHeight()));
        }
        if (DrawingLayer.isBottomMost(drawingLayer)) {
            // Each glyph vector is drawn at the pen, which then moves on by its logical width, so
            // the runs from htmlToGlyph sit end to end.
            for (Iterator<GlyphVector> i = cachedGlyphs.iterator(); i.hasNext(); ) {
                GlyphVector gv = i.next();
                g2d.drawGlyphVector(gv, 0, 0);
                g2d.translate(gv.getLogicalBounds().getMaxX(), 0);
            }
        }
        return DrawingResult.NORMAL;
    }

    private Font cachedEditorFont;
    private Font cachedUsedFont;
    private GlyphVector cachedHeightGlyph;
    private List<GlyphVector> cachedGlyphs;
    private double cachedNameMinX, cachedNameMaxX, cachedNameMinY, cachedNameMaxY;

    /**
     * Rebuilds only when the editor font instance changes or no real render context has been
     * recorded yet; a null argument measures with the approximate context and leaves the stored
     * one null.
     */
    private void updateFontCache(FontRenderContext frc) {
        Font editorFont = this.canvasRendererContext.getTextLayoutModel().getFont();
        if (editorFont == cachedEditorFont && this.frc != null) {
            return;
        }
        if (frc != null) {
            this.frc = frc;
        }
        if (frc == null) {
            frc = APPROXIMATIVE_FRC;
        }
        cachedEditorFont = editorFont;
        int style = cachedEditorFont.getStyle();
        // -- cache non-bold font --
        if ((style & Font.BOLD) != 0) {
            cachedUsedFont = cachedEditorFont.deriveFont(style & ~Font.BOLD);
        } else {
            cachedUsedFont = cachedEditorFont;
        }

        cachedGlyphs = GraphicsTools.htmlToGlyph(cachedUsedFont, frc, name);
        double width = 0;
        for (Iterator<GlyphVector> i = cachedGlyphs.iterator(); i.hasNext(); ) {
            GlyphVector gv = i.next();
            width += gv.getLogicalBounds().getMaxX();
        }
        // The 15 px beyond the text width give 5 px left of the text and a 10 px gap between the
        // text and the origin.
        cachedNameMinX = -width - 15;
        cachedNameMaxX = 0;

        // The bounds of "Y" give a line height that does not depend on the name's own characters,
        // so every name is centred the same way.
        cachedHeightGlyph = cachedUsedFont.createGlyphVector(frc, "Y");
        Rectangle2D yBounds = cachedHeightGlyph.getLogicalBounds();
        cachedNameMinY = yBounds.getMinY();
        cachedNameMaxY = yBounds.getMaxY();
    }

    /**
     * Each bound getter refreshes the cache first, so it may be called before drawing.
     */
    public double getNameMinX() {
        this.updateFontCache(null);
        return cachedNameMinX;
    }

    public double getNameMaxX() {
        this.updateFontCache(null);
        return cachedNameMaxX;
    }

    public double getNameMinY() {
        this.updateFontCache(null);
        return cachedNameMinY;
    }

    public double getNameMaxY() {
        this.updateFontCache(null);
        return cachedNameMaxY;
    }

    protected boolean isInside(double x, double y) {
        // The hit area runs from 3 px inside the left bound to 8 px left of the origin, within the
        // same y band that drawing uses.
        return cachedNameMinX + 3 < x && x < -8 && -7.5 <= y && y <= 7.5;
    }

}
