package com.zalvevio.api.gene.base.graphics.heatmap;

import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

public class RowSelectionNode extends AbstractSelectionNode {

    private double leftDrawingExtension;
    private double rightDrawingExtension;

    public RowSelectionNode(SelectionNodePresentationModel environment) {
        super(environment);
    }

    @Override
    protected double getRelativePosition(MouseEvent e) {
        // The event is cast through Object to reach getDoubleY. A y of 50 on scaleY 200 gives
        // 0.25.
        double ey = ((ClcMouseEvent) (Object) e).getDoubleY();
        return ey / scaleY;
    }

    /**
     * Draw the current selection state, see also {@link SelectionNodePresentationModel#handleMouseEvent(MouseEvent, int)}.
     *
     * @param g2d the graphics context
     * @param selectionModel the selection model
     * @param minX minimum x to paint
     * @param maxX maximum x to paint
     * @param minY minimum y to paint
     * @param maxY maximum y to paint
     */
    @Override
    protected void drawSelection(Graphics2D g2d, HeatMapSelectionModel selectionModel, double minX, double maxX, double minY, double maxY) {
        // Skip when the paint area lies wholly above or below the rows in 0..scaleY.
        if (scaleY <= minY || maxY <= 0) {
            return;
        }

        // Get row size to determine what to paint
        int count = presentationModel.getItemCount();
        double rowHeight = scaleY / count;

        // Line width, maximum 1.0
        float lineWidth = (float) Math.min(1.0, rowHeight / 4);
        g2d.setStroke(new BasicStroke(lineWidth));

        int currentIntervalStart = -1;
        double currentVisibleIntervalEnd = -1;  // to remove graphics artifacts: dotted line instead of solid line
        // Two extra rows on each side are included so frames crossing the paint edges are drawn.
        // Indices can fall below 0 or beyond the item count.
        int firstVisibleRow = (int) Math.floor(minY / rowHeight) - 2;
        int lastVisibleRow = (int) Math.ceil(maxY / rowHeight) + 2;

        for (int i = firstVisibleRow; i < lastVisibleRow; i++) {
            boolean selected = selectionModel.isSelected(i);

            // Interval starts
            if (selected && currentIntervalStart < 0) {
                currentIntervalStart = i;
            // Interval ends?
            } else if (!selected && 0 <= currentIntervalStart) {
                double startY = currentIntervalStart * rowHeight;
                double deltaY = (i - currentIntervalStart) * rowHeight;

                // The following if prevents artifact lines caused by consecutive selected rows in small zoom
                // (or in other words, if rowHeight is smaller than approximately 3, limit drawing).

                // If current interval start is sufficiently different than previous end (in this case 1 pixel)
                //  or interval is sufficiently bigger than one pixel
                if (1 < startY - currentVisibleIntervalEnd || 1 < deltaY) {
                    // Draw the frame for the current selected interval
                    drawSelectionFrame(g2d, lineWidth, startY, deltaY);
                    // Remember where the last drawn frame ended so the next one can be compared
                    // with it.
                    currentVisibleIntervalEnd = startY + deltaY;
                }
                currentIntervalStart = -1;
            }
        }

        // Interval didn't end
        if (0 <= currentIntervalStart && currentIntervalStart < lastVisibleRow) {
            double startY = currentIntervalStart * rowHeight;
            double deltaY = (lastVisibleRow - currentIntervalStart) * rowHeight;
            drawSelectionFrame(g2d, lineWidth, startY, deltaY);
        }
    }

    private void drawSelectionFrame(Graphics2D g2d, float lineWidth, double startY, double deltaY) {
        // A selection no thicker than one and a half lines is drawn as a single horizontal line,
        // e.g. lineWidth 1 and deltaY 1.5.
        if (deltaY <= 1.5 * lineWidth) {    // If selection at most slightly thicker than one line
            // The line and the frame run past 0..scaleX by the left and right extensions.
            double x1 = -leftDrawingExtension;
            double y1 = startY;
            double x2 = scaleX + rightDrawingExtension;
            double y2 = startY;
            drawLine(g2d, x1, y1, x2, y2);
        } else {
            double x = -leftDrawingExtension;
            // The top edge is moved down by half the line width, and the height shrinks by the
            // same amount so the bottom stays at startY + deltaY.
            double y = startY + lineWidth / 2;
            double w = scaleX + leftDrawingExtension + rightDrawingExtension;
            double h = deltaY - lineWidth / 2;
            drawRectangle(g2d, x, y, w, h);
        }
    }

    public void setLeftDrawingExtension(double leftDrawingExtension) {
        this.leftDrawingExtension = leftDrawingExtension;
    }

    public void setRightDrawingExtension(double rightDrawingExtension) {
        this.rightDrawingExtension = rightDrawingExtension;
    }

}
