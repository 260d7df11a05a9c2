/*
 * Draws small open wedge marks at the edges of a sequence row to show clipped ends: single wedges
 * for a linear sequence clipped at either edge, and pairs of smaller wedges where a circular
 * sequence wraps. internalDraw picks the case from the indexer, the wrap value and the drawn index
 * range. Each draw helper resets one shared GeneralPath, builds it with appendWedge and sizes it
 * from the compactness mode through getHalfHeight. Start marks sit left of the offset, and end
 * marks sit right of the position provider's end coordinate.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.drawing;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.Wrap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

/**
 * The MatchEndsNode draw indicators for clipped sequences.
 */
public class MatchEndsNode extends SequentialChildNode
{
    /**
     * Half-unit line width used for every wedge.
     */
    private static final Stroke STROKE = new BasicStroke(0.5f);
    /**
     * Scale for wrap marks: 17/32 = 0.53125, so wrap wedges are about half as wide as clip wedges
     * and lie 3 * 0.53125 ≈ 1.59 apart.
     */
    private static final float FACTOR = 17 / 32f;
    private final SingleIndexer indexer;
    private final Wrap wrap;
    private final Source<CompactnessMode> compactnessMode;
    /**
     * Reset and refilled by each draw helper instead of allocating a new path per draw.
     */
    private GeneralPath gp = new GeneralPath();

    public MatchEndsNode(PositionProvider letterPositionProvider,
                                  PositionProvider linePositionProvider,
                                  SingleIndexer indexer,
                                  Wrap wrap,
                                  Source<CompactnessMode> compactnessMode)
    {
        super(letterPositionProvider, linePositionProvider);
        this.indexer = indexer;
        this.wrap = wrap;
        this.compactnessMode = compactnessMode;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d,
                                         boolean drawOutline,
                                         DrawingLayer drawingLayer,
                                         int start,
                                         int end,
                                         double offset)
    {
        // Marks are drawn only when the drawn range reaches index 0 or the full length, which is
        // the segment holding the sequence's edge.
        final int length = indexer.getLength();

        if (indexer.isCircular() )
        {
            // Very special case for circular sequence
            // Wrapping start/end can still happen if the circular sequence was aligned to itself

            // If a start deletion is from the end of the sequence mark it
            if (start == 0 && wrap == Wrap.TAIL && indexer.getSequenceStart() < length)
            {
                drawWrapStart(g2d, offset);
            }

            // If an end deletion is from the beginning of the sequence mark it
            if (end == length && wrap == Wrap.HEAD && length < indexer.getSequenceEnd())
            {
                drawWrapEnd(g2d, offset);
            }
        }
        else
        {
            // Standard clipping can indicate both start and end clipping in the same drawing if the sequence is short
            if (start == 0 && SequenceClusterTools.sequenceClippedAtLeftEdgeOfIndexer(indexer))
            {
                drawClipStart(g2d, offset);
            }

            // End may be drawn on same row as start
            if (end == length && SequenceClusterTools.sequenceClippedAtRightEdgeOfIndexer(indexer))
            {
                drawClipEnd(g2d, offset);
            }
        }
        // Reports normal drawing whether or not any mark was drawn.
        return DrawingResult.NORMAL;
    }

    /**
     * The wedge opens at offset - 1 and points left: with half height 3.75 its width is -4.25, so
     * the tip lies at offset - 5.25.
     */
    private void drawClipStart(Graphics2D g2d, double offset)
    {
        final float halfHeight = getHalfHeight(compactnessMode.get());

        gp.reset();
        appendWedge(gp, offset - 1, -(halfHeight + .5f), halfHeight);
        g2d.setStroke(STROKE);
        g2d.draw(gp);
    }

    /**
     * Two smaller left-pointing wedges, each about -(3.75 + 0.5) * 0.53125 ≈ -2.26 wide, opening
     * at offset - 0.53 and offset - 2.13.
     */
    private void drawWrapStart(Graphics2D g2d, double offset)
    {
        final float halfHeight = getHalfHeight(compactnessMode.get());

        gp.reset();
        appendWedge(gp, offset - FACTOR, -(halfHeight + .5f) * FACTOR, halfHeight);
        appendWedge(gp, offset - 4 * FACTOR, -(halfHeight + .5f) * FACTOR, halfHeight);
        g2d.setStroke(STROKE);
        g2d.draw(gp);
    }

    private void drawClipEnd(Graphics2D g2d, double offset)
    {
        final float halfHeight = getHalfHeight(compactnessMode.get());
        // The end coordinate is shifted into the same offset-relative frame as the start marks.
        final double endX = currentPositionProvider.getEndCoordinate(scaleX) - offset;

        gp.reset();
        // A positive width makes the wedge point right, with its tip at endX + 1 + halfHeight +
        // 0.5.
        appendWedge(gp, endX + 1, halfHeight + .5f, halfHeight);
        g2d.setStroke(STROKE);
        g2d.draw(gp);
    }


    private void drawWrapEnd(Graphics2D g2d, double offset)
    {
        final float halfHeight = getHalfHeight(compactnessMode.get());
        final double endX = currentPositionProvider.getEndCoordinate(scaleX) - offset;

        gp.reset();
        appendWedge(gp, endX + FACTOR, (halfHeight + .5f) * FACTOR, halfHeight);
        appendWedge(gp, endX + 4 * FACTOR, (halfHeight + .5f) * FACTOR, halfHeight);
        g2d.setStroke(STROKE);
        g2d.draw(gp);
    }

    /**
     * Adds an open chevron from (x, halfHeight) to a tip at (x + width, 0) and back to (x,
     * -halfHeight), centred on y = 0. The sign of width sets the direction it points.
     */
    private void appendWedge(GeneralPath gp, double x, float width, float halfHeight)
    {
        gp.moveTo(x, halfHeight);
        gp.lineTo(x + width, 0);
        gp.lineTo(x, -halfHeight);
    }


    /**
     * NaN means the mode defines no half row height, so 3.75 is used. Otherwise the mark is 0.5
     * shorter than half the row, so 5 gives 4.5.
     */
    private float getHalfHeight(CompactnessMode compactnessMode)
    {
        float definedHalfRowHeight = compactnessMode.definedHalfRowHeight();
        if (Float.isNaN(definedHalfRowHeight))
            return 3.75f;
        else
            return definedHalfRowHeight - .5f;
    }

}
