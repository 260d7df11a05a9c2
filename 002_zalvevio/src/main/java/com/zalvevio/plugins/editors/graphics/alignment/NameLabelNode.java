/*
 * Draws a row's name label to the left of its origin, building glyph vectors from an HTML string,
 * and forwards mouse events about the named object to the name editor and an optional listener.
 * updateGlyphs builds the glyphs lazily and caches them until the editor's font object changes;
 * the public getters call it with no render context so layout can be measured before any drawing,
 * using the approximate context, and the first draw with a real context rebuilds them. The text is
 * right-aligned: its offset is minus the text width minus 15, and drawing shifts by that offset
 * plus 5, so the text ends 10 units left of the origin.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.GraphicsTools;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorNameListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.NameEditor;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

public class NameLabelNode extends ChildDrawingNode {
    private static final FontRenderContext approximateFontContext;
    private final NameEditor editor;
    private FontRenderContext fontContext = null;
    private String htmlText;
    private Object namedObject;
    private Font font;
    private Font renderFont;
    private GlyphVector referenceGlyph;
    private List<GlyphVector> glyphs;
    private double textOffsetX;
    private double textOffsetY;
    private double topBound;
    private double bottomBound;

    public NameLabelNode(NameEditor editor, EditorNameListener listener, String htmlText, Object namedObject) {
        this(editor, listener, htmlText, namedObject, null);
    }

    public NameLabelNode(NameEditor editor, EditorNameListener listener, String htmlText, final Object namedObject, final String toolTipText) {
        this.editor = editor;
        this.htmlText = htmlText;
        this.namedObject = namedObject;
        // With no named object no listener is attached, so such a label shows no highlight,
        // tooltip, popup or click handling.
        if(namedObject != null) {
            this.addMouseInputListener(new MouseInputAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    NameLabelNode.this.editor.highlightObject(NameLabelNode.this, namedObject);
                    if(toolTipText != null) {
                        // The tooltip sits 5 units right of and below the pointer; mouseMoved
                        // repeats both calls so highlight and tooltip follow the pointer.
                        NameLabelNode.this.editor.setToolTip(NameLabelNode.this, e.getX() + 5, e.getY() + 5, toolTipText);
                    }

                }

                @Override
                public void mouseMoved(MouseEvent e) {
                    NameLabelNode.this.editor.highlightObject(NameLabelNode.this, namedObject);
                    if(toolTipText != null) {
                        NameLabelNode.this.editor.setToolTip(NameLabelNode.this, e.getX() + 5, e.getY() + 5, toolTipText);
                    }

                }

                @Override
                public void mouseExited(MouseEvent e) {
                    NameLabelNode.this.editor.highlightObject(NameLabelNode.this, null);
                    NameLabelNode.this.editor.removeToolTip(NameLabelNode.this);
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    // Swing platforms differ on whether press or release is the popup trigger, so
                    // both handlers check it.
                    if(e.isPopupTrigger()) {
                        this.handlePopup(e);
                    }

                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    if(e.isPopupTrigger()) {
                        this.handlePopup(e);
                    }

                }

                private void handlePopup(MouseEvent e) {
                    if(listener != null) {
                        listener.popup(namedObject, e);
                        // The event is consumed only when a listener actually received the popup.
                        e.consume();
                    }

                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    if(listener != null) {
                        listener.click(namedObject, e);
                    }

                }
            });
        }

    }

    public Object getNamedObject() {
        return this.namedObject;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g, boolean isOutline, DrawingLayer drawingLayer, double topBound, double bottomBound, double screenScalerY, double screenScalerX) {
        // Text is drawn only when topBound is below zero, screenScalerX is above -7.5 and
        // screenScalerY is below 7.5; both branches report a normal result.
        if(!(topBound >= 0.0D) && !(screenScalerX <= -7.5D) && !(screenScalerY >= 7.5D)) {
            this.updateGlyphs(g.getFontRenderContext());
            // Shifting up by the center of the "Y" reference glyph centers the text vertically on
            // the row's baseline at y = 0.
            g.translate(this.textOffsetX + 5.0D, -this.referenceGlyph.getLogicalBounds().getCenterY());
            // The highlight needs this node to be the highlight source and the editor's
            // highlighted object to be this very object by identity.
            if(this.namedObject != null && this.editor.isHighlightSource(this) && this.editor.getHighlightedObject() == this.namedObject) {
                // The width -textOffsetX - 11 is the text width plus 4; e.g. for a 100-wide text
                // the offset is -115 and the box runs from -2 to 102, two units beyond each end of
                // the text.
                HighlightTools.highlight(g, new Rectangle2D.Double(-2.0D, this.referenceGlyph.getLogicalBounds().getMinY(), -this.textOffsetX - 11.0D, this.referenceGlyph.getLogicalBounds().getHeight()));
            }

            for(GlyphVector glyph : this.glyphs) {
                g.drawGlyphVector(glyph, 0.0F, 0.0F);
                // Each glyph advances the origin by its logical max X, the same amounts summed
                // into textWidth, so drawn width and offset agree.
                g.translate(glyph.getLogicalBounds().getMaxX(), 0.0D);
            }

            return DrawingResult.NORMAL;
        } else {
            return DrawingResult.NORMAL;
        }
    }

    // Rebuilds the glyphs when the font changed or no real render context was seen yet
    private void updateGlyphs(FontRenderContext fontContext) {
        Font newFont = this.editor.getTextLayoutModel().getFont();
        // The font is compared by identity, and only a real render context is ever stored, so
        // getter calls made before the first draw rebuild the glyphs every time.
        if(newFont == this.font && this.fontContext != null) {
            return;
        }

        if(fontContext != null) {
            this.fontContext = fontContext;
        }

        if(fontContext == null) {
            fontContext = approximateFontContext;
        }

        this.font = newFont;
        int newFontStyle = this.font.getStyle();
        // Names are drawn without bold
        if((newFontStyle & 1) != 0) {
            this.renderFont = this.font.deriveFont(newFontStyle & -2);
        } else {
            this.renderFont = this.font;
        }

        this.glyphs = GraphicsTools.htmlToGlyph(this.renderFont, fontContext, this.htmlText);
        double textWidth = 0.0D;

        for(GlyphVector glyph : this.glyphs) {
            textWidth += glyph.getLogicalBounds().getMaxX();
        }

        // The vertical offset is always zero; only the horizontal offset depends on the text.
        this.textOffsetX = -textWidth - 15.0D;
        this.textOffsetY = 0.0D;
        // The letter "Y" supplies the line's vertical metrics, so labels with different text get
        // the same top and bottom bounds.
        this.referenceGlyph = this.renderFont.createGlyphVector(fontContext, "Y");
        Rectangle2D logicalBounds = this.referenceGlyph.getLogicalBounds();
        this.topBound = logicalBounds.getMinY();
        this.bottomBound = logicalBounds.getMaxY();
    }

    public double getTextOffsetX() {
        this.updateGlyphs(null);
        return this.textOffsetX;
    }

    public double getTextOffsetY() {
        this.updateGlyphs(null);
        return this.textOffsetY;
    }

    public double getTopBound() {
        this.updateGlyphs(null);
        return this.topBound;
    }

    public double getBottomBound() {
        this.updateGlyphs(null);
        return this.bottomBound;
    }

    @Override
    protected boolean isInside(double x, double y) {
        // The hit area spans x from three units right of the text offset to -8 and y within 7.5 of
        // the baseline, independent of the drawn glyph heights.
        return this.textOffsetX + 3.0D < x && x < -8.0D && -7.5D <= y && y <= 7.5D;
    }

    static {
        approximateFontContext = ClcCanvas.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
    }
}
