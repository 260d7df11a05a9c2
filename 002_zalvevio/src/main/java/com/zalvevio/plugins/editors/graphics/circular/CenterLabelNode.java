/*
 * Draws the sequence's display name and its length at the centre of the circular map, with the
 * name above the origin and the length below it. It also makes that text a hover and popup target.
 * internalDraw stores the wider of the two lines in textWidth, and isInside reads that value, so
 * hit tests match the text only after a draw. Hovering shows the sequence name as a tooltip, and a
 * popup trigger is passed to the editor's name listener together with this sequence.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.GraphicsTools;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

class CenterLabelNode extends ChildDrawingNode {

    private final SequenceTypeEditor editor;
    private final Sequence sequence;
    /**
     * Wider of the two drawn lines from the latest draw. It stays 0 until the first draw, so
     * isInside then accepts only mx equal to 0.
     */
    private double textWidth;

    CenterLabelNode(final SequenceTypeEditor editor, final Sequence sequence) {
        this.editor = editor;
        this.sequence = sequence;
        // The same adapter instance is passed to setToolTip and removeToolTip, and each tooltip is
        // placed 15 units right of and below the pointer.
        addMouseInputListener(new MouseInputAdapter() {
            public void mouseEntered(MouseEvent e) {
                editor.setToolTip(this, e.getX() + 15, e.getY() + 15, sequence.getName());
            }

            public void mouseMoved(MouseEvent e) {
                editor.setToolTip(this, e.getX() + 15, e.getY() + 15, sequence.getName());
            }

            public void mouseExited(MouseEvent e) {
                editor.removeToolTip(this);
            }

            // Both pressed and released check isPopupTrigger because which of the two events
            // reports it depends on the platform.
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e);
                }
            }

            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e);
                }
            }

            private void showPopup(MouseEvent e) {
                editor.getNameListener().popup(sequence, e);
                e.consume();
            }
        });
    }

    protected DrawingResult internalDraw(Graphics2D g, boolean selected, DrawingLayer ld, double d, double d1, double d2,
                                         double d3)
    {
        Font f = editor.getTextLayoutModel().getFont();
        String name;
        String len;

        name = editor.getLayoutModel().getSelectedFormatter().getName(sequence);
        // Uses the locale's grouping separator, so a length of 48502 gives 48,502bp in an English
        // locale.
        len = String.format("%,dbp", sequence.getLength());

        FontRenderContext frc = g.getFontRenderContext();

        GlyphVector gg = f.createGlyphVector(frc, "X");
        Rectangle2D gb = gg.getLogicalBounds();

        // Shifts by the centre of a capital X's logical bounds so the -7.5 and +7.5 offsets below
        // place the two lines evenly around the origin.
        g.translate(0, -gb.getCenterY());
        AffineTransform origT = g.getTransform();

        // Passes 80% of the scaled circle diameter as the width argument. The returned pieces are
        // drawn side by side, so their summed maxX is the width w used to centre the name.
        List<GlyphVector> nameGlyphs = GraphicsTools.htmlToGlyph(f, g.getFontRenderContext(), name, CircularMetrics.outerRadius * scaleX * 2.0 * 0.8);
        double w = 0;
        for (GlyphVector nameGlyph : nameGlyphs) {
            w += nameGlyph.getLogicalBounds().getMaxX();
        }
        g.translate(-w / 2, -15 / 2.0);
        for (GlyphVector nameGlyph : nameGlyphs) {
            g.drawGlyphVector(nameGlyph, 0, 0);
            g.translate(nameGlyph.getLogicalBounds().getMaxX(), 0);
        }
        // Restores the transform saved after the X shift so the length line is centred on its own,
        // free of the name's translations.
        g.setTransform(origT);
        textWidth = w;

        GlyphVector gg1 = f.createGlyphVector(frc, len);
        gb = gg1.getLogicalBounds();
        w = gb.getMaxX();
        g.translate(-w / 2, 15 / 2.0);
        g.drawGlyphVector(gg1, 0, 0);

        if (w > textWidth) {
            textWidth = w;
        }

        return DrawingResult.NORMAL;
    }

    protected boolean isInside(double mx, double my) {
        return -textWidth / 2.0 <= mx && mx <= textWidth / 2.0 &&
               -15.0 <= my && my <= 15.0;
    }
}
