/*
 * Base drawing node for the selection overlay of one heat map axis. Once activated, it repaints on
 * each presentation-model change. It also forwards mouse events, wrapped by the drawing context
 * for auto-panning, to the presentation model along with the item index under the pointer. A
 * subclass maps an event to a fraction of the axis and draws the selection. This class supplies
 * the fill and frame helpers and the active-extension bounds checked by isInside.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

abstract class AbstractSelectionNode extends ChildDrawingNode {

    /////////////////////////////////
    // Constants

    public static final double EXTENSION_ALL = Double.POSITIVE_INFINITY;
    protected static final float MAX_LINE_WIDTH = 1;
    protected static final double LINE_WIDTH_FACTOR = 4;
    /**
     * Extra columns that subclasses scan past each visible edge.
     */
    protected static final int FIRST_LAST_ADDITION = 2;
    /**
     * Frames no wider than this multiple of the line width are drawn as a single line.
     */
    protected static final double SIMPLE_LINE_THRESHOLD = 1.5;

    protected static final double FRAME_VS_LINE_WIDTH_FACTOR = 2;

    /////////////////////////////////
    // Variables

    protected final SelectionNodePresentationModel presentationModel;
    private final ChangeListener presentationChangeListener;
    private final MouseInputListener mouseInputListener;

    private final Line2D selectionLine = new Line2D.Double();
    private final Rectangle2D selectionRect = new Rectangle2D.Double();

    /**
     * All four extensions start infinite, so isInside holds for any point until a setter limits a
     * side.
     */
    private double leftActiveExtension = Double.POSITIVE_INFINITY;
    private double rightActiveExtension = Double.POSITIVE_INFINITY;
    private double topActiveExtension = Double.POSITIVE_INFINITY;
    private double bottomActiveExtension = Double.POSITIVE_INFINITY;

    /////////////////////////////////
    // Constructor and init

    public AbstractSelectionNode(SelectionNodePresentationModel presentationModel) {
        this.presentationChangeListener = e -> repaint();
        this.presentationModel = presentationModel;
        // Created once so that the same instance can be added in activate and removed in
        // deactivate.
        this.mouseInputListener = presentationModel.getDrawingContext().decorateWithAutoPan(new SelectionNodeMouseInputListener());
    }

    protected abstract double getRelativePosition(MouseEvent e);

    /////////////////////////////////
    // Drawing

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {

        HeatMapSelectionModel selectionModel = presentationModel.getSelectionModel();
        if (selectionModel.hasSelections()) {
            drawSelection(g2d, selectionModel, minX, maxX, minY, maxY);
        }

        return DrawingResult.NORMAL;
    }

    protected abstract void drawSelection(Graphics2D g2d, HeatMapSelectionModel selectionModel, double minX, double maxX, double minY, double maxY);

    /////////////////////////////////
    // Activate / Deactivate

    public void activate() {
        // Must be paired with deactivate so that both listeners registered here are removed again.
        presentationModel.addListener(presentationChangeListener);
        addMouseInputListener(mouseInputListener);
    }

    public void deactivate() {
        removeMouseInputListener(mouseInputListener);
        presentationModel.removeListener(presentationChangeListener);
    }

    /////////////////////////////////
    // API

    protected boolean isInside(double x, double y) {
        // Accepts x from -left to scaleX + right and y from -top to scaleY + bottom. For example,
        // with a left extension of 5, x = -5 is still inside.
        return -leftActiveExtension <= x && x <= scaleX + rightActiveExtension && -topActiveExtension <= y && y <= scaleY + bottomActiveExtension;
    }

    /////////////////////////////////
    // Private

    protected void drawLine(Graphics2D g2d, double x1, double y1, double x2, double y2) {
        Color frameColor = getFrameColor();
        g2d.setColor(frameColor);
        selectionLine.setLine(x1, y1, x2, y2);
        g2d.draw(selectionLine);
    }

    /**
     * The fill is painted first so the frame is drawn over the fill's edge.
     */
    protected void drawRectangle(Graphics2D g2d, double x, double y, double w, double h) {
        selectionRect.setFrame(x, y, w, h);
        Color fillColor = getFillColor();
        g2d.setColor(fillColor);
        g2d.fill(selectionRect);
        Color frameColor = getFrameColor();
        g2d.setColor(frameColor);
        g2d.draw(selectionRect);
    }

    private Color getFillColor() {
        Color withoutAlpha = SelectionTools.getSelectionColor(presentationModel.getDrawingContext(), true);
        // The fill uses the selection colour alpha-adjusted with a factor of 0.75; the frame uses
        // the separate frame colour.
        Color fillColor = ColorTools.getAlphaAdjusted(withoutAlpha, 0.75f);
        return fillColor;
    }

    private Color getFrameColor() {
        return SelectionTools.getSelectionFrameColor(presentationModel.getDrawingContext());
    }

    public void setLeftActiveExtension(double leftActiveExtension) {
        this.leftActiveExtension = leftActiveExtension;
    }

    public void setRightActiveExtension(double rightActiveExtension) {
        this.rightActiveExtension = rightActiveExtension;
    }

    public void setTopActiveExtension(double topActiveExtension) {
        this.topActiveExtension = topActiveExtension;
    }

    public void setBottomActiveExtension(double bottomActiveExtension) {
        this.bottomActiveExtension = bottomActiveExtension;
    }

    /////////////////////////////////
    // Mouse events

    private class SelectionNodeMouseInputListener extends MouseInputAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            int itemIndex = getItemIndex(e, false);
            presentationModel.handleMouseEvent(e, itemIndex);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // Dragging clamps the index to the first or last item, so a drag past either edge
            // still reports a valid item.
            int itemIndex = getItemIndex(e, true);
            presentationModel.handleMouseEvent(e, itemIndex);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            int itemIndex = getItemIndex(e, false);
            presentationModel.handleMouseEvent(e, itemIndex);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            int itemIndex = getItemIndex(e, false);
            presentationModel.handleMouseEvent(e, itemIndex);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // Leaving the node always reports no item.
            presentationModel.handleMouseEvent(e, -1);
        }

        private int getItemIndex(MouseEvent e, boolean keepValid) {
            double relativePosition = getRelativePosition(e);
            int itemCount = presentationModel.getItemCount();
            // With 10 items, position 0.37 gives floor(3.7) = 3. Position -0.05 gives -1 and 1.02
            // gives 10; with keepValid these become 0 and 9, otherwise -1. With zero items the
            // result is -1 either way.
            int itemIndex = (int) Math.floor(relativePosition * itemCount);
            if (itemIndex < 0) {
                if (keepValid) {
                    return 0;
                }
                return -1;
            }
            else if (itemCount <= itemIndex) {
                if (keepValid) {
                    return itemCount - 1;
                }
                return -1;
            }
            return itemIndex;
        }
    }

}
