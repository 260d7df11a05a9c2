/*
 * Draws the selection being made as a thin black long-dash outline over the plot, reading its
 * shape from the PlotAreaSelection it was built with. Nothing is drawn when there is no selection
 * or once the gesture has ended, and the drawing bounds passed in are not used.
 */
package com.zalvevio.api.clc.editors.graphics.selection;

import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;

public class PlotAreaSelectionNode extends ChildDrawingNode {
    private static final Color COLOR = Color.BLACK;

    private static final Stroke STROKE = LineType.LONG_DASH.createStroke(LineWidth.THIN);

    private final PlotAreaSelection plotAreaSelection;

    public PlotAreaSelectionNode(PlotAreaSelection plotAreaSelection) {
        this.plotAreaSelection = plotAreaSelection;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d,
                                         boolean drawOutline,
                                         DrawingLayer drawingLayer,
                                         double minX,
                                         double maxX,
                                         double minY,
                                         double maxY) {
        // This also skips a lasso whose path holds only its start point, since that path has no
        // outline to draw yet.
        if (!plotAreaSelection.hasSelection()) {
            return DrawingResult.NORMAL;
        }

        if (!plotAreaSelection.isCurrentlyMakingSelection()) {
            // Already has completed selection.
            return DrawingResult.NORMAL;
        }

        g2d.setColor(COLOR);
        g2d.setStroke(STROKE);

        // For a lasso this is a closed copy, so the outline joins back to the start point while
        // the user is still dragging.
        Shape currentSelection = plotAreaSelection.getInProgressSelection();
        g2d.draw(currentSelection);

        return DrawingResult.NORMAL;
    }
}
