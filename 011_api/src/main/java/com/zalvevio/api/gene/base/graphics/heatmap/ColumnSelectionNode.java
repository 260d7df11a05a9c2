/*
 * Draws column selections as vertical frames over the heat map. Selected columns in the visible
 * range are grouped into runs. Each run becomes a filled rectangle, or a plain line when it is
 * narrow, stretched above and below by the drawing extensions. Mouse positions become column
 * fractions by dividing the event's x by the node width.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

public class ColumnSelectionNode extends AbstractSelectionNode {

    private double topDrawingExtension;
    private double bottomDrawingExtension;

    /////////////////////////////////
    // Constructor and init

    public ColumnSelectionNode(SelectionNodePresentationModel presentationModel) {
        super(presentationModel);
    }

    @Override
    protected double getRelativePosition(MouseEvent e) {
        // Requires the event to be a ClcMouseEvent, which supplies the fractional x coordinate.
        double ex = ((ClcMouseEvent) e).getDoubleX();
        return ex / scaleX;
    }

    @Override
    protected void drawSelection(Graphics2D g2d, HeatMapSelectionModel selectionModel, double minX, double maxX, double minY, double maxY) {
        // Nothing is drawn when the visible range lies wholly right of the node or wholly left of
        // x = 0.
        if (scaleX <= minX) return;
        if (maxX <= 0) return;

        double columnWidth = scaleX / presentationModel.getItemCount();
        // Example: a width of 200 over 50 columns gives 4 per column and a line width of 1. Over
        // 400 columns, 0.5 per column gives a line width of 0.125.
        float lineWidth = (float) Math.min(MAX_LINE_WIDTH, columnWidth/LINE_WIDTH_FACTOR);
        g2d.setStroke(new BasicStroke(lineWidth));

        int currentIntervalStart = -1;
        double currentVisibleIntervalEnd = -1;

        // The scanned range is widened by FIRST_LAST_ADDITION columns on each side so that runs
        // crossing the view edges are still found.
        int firstVisibleColumn = (int)Math.floor(minX / columnWidth) - FIRST_LAST_ADDITION;
        int lastVisibleColumn = (int)Math.ceil(maxX / columnWidth) + FIRST_LAST_ADDITION;

        for (int i=firstVisibleColumn; i<lastVisibleColumn; ++i) {
            boolean selected = selectionModel.isSelected(i);
            // A run begins at a selected column after an unselected one and ends at the next
            // unselected column.
            if (selected && currentIntervalStart < 0) {
                currentIntervalStart = i;
            }
            else if (!selected && 0 <= currentIntervalStart) {
                double startX = currentIntervalStart * columnWidth;
                double deltaX = (i - currentIntervalStart) * columnWidth;

                // skip intervals that would be drawn on top of the previous one
                if (1 < startX - currentVisibleIntervalEnd || 1 < deltaX) {
                    drawSelectionFrame(g2d, lineWidth, startX, deltaX);
                    currentVisibleIntervalEnd = startX + deltaX;
                }

                currentIntervalStart = -1;
            }
        }

        // A run still open after the loop is drawn up to lastVisibleColumn.
        if (0 <= currentIntervalStart && currentIntervalStart < lastVisibleColumn) {
            double startX = currentIntervalStart * columnWidth;
            double deltaX = (lastVisibleColumn - currentIntervalStart) * columnWidth;
            drawSelectionFrame(g2d, lineWidth, startX, deltaX);
        }
    }

    private void drawSelectionFrame(Graphics2D g2d, float lineWidth, double startX, double deltaX) {
        // Example with line width 1: a run 1.2 wide becomes a line at startX, while a run 4 wide
        // becomes a rectangle from startX + 0.5 with width 3.5.
        if (deltaX <= SIMPLE_LINE_THRESHOLD * lineWidth) {
            double x1 = startX;
            double y1 = -topDrawingExtension;
            double x2 = startX;
            double y2 = scaleY + bottomDrawingExtension;
            drawLine(g2d, x1, y1, x2, y2);
        } else {
            double x = startX + lineWidth/FRAME_VS_LINE_WIDTH_FACTOR;
            double y = -topDrawingExtension;
            double w = deltaX - lineWidth/FRAME_VS_LINE_WIDTH_FACTOR;
            double h = scaleY + topDrawingExtension + bottomDrawingExtension;
            drawRectangle(g2d, x, y, w, h);
        }
    }

    /////////////////////////////////
    // Configuration

    public void setTopDrawingExtension(double topDrawingExtension) {
        // These widen only the drawn frame; the separate active extensions bound isInside.
        this.topDrawingExtension = topDrawingExtension;
    }

    public void setBottomDrawingExtension(double bottomDrawingExtension) {
        this.bottomDrawingExtension = bottomDrawingExtension;
    }
}
