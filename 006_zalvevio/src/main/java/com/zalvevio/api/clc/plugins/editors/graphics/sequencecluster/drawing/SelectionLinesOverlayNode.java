/*
 * Draws vertical selection lines across a drawing node, at x positions submitted by one source at
 * a time. A source hands in its positions together with the transform and the horizontal clip
 * bounds they belong to. internalDraw then maps the area being repainted back into that coordinate
 * space and keeps the positions that fall inside both that area and the clip. It strokes each kept
 * position over the full repainted height. The set of positions has its own lock, and drawing
 * copies the visible part before using it. sourceCleanedUp lets the owning source withdraw its
 * lines.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;

/**
 * A lightweight node that draws lines at specified positions.
 */
public final class SelectionLinesOverlayNode extends ChildDrawingNode {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "SelectionLinesOverlayNode");

    private final DrawingContext drawingContext;

    private Object currentSource = null; // the submitter of the selection lines

    /**
     * Line positions are kept in the submitting source's coordinates and sorted, so the visible
     * range can be cut out with subSet.
     */
    private final SortedSet<Double> xValues = new TreeSet<Double>();
    private final Line2D.Double line = new Line2D.Double();
    /**
     * Holds two (x, y) pairs, the repaint rectangle's top-left and bottom-right corners, and is
     * reused on every draw.
     */
    private final double[] points = new double[4];
    private AffineTransform transform;
    private double clipLeft;
    private double clipRight;
    private boolean highlight = false;

    public SelectionLinesOverlayNode(DrawingContext drawingContext) {
        this.drawingContext = drawingContext;
    }

    public void submitSelectionLines(Object source, AffineTransform transform, double clipLeft, double clipRight, Collection<Double> lines, boolean highlight) {
        // A different source may replace the lines only with a non-empty list, so an empty
        // submission from a source that does not own the lines leaves them in place; the current
        // owner can clear them by submitting an empty list.
        if (source == currentSource || !lines.isEmpty()) {
            currentSource = source;
            this.transform = transform;
            this.clipLeft = clipLeft;
            this.clipRight = clipRight;
            synchronized (xValues) {
                xValues.clear();
                xValues.addAll(lines);
            }
            this.highlight = highlight;
        }
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {
        if (currentSource == null) {
            return DrawingResult.NORMAL;
        }

        points[0] = minX;
        // The vertical extent is widened by one unit on each side before mapping, so the lines
        // reach past the repainted edges.
        points[1] = minY - 1;
        points[2] = maxX;
        points[3] = maxY + 1;
        try {
            transform.inverseTransform(points, 0, points, 0, 2);
        } catch (NoninvertibleTransformException e) {
            LOGGER.error("", e);
            return DrawingResult.NORMAL;
        }

        // Example: a clip of 10..50 and a repaint area that maps to x 0..40 give a visible range
        // of 10..40.
        double visibleFrom = Math.max(clipLeft, points[0]);
        double visibleTo = Math.min(clipRight, points[2]);

        if (visibleTo < visibleFrom) {
            return DrawingResult.NORMAL;
        }
        SortedSet<Double> visible;
        synchronized (xValues) {
            // subSet excludes its upper bound, so a line exactly at visibleTo is not drawn; the
            // copy lets drawing go on outside the lock.
            visible = new TreeSet<Double>(xValues.subSet(visibleFrom, visibleTo));
        }
        if (visible.isEmpty()) { // no lines to draw in the invalid rect
            return DrawingResult.NORMAL;
        }

        g2d.setColor(SelectionTools.getSelectionFrameColor(drawingContext));
        g2d.setStroke(SelectionTools.SELECTION_STROKE);
        // Drawing in the source's own transform lets the stored positions be used unchanged.
        g2d.setTransform(transform);

        for (double d : visible) {
            line.setLine(d, points[1], d, points[3]);
            if (highlight) {
                HighlightTools.highlight(g2d, line);
            }
            g2d.draw(line);
        }

        return DrawingResult.NORMAL;
    }

    /**
     * Clears the lines only when the caller is the current owner; cleanups from other sources are
     * ignored.
     */
    public void sourceCleanedUp(Object source) {
        if (currentSource == source) {
            synchronized (xValues) {
                xValues.clear();
            }
            currentSource = null;
        }
    }
}
