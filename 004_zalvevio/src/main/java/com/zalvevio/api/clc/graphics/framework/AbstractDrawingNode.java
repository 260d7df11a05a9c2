package com.zalvevio.api.clc.graphics.framework;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.MouseInputListener;

/**
 * A drawing component that can contain a number of child drawing nodes.
 * <p>
 * A drawing node has an offset in positions, and an scale factor in pixel per
 * position. The pixel offset for point (p_x,p_y) is computed as:
 * <ul>
 * <li>x<sub>pixel</sub> = offsetX + p<sub>x</sub>*scaleX</li>
 * <li>y<sub>pixel</sub> = offsetY + p<sub>y</sub>*scaleY</li>
 * </ul>
 * 
 * </p>
 *
 */
public abstract class AbstractDrawingNode implements Cleanupable {
    /**
     * Guarded by synchronizing on the list itself. getChildren hands out this live list without
     * locking, so callers iterating it must lock it too.
     */
    private final List<ChildDrawingNode> children=new ArrayList<ChildDrawingNode>(0);
    private double offsetX, offsetY,
            scalableOffsetX, scalableOffsetY;

    /**
     * A new node maps one position to one pixel until a parent passes its scale down via addChild.
     */
    protected double scaleX=1, scaleY=1;
    protected final boolean fixScales;
    protected double angle=0;

    protected List<MouseListener> mouseListeners;
    protected List<MouseInputListener> mouseInputListeners;
    protected List<MouseWheelListener> mouseWheelListeners;
    protected List<DropTargetListener> dropTargetListeners;     

    public void cleanup() {
        synchronized (children) {
            children.clear();
        };
        // The listener lists are cleared, not nulled, so listeners can still be added after
        // cleanup.
        mouseListeners.clear();
        mouseInputListeners.clear();
        mouseWheelListeners.clear();
        dropTargetListeners.clear();
    }

    private MouseEvent latestMouseEvent;

    private boolean repostMouseMoved = false;

    private static NodeMouseListenerProvider nodeMouseListenerProvider;

    static {
        // The workbench provider is loaded reflectively. If its class or no-argument constructor
        // is missing or fails, the headless provider is used instead.
        try {
            Class workbenchNodeMouseListenerProviderCls =
                    Class.forName("com.zalvevio.api.clc.graphics.framework.WorkbenchNodeMouseListenerProvider");
            Constructor constructor = workbenchNodeMouseListenerProviderCls.getDeclaredConstructor();
            constructor.setAccessible(true);
            nodeMouseListenerProvider = (NodeMouseListenerProvider) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            // Running headless main
            nodeMouseListenerProvider = new HeadlessNodeMouseListenerProvider();
        }
    }

    protected MouseInputListener parentMouseListener = null;
    protected DropTargetListener parentDropTargetListener = null;
    

    public AbstractDrawingNode() {
        this(false);
    }

    /**
     * Constructor.
     *
     * @param fixScales if <code>true</code>, then changes to scales of <code>this</code> and its children will be
     * ignored. It is, however, essentially up to the scale node implementations to follow this rule.
     */
    public AbstractDrawingNode(boolean fixScales) {
        // Copy-on-write lists let listeners be added or removed while events are being dispatched
        // without a ConcurrentModificationException.
        mouseListeners = new CopyOnWriteArrayList<MouseListener>();
        mouseInputListeners = new CopyOnWriteArrayList<MouseInputListener>();
        mouseWheelListeners = new CopyOnWriteArrayList<MouseWheelListener>();
        dropTargetListeners = new CopyOnWriteArrayList<DropTargetListener>();
        this.fixScales = fixScales;
        // The provider gets the live children and listener lists, so later additions are visible
        // to it. It is called before subclass constructors have run.
        MouseInputListener realParentMouseInputListener =
                nodeMouseListenerProvider.createParentMouseListener(
                        this, children, mouseListeners, mouseInputListeners, mouseWheelListeners
                );

        // The wrapper records the latest mouse event so draw can replay it after the children
        // change.
        this.parentMouseListener = new RecordLatestMouseEventThenDelegateListener(realParentMouseInputListener);

        this.parentDropTargetListener =
                nodeMouseListenerProvider.createDropTargetListener(this, children, dropTargetListeners);
    }

    public final void addChild(ChildDrawingNode node) {
        synchronized (children) {
            children.add(node);
        }
        // A child adopts this node's current scale when added. The repost flag makes the next draw
        // replay the last mouse move, since what lies under the pointer may have changed.
        node.setScale(scaleX, scaleY);
        node.setParent(this);
        repostMouseMoved = true;
    }

    public final void addChild(int i, ChildDrawingNode node) {
        synchronized (children) {
            children.add(i, node);
        }
        node.setScale(scaleX, scaleY);
        node.setParent(this);
        repostMouseMoved = true;
    }

    public final void removeChild(ChildDrawingNode node) {
        synchronized (children) {
            children.remove(node);
        }
        node.removeParent();
        repostMouseMoved = true;
    }

    public final void removeAllChildren() {
        synchronized (children) {
            for (int i=0,n=children.size();i<n;i++) {
                // removeParent runs on every child while the lock is held, before the list is
                // cleared.
                children.get(i).removeParent();
            }
            children.clear();
        }
        repostMouseMoved = true;
    }

    /**
     * Sets the location of thes node in canvas coordinates. </p>
     *
     * @param x
     * @param y
     */
    public void setOffset(double x, double y) {
        offsetX = x;
        offsetY = y;
    }

    public void setScalableOffset(double x, double y) {
        scalableOffsetX = x;
        scalableOffsetY = y;
    }    

    public final double getScalableOffsetX() {
        return scalableOffsetX;
    }

    public final double getScalableOffsetY() {
        return scalableOffsetY;
    }

    public final double getFullOffsetX() {
        // Only the scalable part is multiplied by the scale: offsetX 10, scalableOffsetX 0.5 and
        // scaleX 200 give 110.
        return offsetX + scalableOffsetX*scaleX;
    }

    public final double getFullOffsetY() {
        return offsetY + scalableOffsetY*scaleY;
    }

    public abstract double getGlobalFullOffsetX();
    public abstract double getGlobalFullOffsetY();    

    public final double getScaleX() {
        return scaleX;
    }

    public final double getScaleY() {
        return scaleY;
    }

    /**
     * Sets the scale of the node in pixels / position.
     * @param scaleX
     * @param scaleY
     */
    protected void setScale(double scaleX, double scaleY) {
        // Nodes with fixed scales ignore the call, so their children never receive the new scale
        // either. Identical values skip invalidation entirely.
        if (fixScales || (this.scaleX == scaleX && this.scaleY == scaleY)) return;

        boolean scaleXInvalid = this.scaleX != scaleX;
        boolean scaleYInvalid = this.scaleY != scaleY;
        // Runs before the fields change, so subclasses still see the old scale here.
        invalidateShapes (scaleXInvalid, scaleYInvalid);

        this.scaleX = scaleX;
        this.scaleY = scaleY;
        synchronized(children) {
            for (int i=0,n=children.size();i<n;i++) {
                children.get(i).setScale(scaleX, scaleY);
            }
        }
    }

    public final double getAngle() {
        return angle;
    }

    public final void setAngle(double angle) {
        this.angle = angle;
    }

    /**
     * Called when setScaleX/scaleY has been called. Should set invalid flags correctly.
     *
     * @param scaleX true if scaleX changed
     * @param scaleY true if scaleY changed
     */
    protected void invalidateShapes(boolean scaleX, boolean scaleY) {
    }

    /**
     * Called by draw. Does nothing by default
     */
    protected void validateShapes() {
    }

    /**
     * Add a listener which listens to mouse events.
     */
    public void addMouseListener (MouseListener listener) {
        // Listeners are inserted at the front, so the most recently added one sits at index 0.
        mouseListeners.add(0, listener);
    }

    public void removeMouseListener (MouseListener listener) {
        mouseListeners.remove(listener);
    }

    /**
     * Add a listener which listens to mouse events.
     */
    public void addMouseInputListener (MouseInputListener listener) {
        mouseInputListeners.add(0, listener);
    }

    public void removeMouseInputListener(MouseInputListener listener) {
        mouseInputListeners.remove(listener);
    }

    /**
     * Add a listener which listens to mouse events.
     */
    public void addMouseWheelListener (MouseWheelListener listener) {
        mouseWheelListeners.add(0, listener);
    }

    public void removeMouseWheelListener(MouseWheelListener listener) {
        mouseWheelListeners.remove(listener);
    }

    public void addDropTargetListener(DropTargetListener dropTargetListener) {
        dropTargetListeners.add(0, dropTargetListener);
    }

    public void removeDropTargetListener(DropTargetListener dropTargetListener) {
        dropTargetListeners.remove(dropTargetListener);
    }

    /**
     * Return a component on which this node is drawn
     */
    protected abstract Component getComponent();

    /**
     * Called by parent to determine whether the mouse click is on this node or one of its children
     */
    protected boolean isInside(double x, double y) {
        // By default every point counts as inside.
        return true;
    }

    protected DrawingResult draw(
            Graphics2D g, boolean onlySelectable, DrawingLayer layer, AffineTransform localToGlobalTransform
    ) {
        // Shapes are rebuilt before the children are drawn, so changes show in this same pass.
        validateShapes();

        DrawingResult drawingResult;
        synchronized(children) { // draw all children
            drawingResult = drawChildList(g, onlySelectable, layer, localToGlobalTransform, children);
        }

        // The mouse move is replayed after drawing, so hit tests see the new children. The flag is
        // cleared even when no event was recorded.
        if (repostMouseMoved) {
            if (latestMouseEvent != null) {
                // children may have changed under the mouse, so repeat the last mouse move
                MouseEvent event = nodeMouseListenerProvider.createRepostMouseEvent(latestMouseEvent);
                getParentMouseListener().mouseMoved(event);
            }
            repostMouseMoved = false;
        }

        return drawingResult;
    }

    /**
     * Draw a list of child DrawingNodes.
     * 
     * @param g
     * @param onlySelectable
     * @param layer
     * @param localToGlobalTransform
     * @param children
     */
    protected final DrawingResult drawChildList(
            Graphics2D g, boolean onlySelectable, DrawingLayer layer, AffineTransform localToGlobalTransform,
            List<ChildDrawingNode> children
    ) {
        try {
            g.translate(getFullOffsetX(), getFullOffsetY());
            if (angle!=0) g.rotate(-angle); // angle is given and this is defined to be clockwise

            // Every child receives this copy of the translated and rotated transform as the one to
            // restore.
            AffineTransform childTransform = (AffineTransform)g.getTransform().clone();
            try {
                for (Iterator<ChildDrawingNode> it = children.iterator(); it.hasNext();) {
                    DrawingResult drawingResult = it.next().draw(g, onlySelectable, layer, childTransform);
                    // The first non-NORMAL result stops drawing the remaining children and is
                    // passed up unchanged.
                    if (drawingResult != DrawingResult.NORMAL) {
                        return drawingResult;
                    }
                }
            }
            catch (PersistenceExceptionUnchecked e) {
                throw e;  //needed to not catch casted runtimeexceptions
            }
            catch (RuntimeException e) {
                // Other runtime exceptions are wrapped with the class name of the node whose
                // children failed.
                throw new RuntimeException("Error during drawing child of "+getClass().getName(), e);
            }
        }
        finally {
            // The caller's transform is restored on every exit path, including early returns and
            // exceptions, so this node's translation and rotation never reach its siblings.
            g.setTransform(localToGlobalTransform);
        }
        return DrawingResult.NORMAL;
    }

    protected void revalidateNeeded() {
    }

    protected abstract void repaint();

    protected abstract void repaint(DrawingLayer layer);

    public MouseInputListener getParentMouseListener() {
        return parentMouseListener;
    }

    public DropTargetListener getParentDropTargetListener() {
        return parentDropTargetListener;
    }

    public double getOffsetX() {
        return offsetX;
    }

    public double getOffsetY() {
        return offsetY;
    }

    /**
     * @return Child node with given index.
     * @param i index of the child node to return
     */
    public ChildDrawingNode getChild(int i) {
        synchronized (children) {
            return children.get(i);
        }
    }

    /**
     * @return A list of children. Modifications of the returned List are not allowed.
     */
    public final List<ChildDrawingNode> getChildren() {
        return children;
    }

    public final int getChildCount() {
        synchronized (children) {
            return children.size();
        }
    }

    private class RecordLatestMouseEventThenDelegateListener implements MouseInputListener, MouseWheelListener {
        private final MouseInputListener delegate;

        public RecordLatestMouseEventThenDelegateListener(MouseInputListener delegate) {
            this.delegate = delegate;
        }

        public void mouseEntered(MouseEvent event) {
            latestMouseEvent = event; delegate.mouseEntered(event);
        }

        public void mouseMoved(MouseEvent event) {
            latestMouseEvent = event; delegate.mouseMoved(event);
        }

        public void mouseExited(MouseEvent event) {
            // Exiting or pressing clears the recorded event so nothing is replayed; releasing
            // records it again. Clicks and drags leave it unchanged.
            latestMouseEvent = null; delegate.mouseExited(event);
        }

        public void mousePressed(MouseEvent event) {
            latestMouseEvent = null; delegate.mousePressed(event);
        }

        public void mouseReleased(MouseEvent event) {
            latestMouseEvent = event; delegate.mouseReleased(event);
        }

        public void mouseClicked(MouseEvent event) {
            delegate.mouseClicked(event);
        }

        public void mouseDragged(MouseEvent event) {
            delegate.mouseDragged(event);
        }

        public void mouseWheelMoved(MouseWheelEvent event) {
            // Wheel events are dropped unless the delegate also handles the mouse wheel.
            if (delegate instanceof MouseWheelListener) {
                ((MouseWheelListener)delegate).mouseWheelMoved(event);
            }
        }
    }
}
