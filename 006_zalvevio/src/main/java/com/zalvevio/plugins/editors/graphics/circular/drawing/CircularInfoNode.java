/*
 * Draws a sequence's display name and its length as two text lines centred on the node origin, and
 * gives them a hover tooltip with the sequence name and a popup through the name listener.
 * internalDraw measures both lines and stores the wider width in maxWidth, which isInside uses for
 * hit testing, so hits only follow the text after a draw has run.
 */
package com.zalvevio.plugins.editors.graphics.circular.drawing;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.GraphicsTools;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.plugins.editors.graphics.circular.layout.CircularLayoutConstants;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

class CircularInfoNode extends ChildDrawingNode {

    private final SequenceTypeCanvasRendererContext canvasRendererContext;
    private final Sequence sequence;
    /**
     * Width of the wider text line from the last draw; 0 before the first draw, when isInside only
     * accepts x equal to 0.
     */
    private double maxWidth;

    CircularInfoNode(final SequenceTypeCanvasRendererContext canvasRendererContext, final Sequence sequence) {
        this.canvasRendererContext = canvasRendererContext;
        this.sequence = sequence;

        addMouseInputListener(new MouseInputAdapter() {
            public void mouseEntered(final MouseEvent event) {
                // The listener itself is the tooltip owner, so removeToolTip in mouseExited clears
                // the same tooltip; the 15 pixel offset keeps it off the pointer.
                canvasRendererContext.setToolTip(this, event.getX()+15, event.getY()+15, sequence.getName());
            }
            public void mouseMoved(final MouseEvent event) {
                canvasRendererContext.setToolTip(this, event.getX()+15, event.getY()+15, sequence.getName());
            }
            public void mouseExited(final MouseEvent event) {
                canvasRendererContext.removeToolTip(this);
            }
            @Override
            public void mousePressed(final MouseEvent event) {
                // The popup trigger is tested on both press and release because platforms report
                // it on different ones.
                if(event.isPopupTrigger()) {
                    popup(event);
                }
            }
            @Override
            public void mouseReleased(final MouseEvent event) {
                if(event.isPopupTrigger()) {
                    popup(event);
                }
            }
            private void popup(final MouseEvent event) {
                canvasRendererContext.getNameListener().popup(sequence, event);
                event.consume();
            }
        });

    }

    protected DrawingResult internalDraw(final Graphics2D g2d, final boolean drawOutline, final DrawingLayer drawingLayer, final double minX, final double maxX, final double minY, final double maxY) {
        final Font font = canvasRendererContext.getEditorModel().getTextLayoutModel().getFont();
        final String name = canvasRendererContext.getEditorModel().getLayoutModel().getSelectedFormatter().getName(sequence);
        // Groups thousands using the default locale, e.g. a length of 12345 gives 12,345bp.
        final String length = String.format("%,dbp", sequence.getLength());

        final FontRenderContext frc = g2d.getFontRenderContext();
        // Shifts by minus the centre of an X's logical bounds so the text pair is centred
        // vertically on the origin, not on a baseline.
        g2d.translate(0, -font.createGlyphVector(frc, "X").getLogicalBounds().getCenterY());
        final AffineTransform t = g2d.getTransform();

        // The name may come back as several glyph vectors, limited to 80% of the scaled circle
        // diameter; they are placed side by side, so their summed widths give the line width.
        final List<GlyphVector> glyphList = GraphicsTools.htmlToGlyph(font, g2d.getFontRenderContext(), name, CircularLayoutConstants.SCALABLE_RADIUS*scaleX*2*.8);
        double width = 0;
        for(final GlyphVector gv : glyphList) {
            width += gv.getLogicalBounds().getMaxX();
        }
        g2d.translate(-width/2, -7.5);
        for(final GlyphVector gv : glyphList) {
            g2d.drawGlyphVector(gv, 0, 0);
            g2d.translate(gv.getLogicalBounds().getMaxX(), 0);
        }

        g2d.setTransform(t);
        maxWidth = width;
        GlyphVector gv = font.createGlyphVector(frc, length);
        width = gv.getLogicalBounds().getMaxX();
        g2d.translate(-width/2, 7.5);
        g2d.drawGlyphVector(gv, 0, 0);
        if(width > maxWidth) {
            maxWidth = width;
        }

        return DrawingResult.NORMAL;
    }

    protected boolean isInside(final double x, final double y) {
        // The hit box is maxWidth wide and 30 tall, centred on the origin.
        return -maxWidth/2 <= x && x <= maxWidth/2
            && -15 <= y && y <= 15;
    }

}
