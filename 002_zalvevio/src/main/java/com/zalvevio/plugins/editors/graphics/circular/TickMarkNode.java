/*
 * Draws numbered tick marks around the inside of the circle. internalDraw picks a spacing that
 * keeps ticks at least 20 units apart, then calls drawTick for position 0 and for each later
 * interval. drawTick rotates the graphics to the position's angle, draws a short radial line,
 * moves further inward and turns back upright. drawTickLabel then anchors the number according to
 * the quarter of the circle it falls in.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

class TickMarkNode extends ChildDrawingNode {

    private final SequenceTypeEditor editor;
    private final PositionProvider posProvider;

    TickMarkNode(SequenceTypeEditor editor, PositionProvider posProvider) {
        this.editor = editor;
        this.posProvider = posProvider;
    }

    protected DrawingResult internalDraw(Graphics2D g, boolean inhalt, DrawingLayer ld, double d, double d1, double d2,
                                         double d3)
    {
        int length = posProvider.getEndPosition().position;
        // An empty sequence gets no ticks, which also avoids dividing by zero.
        if (length == 0) {
            return DrawingResult.NORMAL;
        }

        int interval = 2;
        double minInterval = 20.0;
        double pixelsPerBase = scaleX / length * CircularMetrics.outerRadius;
        // Grow the interval through 2, 5, 10, 20, 50, ... until ticks are at least minInterval apart.
        do {
            if (pixelsPerBase * interval < minInterval) {
                interval = interval * 5 / 2;
            }
            if (pixelsPerBase * interval < minInterval) {
                interval *= 2;
            }
            if (!(pixelsPerBase * interval < minInterval)) {
                break;
            }
            interval *= 2;
        } while (interval <= 100000000.0);
        // Turns the tick start position into an angle as a fraction of a full turn of 2π radians.
        double offset = 2 * Math.PI * editor.getLayoutModel().getTickStart() / length;

        boolean positive = editor.getLayoutModel().isTicksOnPositiveStrand();
        AffineTransform origT = g.getTransform();
        drawTick(g, 0, offset, positive);
        // Labels fall at multiples of interval because each label prints i + 1. The bound skips a
        // last tick within 0.2 interval of the end; for example length 1000 and interval 100 label
        // 1, 100, ..., 900.
        for (int i = interval - 1; i < (length - interval * .2); i += interval) {
            // Reset is needed because drawTick leaves the transform translated.
            g.setTransform(origT);
            drawTick(g, i, offset, positive);
        }
        return DrawingResult.NORMAL;
    }

    private void drawTick(Graphics2D g, int position, double offset, boolean positive) {
        GeneralPath p = new GeneralPath();
        p.moveTo(0, (float) (scaleX * CircularMetrics.outerRadius - 10));
        p.lineTo(0, (float) (scaleX * CircularMetrics.outerRadius - 16.5));
        // Treats the position's centre coordinate as an angle offset by π. On the negative strand
        // it is mirrored before the tick start offset is added.
        double angle = Math.PI + posProvider.getCenterCoordinate(position, 1);

        if (!positive) {
            angle = -angle;
        }
        angle += offset;
        g.rotate(angle);
        g.draw(p);
        // Moves 20 units inside the outer radius along the rotated axis, then rotates back so the
        // label text stays upright at that point.
        g.translate(0, (float) scaleX * CircularMetrics.outerRadius - 20);
        g.rotate(-angle);

        drawTickLabel(g, Integer.toString(position + 1), angle);
    }

    private void drawTickLabel(Graphics2D g, String tick, double angle) {

        Font f = editor.getTextLayoutModel().getFont();

        f = f.deriveFont(f.getStyle() & ~Font.BOLD);
        f = f.deriveFont(9.0f);
        // Splits the angle into quarters centred on multiples of π/2. The + 4 keeps the remainder
        // non-negative when the floor is between -4 and -1. For example angle π gives floor(4.5) =
        // 4 and quarter 0, and angle 0 gives quarter 2.
        int quarter = ((int) Math.floor(angle / (Math.PI / 2) + 2.5) + 4) % 4;

        GlyphVector gg = f.createGlyphVector(g.getFontRenderContext(), tick);
        Rectangle2D gb = gg.getLogicalBounds();

        // Quarter 2 puts the text's bottom on the point, quarter 0 its top, quarter 3 its left
        // edge and quarter 1 its right edge. Quarters 2 and 0 also centre it horizontally, and
        // quarters 3 and 1 centre it vertically.
        if (quarter == 2) {
            g.drawGlyphVector(gg, (float) -gb.getCenterX(), (float) -gb.getMaxY());
        } else if (quarter == 3) {
            g.drawGlyphVector(gg, (float) -gb.getMinX(), (float) -gb.getCenterY());
        } else if (quarter == 0) {
            g.drawGlyphVector(gg, (float) -gb.getCenterX(), (float) -gb.getMinY());
        } else if (quarter == 1) {
            g.drawGlyphVector(gg, (float) -gb.getMaxX(), (float) -gb.getCenterY());
        }
    }
}
