/*
 * Draws the position ruler above a sequence: short vertical tick marks with integer labels in a
 * 9-point non-bold font, spaced so neighbouring ticks are at least 10 pixels apart. Numbering is
 * relative to the layout model's tick start, which is labelled 1; ticks after it count up and
 * ticks before it count down as negatives, skipping zero, and every label is negated when ticks
 * are not on the positive strand. With a BasicIndexer, the visible range is converted out of
 * alignment coordinates before ticks are chosen, and each tick is converted back to place it.
 * drawGlyph centres each label on its tick and keeps it within the drawable width.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.GeneralPath;
import java.text.NumberFormat;

/**
 * A ticks child node.
 */
public class TickChildNode extends SequentialChildNode {

    private final SequenceTypeEditorModel editorModel;
    /**
     * Integer formatter for the default locale, so labels may include grouping separators.
     */
    private final NumberFormat nf = NumberFormat.getIntegerInstance();
    /**
     * Null unless the four-argument constructor is used; null means positions are used as they
     * are, with no alignment conversion.
     */
    private BasicIndexer basicIndexer = null;

    public TickChildNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider,
                         final SequenceTypeCanvasRendererContext canvasRendererContext) {
        super(letterPositionProvider, linePositionProvider, -32.5, -7.5);
        this.editorModel = canvasRendererContext.getEditorModel();
    }

    public TickChildNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider,
                         final SequenceTypeCanvasRendererContext canvasRendererContext, BasicIndexer basicIndexer) {
        this(letterPositionProvider, linePositionProvider, canvasRendererContext);
        this.basicIndexer = basicIndexer;
    }

    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, int start0, int end0, double offset) {
        // Ticks and labels are drawn only on the bottom-most layer.
        if (!DrawingLayer.isBottomMost(drawingLayer)) {
            return DrawingResult.NORMAL;
        }

        int tickStart = editorModel.getLayoutModel().getTickStart();
        int start = start0, end = end0;
        if (basicIndexer != null) {
            start = RegionTools.convertFromAlignmentCoordinates(start, basicIndexer);
            end = RegionTools.convertFromAlignmentCoordinates(end, basicIndexer);
        }

        Font font = editorModel.getTextLayoutModel().getFont();
        font = font.deriveFont(font.getStyle() & ~Font.BOLD);
        font = font.deriveFont(9f);
        // The step grows through 20, 50, 100, 200, 500, 1000, 2000 and so on until it spans at
        // least limit pixels. Example: scaleX 0.1 takes 20 to 50 to 100, where 100 × 0.1 = 10 ends
        // the loop. The loop ends only once scaleX × step reaches 10, so scaleX must be positive.
        int step = 20;
        final double limit = 10d;
        while (true) {
            if (scaleX * step < limit) {
                step = step * 5 / 2;
            }
            if (scaleX * step < limit) {
                step = step * 2;
            }
            if (scaleX * step < limit) {
                step = step * 2;
            } else {
                break;
            }
        }
        // The range is widened by 5 pixels' worth of positions on each side so labels of ticks
        // just outside the view are still drawn, then clamped to the provider's first and last
        // positions.
        start = (int) (start - 5d / scaleX);
        int sp = currentPositionProvider.getStartPosition().position;
        if (start < sp) {
            start = sp;
        }

        int ep = currentPositionProvider.getEndPosition().position;
        end = (int) (end + 5d / scaleX);
        if (end > ep) {
            end = ep;
        }

        boolean positiveStrand = editorModel.getLayoutModel().isTicksOnPositiveStrand();
        GeneralPath gp = new GeneralPath();
        if (tickStart < end) {
            // Forward ticks sit where i + 1 is a multiple of step, with i the offset from
            // tickStart. Example: step 20, tickStart 0, start 45 rounds down to 40 and becomes 59,
            // labelled 60. If the view starts before tickStart the value is negative and is
            // reduced to step - 1, so forward ticks never precede tickStart: start 10, tickStart
            // 50 gives -40, then -21, then 19.
            int itStart = start - tickStart;
            itStart -= itStart % step;
            itStart += step - 1;
            if (itStart < 0) {
                itStart = itStart % step;
                if (itStart < 0) {
                    itStart += step;
                }
            }
            for (int i = itStart; i + tickStart < end; i += step) {
                int j = i + tickStart;
                if (basicIndexer != null) {
                    // The tick was found in sequence coordinates and is mapped back into alignment
                    // coordinates before the provider gives its pixel centre.
                    j = RegionTools.convertFirstPosition(j, basicIndexer);
                }
                double pos = currentPositionProvider.getCenterCoordinate(j, scaleX);
                gp.moveTo((float) (pos - offset), -10f);
                gp.lineTo((float) (pos - offset), -16.5f);
                // Labels are 1-based, so tickStart itself would read 1.
                int showPos = i + 1;
                if (!positiveStrand) {
                    showPos = -showPos;
                }
                GlyphVector gv = font.createGlyphVector(g2d.getFontRenderContext(), nf.format(showPos));
                drawGlyph(g2d, offset, gv, pos, -20d);
            }
            // gp collects every tick added in this call, so each draw strokes all marks added so
            // far.
            g2d.draw(gp);
        }
        if (tickStart >= start) {
            int itStart = end - tickStart; // last position drawn on the draw area
            itStart -= itStart % step; // last tick
            itStart -= step; // one before the last tick
            // When the last tick is at or after tickStart the offset is reset to -step, the first
            // tick before tickStart; otherwise the view ends before tickStart and counting goes
            // down from the value found above. Example: end - tickStart = -45, step 20 gives -40,
            // then -60, the first tick inside the view.
            if (itStart >= 0) {
                itStart = itStart % step;
                if (itStart >= 0) {
                    itStart -= step;
                }
            }
            for (int i = itStart; i + tickStart >= start; i -= step) {
                int j = i + tickStart;
                if (basicIndexer != null) {
                    j = RegionTools.convertFirstPosition(j, basicIndexer);
                }
                double pos = currentPositionProvider.getCenterCoordinate(j, scaleX);
                gp.moveTo((float) (pos - offset), -10f);
                gp.lineTo((float) (pos - offset), -16.5f);
                // Backward labels are the raw negative offset, so with step 20 the tick 20
                // positions before tickStart reads -20 and no label is 0.
                int showPos = i;
                if (!positiveStrand) {
                    showPos = -showPos;
                }
                GlyphVector gv = font.createGlyphVector(g2d.getFontRenderContext(), nf.format(showPos));
                drawGlyph(g2d, offset, gv, pos, -20d);
            }
            g2d.draw(gp);
        }
        // Neither loop places a tick at offset 0, so tickStart gets its own mark labelled 1 when
        // it lies in the widened range and is nonzero.
        if (tickStart != 0 && start <= tickStart && tickStart < end) {
            // Draw one for the actual tick starting position
            int t = tickStart;
            if (basicIndexer != null) {
                t = RegionTools.convertFirstPosition(t, basicIndexer);
            }
            double pos = currentPositionProvider.getCenterCoordinate(t, scaleX);
            gp.moveTo((float) (pos - offset), -10f);
            gp.lineTo((float) (pos - offset), -16.5f);
            GlyphVector gv = font.createGlyphVector(g2d.getFontRenderContext(), "1");
            drawGlyph(g2d, offset, gv, pos, -20d);
            g2d.draw(gp);
        }
        return DrawingResult.NORMAL;
    }

    private void drawGlyph(Graphics2D g2d, double offset, GlyphVector gv, double x, double y) {
        // The label is centred on x, shifted left so its right edge stays at or before the
        // provider's end coordinate, then pushed right so it never starts below 0; offset is
        // applied only after clamping. Example: width 30 at x = 10 gives -5, clamped to 0.
        double width = (float) gv.getLogicalBounds().getWidth();
        double pos = x - width / 2d;
        if (pos + width > currentPositionProvider.getEndCoordinate(scaleX)) {
            pos = currentPositionProvider.getEndCoordinate(scaleX) - width;
        }
        if (pos < 0d) {
            pos = 0d;
        }
        pos -= offset;
        g2d.drawGlyphVector(gv, (float) pos, (float) y);
    }
}
