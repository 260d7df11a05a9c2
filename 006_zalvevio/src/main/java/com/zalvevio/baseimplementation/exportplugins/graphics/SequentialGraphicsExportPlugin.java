/*
 * Narrows a graphics export to a chosen sequence region when a region is set and the canvas is
 * sequence-aware; otherwise it falls back to the parent's full-canvas behaviour. Sizing and
 * painting compute the same start and end x coordinates from the region, so the image size matches
 * the painted selection. Subclasses only supply the region.
 */
package com.zalvevio.baseimplementation.exportplugins.graphics;

import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.framework.NonInteractiveCanvas;
import com.zalvevio.api.clc.graphics.framework.NonInteractiveCanvasSelection;
import com.zalvevio.api.clc.graphics.framework.SequentialNonInteractiveCanvas;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Optional;

public abstract class SequentialGraphicsExportPlugin extends GraphicsExportPlugin {

    /**
     * Empty means export the whole canvas. Sizing and rendering each query it separately, so both
     * must get the same region for the image size to match what is painted.
     */
    protected abstract Optional<Region> getSelectionRegion();

    /**
     * Width keeps the left margin (the part of the canvas at negative x) plus the region's span.
     * For example, minX -40, start 100 and end 300 give 40 + 200 = 240. Height is the full canvas
     * height.
     */
    @Override
    protected Dimension getRenderedDimension(NonInteractiveCanvas canvas) {
        Optional<Region> region = getSelectionRegion();
        if (!region.isPresent() || !(canvas instanceof SequentialNonInteractiveCanvas)) {
            return super.getRenderedDimension(canvas);
        }
        Rectangle canvasBounds = canvas.getBounds();
        SequentialNonInteractiveCanvas sequentialCanvas = (SequentialNonInteractiveCanvas) canvas;
        // The start comes from one less than the first position's minimum and the end from the
        // last position's maximum. These must stay identical to the values computed in
        // renderCanvas.
        double startCoordinate = sequentialCanvas.getCoordinate(region.get().getFirstPos().getMin() - 1, 1d, canvasBounds.getMinX());
        double endCoordinate = sequentialCanvas.getCoordinate(region.get().getLastPos().getMax(), 1d, canvasBounds.getMaxX());
        return new Dimension((int) (-canvasBounds.getMinX() + endCoordinate - startCoordinate), (int) canvasBounds.getHeight());
    }

    @Override
    protected DrawingResult renderCanvas(Graphics2D g2d, NonInteractiveCanvas canvas) {
        Optional<Region> region = getSelectionRegion();
        if (!region.isPresent() || !(canvas instanceof SequentialNonInteractiveCanvas)) {
            return super.renderCanvas(g2d, canvas);
        }
        Rectangle canvasBounds = canvas.getBounds();
        SequentialNonInteractiveCanvas sequentialCanvas = (SequentialNonInteractiveCanvas) canvas;

        double startCoordinate = sequentialCanvas.getCoordinate(region.get().getFirstPos().getMin() - 1, 1d, canvasBounds.getMinX());
        double endCoordinate = sequentialCanvas.getCoordinate(region.get().getLastPos().getMax(), 1d, canvasBounds.getMaxX());
        // Two rows of rectangles: the first covers the left margin from minX to x 0, the second
        // the region's span from start to end. Each row has one rectangle for the part above y 0
        // and one for the part from y 0 down to maxY, so content at negative x or negative y is
        // kept in the export.
        NonInteractiveCanvasSelection selection = new NonInteractiveCanvasSelection(
                new Rectangle2D[][]{
                        {
                                new Rectangle2D.Double(canvasBounds.getMinX(), canvasBounds.getMinY(), -canvasBounds.getMinX(), -canvasBounds.getMinY()),
                                new Rectangle2D.Double(canvasBounds.getMinX(), 0d, -canvasBounds.getMinX(), canvasBounds.getMaxY())
                        },
                        {
                                new Rectangle2D.Double(startCoordinate, canvasBounds.getMinY(), endCoordinate - startCoordinate, -canvasBounds.getMinY()),
                                new Rectangle2D.Double(startCoordinate, 0d, endCoordinate - startCoordinate, canvasBounds.getMaxY())
                        }
                },
                1d);
        // Only the selected areas are painted, and the canvas's drawing result is returned
        // unchanged.
        return canvas.paintSelection(g2d, selection);
    }
}
