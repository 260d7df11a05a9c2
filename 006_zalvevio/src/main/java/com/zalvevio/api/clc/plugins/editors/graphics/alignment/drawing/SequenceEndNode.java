/*
 * Marks the ends of a non-linear sequence with double chevrons, only on the bottom-most drawing
 * layer. A mark is drawn only when the visible range [start, end) reaches the first or last
 * position, taken from the indexer's sequence bounds or from 0 and the full length depending on
 * keepWithSequence. Both marks share one reusable path that is reset before each drawing, so calls
 * must not overlap.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

class SequenceEndNode extends SequentialChildNode {

    /**
     * Thin half-unit stroke for the chevron lines; it is set on g2d before each draw.
     */
    private static final Stroke STROKE = new BasicStroke((float)0.5);
    /**
     * Scales the inner chevron: arms at 0.53125 from the position and tip at 5 × 0.53125 =
     * 2.65625.
     */
    private static final float FACTOR = 0.53125f;
    /**
     * Reused between calls to avoid allocating a path per draw; not safe for concurrent drawing.
     */
    private final GeneralPath gp = new GeneralPath();
    private final BasicIndexer indexer;
    /**
     * When true, start and end are compared with the indexer's sequence start and end rather than
     * 0 and the full length.
     */
    private final boolean keepWithSequence;

    SequenceEndNode(PositionProvider letterPositionProvider,
            PositionProvider linePositionProvider, BasicIndexer indexer,
            boolean keepWithSequence) {
        super(letterPositionProvider, linePositionProvider);
        this.indexer = indexer;
        this.keepWithSequence = keepWithSequence;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline,
            DrawingLayer drawingLayer, int start, int end, double offset) {
        if (DrawingLayer.isBottomMost(drawingLayer)) {
            // An empty range draws nothing.
            if (start < end) {
                BasicSequence bs = indexer.getBasicSequence();
                if (!bs.isLinear()) {
                    // Start and end are checked separately, so a range covering the whole sequence
                    // gets both marks.
                    if (start == (keepWithSequence ? indexer.getSequenceStart() : 0)) {
                        drawStartPosition(g2d, offset);
                    }
                    if (end == (keepWithSequence ? indexer.getSequenceEnd() : indexer.getLength())) {
                        drawEndPosition(g2d, offset);
                    }
                }
            }
            return DrawingResult.NORMAL;
        }
        return DrawingResult.NORMAL;
    }

    private void drawStartPosition(Graphics2D g2d, double offset) {
        float pos = (float)(currentPositionProvider.getStartCoordinate(scaleX) - offset);
        gp.reset();
        // Inner chevron points left: arms at x = pos − 0.53125, y = ±4, tip at pos − 2.65625; the
        // outer one spans pos − 2.125 to pos − 4.25.
        gp.moveTo(-FACTOR + pos, 4);
        gp.lineTo(-FACTOR * 5 + pos, 0);
        gp.lineTo(-FACTOR + pos, -4);
        gp.moveTo(-2.125f + pos, 4);
        gp.lineTo(-2.125f * 2 + pos, 0);
        gp.lineTo(-2.125f + pos, -4);
        g2d.setStroke(STROKE);
        g2d.draw(gp);
    }

    private void drawEndPosition(Graphics2D g2d, double offset) {
        float pos = (float)(currentPositionProvider.getEndCoordinate(scaleX) - offset);
        gp.reset();
        // Mirror of drawStartPosition: both chevrons point right past the end coordinate.
        gp.moveTo(FACTOR + pos, 4);
        gp.lineTo(FACTOR * 5 + pos, 0);
        gp.lineTo(FACTOR + pos, -4);
        gp.moveTo(2.125f + pos, 4);
        gp.lineTo(2.125f * 2 + pos, 0);
        gp.lineTo(2.125f + pos, -4);
        g2d.setStroke(STROKE);
        g2d.draw(gp);
    }
}
