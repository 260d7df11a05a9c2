/*
 * Holds the root drawing nodes of one canvas, keeps the union of their bounds, and paints them
 * under a view offset, zoom and bounds offset. Bounds are recomputed by setSize whenever a child
 * reports a size change, a child is added or removed, or the zoom changes, unless a size update
 * block is open. Mouse and drop events go to lazily created dispatchers that share the child list
 * and the listener lists. Simplified outline drawing is counted with simpleDrawStart and
 * simpleDrawEnd, and a single-shot timer then requests a full redraw. Painting, repainting and
 * size queries all delegate to the attached ClcScrollPane.
 */
package com.zalvevio.api.clc.graphics.framework;

import com.zalvevio.api.clc.graphics.graph.GraphicNodeCommons;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;
import javax.swing.event.MouseInputListener;

public class ClcCanvas implements java.awt.print.Printable, UserSettingsStateable, CanvasIF {

    /**
     * Empty marker class; modes are compared by identity against the four constants below.
     */
    public final static class DistanceMode {
    }

    public static final ClcCanvas.DistanceMode DISTANCE_NEAREST = new ClcCanvas.DistanceMode();
    public static final ClcCanvas.DistanceMode DISTANCE_HORIZONTAL = new ClcCanvas.DistanceMode();
    public static final ClcCanvas.DistanceMode DISTANCE_VERTICAL = new ClcCanvas.DistanceMode();
    public static final ClcCanvas.DistanceMode DISTANCE_NONE = new ClcCanvas.DistanceMode();

    public final static class StretchMode {
    }

    public static final ClcCanvas.StretchMode STRETCH_X = new ClcCanvas.StretchMode();
    public static final ClcCanvas.StretchMode STRETCH_Y = new ClcCanvas.StretchMode();
    public static final ClcCanvas.StretchMode STRETCH_XY = new ClcCanvas.StretchMode();
    public static final ClcCanvas.StretchMode STRETCH_FIXED_ASPECT_RATIO = new ClcCanvas.StretchMode();
    public static final Map<Object, Object> GENERAL_HINTS = GraphicNodeCommons.GENERAL_HINTS;
    public static final FontRenderContext FONT_RENDERING_CONTEXT_APPROXIMATIVE = GraphicNodeCommons.FONT_RENDERING_CONTEXT_APPROXIMATIVE;

    /**
     * Paint order follows list order, so nodes later in the list are drawn over earlier ones.
     */
    private final List<RootDrawingNode> children = new ArrayList<RootDrawingNode>();
    /**
     * Set to the negated union minimum, so the top-left corner of all children lands at the origin
     * when painting.
     */
    private double offsetX, offsetY;
    private double viewOffsetX = 0, viewOffsetY = 0;
    private double zoom = 1.0;
    private SizeChangeListener sizeListener;
    /**
     * Nesting depth of size update blocks; while it is positive, setSize is deferred.
     */
    private int sizeUpdateBlocks;
    /**
     * Nesting depth of simple drawing; while it is positive, paint draws outlines only.
     */
    private int simpleDrawCount = 0;
    private ActionListener repaintAction;
    private Timer redrawTimer;
    private List<MouseListener> mouseListeners;
    private List<MouseInputListener> mouseInputListeners;
    private List<MouseWheelListener> mouseWheelListeners;
    private List<DropTargetListener> dropTargetListeners;
    private ClcCanvas.DistanceMode distanceMode = ClcCanvas.DISTANCE_VERTICAL;
    private ClcCanvas.StretchMode stretchMode = ClcCanvas.STRETCH_X;
    private ClcScrollPane scrollPane = null;
    private AbstractGraphicsMouseListener mouseDispatcher = null;
    private AbstractGraphicsDropTargetListener dropTargetDispatcher = null;
    /**
     * The union bounds of all children; they are infinities after setSize runs with no children.
     */
    public double minX, maxX, minY, maxY;

    public ClcCanvas() {
        init();
    }

    void dumpBounds() {
        System.out.println("ClcCanvas[+(" + offsetX + ", " + offsetY + "), x=" + minX + ".." + maxX + ", y=" + minY + ".." + maxY + "]");
        for(RootDrawingNode rdn : children) {
            rdn.dumpBounds();
        }
    }
    
    public void setScrollPane(ClcScrollPane scrollPane) {
        this.scrollPane = scrollPane;
    }

    public AbstractGraphicsMouseListener getMouseInputDispatcher() {
        // Created on first request over the live child and listener lists. The events must already
        // be ClcMouseEvent or ClcMouseWheelEvent instances, otherwise the casts throw
        // ClassCastException. isInside always answers true, so the whole canvas counts as the hit
        // area.
        if (mouseDispatcher == null) mouseDispatcher = new AbstractGraphicsMouseListener(children, mouseListeners, mouseInputListeners, mouseWheelListeners) {

            @Override
            protected ClcMouseEvent getNewEvent(MouseEvent event) {
                return (ClcMouseEvent) event;
            }

            @Override
            protected ClcMouseWheelEvent getNewEvent(MouseWheelEvent event) {
                return (ClcMouseWheelEvent) event;

            }

            @Override
            protected boolean isInside(ClcMouseEvent event) {
                return true;
            }

            @Override
            protected boolean isInside(ClcMouseWheelEvent event) {
                return true;
            }
        };

        return mouseDispatcher;
    }

    public DropTargetListener getDropTargetDispatcher() {
        // Built lazily on the same pattern as the mouse dispatcher: the casts require Clc drop
        // events, and every event counts as inside.
        if (dropTargetDispatcher == null) dropTargetDispatcher = new AbstractGraphicsDropTargetListener(children, dropTargetListeners) {

            protected ClcDropTargetDragEvent getClcDropTargetDragEvent(DropTargetDragEvent event) {
                return (ClcDropTargetDragEvent) event;
            }

            protected ClcDropTargetDropEvent getClcDropTargetDropEvent(DropTargetDropEvent event) {
                return (ClcDropTargetDropEvent) event;
            }

            protected boolean isInside(ClcDropTargetDragEvent event) {
                return true;
            }

            protected boolean isInside(ClcDropTargetDropEvent event) {
                return true;
            }
        };

        return dropTargetDispatcher;
    }

    protected void init() {
        this.sizeListener = new SizeChangeListener() {

            public void sizeChanged() {
                // Size changes reported by children are dropped while a block is open;
                // endSizeUpdateBlock recomputes once the last block closes.
                if (sizeUpdateBlocks == 0) {
                    setSize();
                }
            }
        };

        this.repaintAction = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                internalRepaint(false);
            }
        };

        // A single-shot 200 ms timer: each restart pushes the deadline back, so a burst of
        // requests within 200 ms produces one full repaint.
        this.redrawTimer = new Timer(200, repaintAction);
        this.redrawTimer.setRepeats(false);
        // Copy-on-write lists let listeners be added or removed while a dispatcher is iterating
        // over them.
        this.mouseListeners = new CopyOnWriteArrayList<MouseListener>();
        this.mouseInputListeners = new CopyOnWriteArrayList<MouseInputListener>();
        this.mouseWheelListeners = new CopyOnWriteArrayList<MouseWheelListener>();
        this.dropTargetListeners = new CopyOnWriteArrayList<DropTargetListener>();
    }

    public void startSizeUpdateBlock() {
        sizeUpdateBlocks++;
    }

    public void endSizeUpdateBlock() {
        // An unbalanced end throws. For example, start, start, end, end runs setSize only once, at
        // the final end.
        if (sizeUpdateBlocks == 0) throw new IllegalStateException("No block to end");
        sizeUpdateBlocks--;
        if (sizeUpdateBlocks == 0) setSize();
    }

    public void addCanvasMouseListener(MouseListener listener) {
        mouseListeners.add(listener);
    }

    public void removeCanvasMouseListener(MouseListener listener) {
        mouseListeners.remove(listener);
    }

    public void addCanvasMouseInputListener(MouseInputListener listener) {
        // Input listeners go to the front, so the most recently added one comes first in the list;
        // plain mouse and wheel listeners are appended instead.
        mouseInputListeners.add(0, listener);
    }

    public void removeCanvasMouseInputListener(MouseInputListener listener) {
        mouseInputListeners.remove(listener);
    }

    public void addCanvasMouseWheelListener(MouseWheelListener listener) {
        mouseWheelListeners.add(listener);
    }

    public void removeCanvasMouseWheelListener(MouseWheelListener listener) {
        mouseWheelListeners.remove(listener);
    }

    public void addCanvasDropTargetListener(DropTargetListener listener) {
        dropTargetListeners.add(0, listener);
    }

    public void removeCanvasDropTargetListener(DropTargetListener listener) {
        dropTargetListeners.remove(listener);
    }

    /**
     * Takes the union of the children's bounds; for example, children spanning x -5..40 and 10..60
     * give minX -5, maxX 60 and offsetX 5. With no children the minima stay at positive infinity,
     * so the offsets become negative infinity.
     */
    private void setSize() {
        RootDrawingNode child;
        Iterator<RootDrawingNode> i;

        minX = Double.POSITIVE_INFINITY;
        maxX = Double.NEGATIVE_INFINITY;
        minY = Double.POSITIVE_INFINITY;
        maxY = Double.NEGATIVE_INFINITY;

        double childMinX, childMaxX, childMinY, childMaxY;

        i = children.iterator();
        while (i.hasNext()) {
            child = i.next();
            childMinX = child.getMinX();

            if (childMinX < minX) minX = childMinX;
            childMaxX = child.getMaxX();

            if (childMaxX > maxX) maxX = childMaxX;
            childMinY = child.getMinY();

            if (childMinY < minY) minY = childMinY;
            childMaxY = child.getMaxY();

            if (childMaxY > maxY) maxY = childMaxY;
        }

        offsetX = -minX;
        offsetY = -minY;

    }

    public void addChild(RootDrawingNode child) {
        // Detaches the child from its current canvas first; if that is this canvas, the child is
        // removed and appended again, so it is never listed twice and moves to the end of the
        // paint order.
        if (child.getCanvas() != null) {
            child.getCanvas().removeChild(child);
        }

        child.addSizeLister(sizeListener);
        child.setCanvas(this);
        children.add(child);

        if (sizeUpdateBlocks == 0) setSize();
    }

    public void removeChild(RootDrawingNode child) {
        // Does nothing for a node that is not a child, so repeated removal is harmless.
        if (children.remove(child)) {
            child.removeSizeLister(sizeListener);
            child.setCanvas(null);
            if (sizeUpdateBlocks == 0) setSize();
        }
    }

    public void removeAllChildren() {
        // Iterates over a copy because removeChild mutates the list, and wraps the loop in a block
        // so bounds are recomputed only once.
        List<RootDrawingNode> childList = new ArrayList<RootDrawingNode>(children);
        Iterator<RootDrawingNode> i;

        startSizeUpdateBlock();
        i = childList.iterator();
        while (i.hasNext()) removeChild(i.next());
        endSizeUpdateBlock();
    }

    public void simpleDrawStart() {
        simpleDrawCount++;
    }

    /**
     * Ignores an end without a matching start; when the count drops to zero, the timer schedules a
     * full redraw 200 ms later.
     */
    public void simpleDrawEnd() {
        if (0 < simpleDrawCount) {
            simpleDrawCount--;
            if (simpleDrawCount == 0) this.redrawTimer.restart();
        }
    }

    private boolean isSimpleDraw() {
        return (simpleDrawCount > 0);
    }

    protected double getViewOffsetX() {
        return this.viewOffsetX;
    }

    protected double getViewOffsetY() {
        return this.viewOffsetY;
    }

    protected void setViewOffset(double viewOffsetX, double viewOffsetY) {
        setViewOffset(viewOffsetX, viewOffsetY, false);
    }

    private void setViewOffset(double viewOffsetX, double viewOffsetY, boolean fromInside) {
        this.viewOffsetX = 0.0;
        this.viewOffsetY = 0.0;
    }

    /**
     * Only nodes that accept stretching are considered. The gap on each axis is zero inside the
     * node's range; for example, a range of 10..20 with x = 25 gives max(-15, 5) = 5. The distance
     * is the larger of the two gaps, and a point inside a node returns that node at once. With
     * DISTANCE_HORIZONTAL, nodes whose y-range covers the point (dy 0) are preferred, and with
     * DISTANCE_VERTICAL, nodes with dx 0 are preferred. Otherwise the overall nearest node is
     * returned. DISTANCE_NONE, or no candidates at all, yields null unless a node is hit directly.
     */
    public RootDrawingNode getClosestObject(double canvasX, double canvasY) {
        double d, dx, dy, minDist = Double.POSITIVE_INFINITY;
        RootDrawingNode closestNode = null;
        double minDistMode = Double.POSITIVE_INFINITY;
        RootDrawingNode closestNodeMode = null;
        RootDrawingNode node;
        Iterator<RootDrawingNode> i = children.iterator();

        while (i.hasNext()) {
            node = i.next();

            if (node.acceptsStretching()) {
                dx = Math.max(node.getMinX() - canvasX, canvasX - node.getMaxX());
                if (dx <= 0) dx = 0;

                dy = Math.max(node.getMinY() - canvasY, canvasY - node.getMaxY());
                if (dy <= 0) dy = 0;

                // Hit!
                if ((dx == 0) && (dy == 0)) return node;

                d = Math.max(dx, dy);

                if (distanceMode != DISTANCE_NONE) {
                    if (d < minDist) {
                        minDist = d;
                        closestNode = node;
                    }

                    if (distanceMode == DISTANCE_HORIZONTAL) {
                        if (((dy == 0) && d < minDistMode)) {
                            minDistMode = d;
                            closestNodeMode = node;
                        }
                    } else if (distanceMode == DISTANCE_VERTICAL) {
                        if ((dx == 0) && d < minDistMode) {
                            minDistMode = d;
                            closestNodeMode = node;
                        }
                    }
                }
            }
        }

        if (closestNodeMode != null) {
            return closestNodeMode;
        } else {
            return closestNode;
        }
    }

    public void setDistanceMode(ClcCanvas.DistanceMode distanceMode) {
        this.distanceMode = distanceMode;
    }

    protected double getOffsetX() {
        return offsetX;
    }

    protected double getOffsetY() {
        return offsetY;
    }

    @Override
    public double getZoomFactor() {
        return this.zoom;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
        if (sizeUpdateBlocks == 0) setSize();

    }

    /**
     * A simple repaint outside simple-draw mode also restarts the timer, so a full redraw follows
     * 200 ms later; the timer's own callback passes false and does not reschedule itself.
     */
    protected void internalRepaint(boolean simple) {
        if (scrollPane != null) {
            scrollPane.invalidateViews();
            scrollPane.repaint();
        }

        if (simple && (!isSimpleDraw()) && (redrawTimer != null)) redrawTimer.restart();
    }

    public void setStretchMode(ClcCanvas.StretchMode stretchMode) {
        this.stretchMode = stretchMode;
    }

    protected ClcCanvas.StretchMode getStretchMode() {
        return this.stretchMode;
    }

    @Override
    public DrawingResult paint(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        Shape clip = g2d.getClip();
        AffineTransform initialTransform = (AffineTransform) g2d.getTransform().clone();

        DrawingLayer drawingLayer = (scrollPane == null) ? null : scrollPane.getDrawingLayer();

        try {
            final boolean drawOutline = this.isSimpleDraw();

            g2d.setRenderingHints(GENERAL_HINTS);
            g2d.translate(viewOffsetX, viewOffsetY);

            g2d.scale(this.zoom, this.zoom);
            g2d.translate(offsetX, offsetY);

            // Each root node restores to this transform after drawing, so siblings do not inherit
            // each other's translation.
            final AffineTransform ta = (AffineTransform) g2d.getTransform().clone();

            DrawingResult res;
            RootDrawingNode child;

            int i = 0;
            int n = children.size();

            while (i < n) {
                child = children.get(i);

                res = child.draw(g2d, drawOutline, drawingLayer, ta);

                if (res != DrawingResult.NORMAL) return res;

                i += 1;
            }
        } finally {
            // The caller's transform and clip are restored even when a child aborts or throws.
            g2d.setTransform(initialTransform);
            g2d.setClip(clip);
        }

        return DrawingResult.NORMAL;
    }

    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        // Only page index 0 is reported as existing.
        if (pageIndex > 0) return Printable.NO_SUCH_PAGE;

        return Printable.PAGE_EXISTS;
    }

    /**
     * The state is a two-element array holding the view offset; setUserState expects exactly this
     * shape and throws ClassCastException for any other Serializable.
     */
    public Serializable getUserState() {
        double[] array = new double[2];
        array[0] = this.viewOffsetX;
        array[1] = this.viewOffsetY;

        return array;
    }

    public void setUserState(Serializable state) {
        double[] array = (double[]) state;
        this.viewOffsetX = array[0];
        this.viewOffsetY = array[1];
    }

    public void repaint() {
        repaint(DrawingLayer.BASE);
    }

    /**
     * Does nothing until a scroll pane has been attached.
     */
    public void repaint(DrawingLayer drawingLayer) {
        if (scrollPane != null) scrollPane.repaint(drawingLayer);
    }

    @Override
    public java.awt.Component getRootComponent() {
        return this.scrollPane;
    }

    /**
     * Needs a scroll pane set through setScrollPane, since the width and height are read from it.
     */
    public int getWidth() {
        return scrollPane.getWidth();
    }

    public int getHeight() {
        return scrollPane.getHeight();
    }

    @Override
    public Rectangle getBounds() {
        return new Rectangle((int) minX, (int) minY, (int) maxX, (int) maxY);
    }

    public ClcScrollPane getScrollPane() {
        return this.scrollPane;
    }
}
