/*
 * Routes AWT mouse events into a tree of drawing nodes. Each callback wraps the incoming event
 * with getNewEvent and checks it against the subclass's isInside hit test. It then offers the
 * event to the children's parent mouse listeners from last to first, and after that to whichever
 * listener lists take that event type. Dispatch stops as soon as the wrapped event is consumed,
 * and the original is then consumed too. The fields isInside, isDragging, hasExitedWhileDragging
 * and pressInside carry state between calls, so an enter or exit is reported once per crossing and
 * an exit during a drag is held back until the release.
 */
package com.zalvevio.api.clc.graphics.framework;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.MouseInputListener;

public abstract class AbstractGraphicsMouseListener implements MouseInputListener, MouseWheelListener {

    /**
     * Children are consulted in reverse list order, so the last child gets the first chance; this
     * list object is also the monitor every dispatch loop synchronizes on.
     */
    private final List<? extends AbstractDrawingNode> children;
    /**
     * Receive only pressed, released and clicked; a null list is skipped.
     */
    private final List<MouseListener> mouseListeners;
    /**
     * Receive every kind of event except wheel, including enter, exit, drag and move; a null list
     * is skipped.
     */
    private final List<MouseInputListener> mouseInputListeners;
    /**
     * Receive wheel events after the children; a null list is skipped.
     */
    private final List<MouseWheelListener> mouseWheelListeners;

    /**
     * True between a reported enter and the next reported exit; it keeps mouseEntered from firing
     * twice and lets mouseExited notify only when an enter was reported.
     */
    private boolean isInside = false;
    /**
     * Set by each drag and cleared by press, move and release; while it is set, mouseExited only
     * records the exit.
     */
    protected boolean isDragging = false;
    /**
     * Records an exit that happened mid-drag, so that mouseReleased can deliver it once the drag
     * ends.
     */
    protected boolean hasExitedWhileDragging = false;
    protected boolean pressInside = false; // used to prevent the drawing object from receiving the mouseDragged event if the mouse was not pressed inside the component


    public AbstractGraphicsMouseListener(final List<? extends AbstractDrawingNode> children, final List<MouseListener> mouseListeners, final List<MouseInputListener> mouseInputListeners, final List<MouseWheelListener> mouseWheelListeners) {
        this.children = children;
        this.mouseListeners = mouseListeners;
        this.mouseInputListeners = mouseInputListeners;
        this.mouseWheelListeners = mouseWheelListeners;
    }


    /**
     * A press outside the hit area is not dispatched at all, and the pressInside value recorded
     * here decides whether the drags that follow are dispatched.
     */
    public void mousePressed(final MouseEvent e) {
        final ClcMouseEvent event = this.getNewEvent(e);
        MouseInputListener childListener;
        // A new press always starts outside a drag.
        this.isDragging = false;
        this.pressInside = isInside(event);
        if (pressInside) {
            synchronized (this.children) {
                // Looping over a snapshot keeps a listener that adds or removes children from
                // disturbing the loop.
                List<? extends AbstractDrawingNode> copyOfChildren = new ArrayList<>(this.children);
                for (int i = copyOfChildren.size() - 1; 0 <= i; i--) {
                    final AbstractDrawingNode child = copyOfChildren.get(i);
                    if ((childListener = child.getParentMouseListener()) != null) {
                        childListener.mousePressed(event);
                        if (event.isConsumed()) {
                            e.consume();
                            return;
                        }
                    }
                }
            }
            if (this.mouseListeners != null) {
                for (MouseListener listener : this.mouseListeners) {
                    listener.mousePressed(event);
                    if (event.isConsumed()) {
                        e.consume();
                        return;
                    }
                }
            }
            if (this.mouseInputListeners != null) {
                for (MouseListener listener : this.mouseInputListeners) {
                    listener.mousePressed(event);
                    if (event.isConsumed()) {
                        e.consume();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Releases are dispatched when the pointer is inside or a drag is ending, so a drag that
     * started inside still gets its release even if the pointer is now outside.
     */
    public void mouseReleased(final MouseEvent e) {
        final ClcMouseEvent event = this.getNewEvent(e);
        MouseInputListener childListener;
        final boolean releaseInside = isInside(event);

        // A release inside reports an enter unless a mid-drag exit is pending; mouseEntered fires
        // only if isInside is still false.
        if (releaseInside && !this.hasExitedWhileDragging) {
            this.mouseEntered(event);
        }
        if (this.isDragging || releaseInside) {
            // isDragging is cleared before mouseExited is called; otherwise mouseExited would only
            // re-record the exit and return.
            this.isDragging = false;
            // Example: press inside, drag out, release outside. The drag set isDragging, the exit
            // only set hasExitedWhileDragging, and releaseInside is false here, so the held-back
            // exit is reported now and the release is still dispatched.
            if (!releaseInside || this.hasExitedWhileDragging) {
                this.hasExitedWhileDragging = false;
                this.mouseExited(event);
            }
            synchronized (this.children) {
                List<? extends AbstractDrawingNode> copyOfChildren = new ArrayList<>(this.children);
                for (int i = copyOfChildren.size() - 1; 0 <= i; i--) {
                    final AbstractDrawingNode child = copyOfChildren.get(i);
                    if ((childListener = child.getParentMouseListener()) != null) {
                        childListener.mouseReleased(event);
                        if (event.isConsumed()) {
                            e.consume();
                            return;
                        }
                    }
                }
            }
            if (this.mouseListeners != null) {
                for (MouseListener listener : this.mouseListeners) {
                    listener.mouseReleased(event);
                    if (event.isConsumed()) {
                        e.consume();
                        return;
                    }
                }
            }
            if (this.mouseInputListeners != null) {
                for (MouseListener listener : this.mouseInputListeners) {
                    listener.mouseReleased(event);
                    if (event.isConsumed()) {
                        e.consume();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Clicks are dispatched only when the hit test passes; a child without a listener is skipped,
     * but the consumed check still runs.
     */
    public void mouseClicked(final MouseEvent e) {
        final ClcMouseEvent event = this.getNewEvent(e);
        if (isInside(event)) {
            synchronized (this.children) {
                List<? extends AbstractDrawingNode> copyOfChildren = new ArrayList<>(this.children);
                for (int i = copyOfChildren.size() - 1; 0 <= i; i--) {
                    MouseInputListener childListener = copyOfChildren.get(i).getParentMouseListener();
                    if (childListener != null) {
                        childListener.mouseClicked(event);
                    }
                    if (event.isConsumed()) {
                        e.consume();
                        return;
                    }
                }
            }
            if (this.mouseListeners != null) {
                for (final MouseListener listener : this.mouseListeners) {
                    listener.mouseClicked(event);
                    if (event.isConsumed()) {
                        e.consume();
                        return;
                    }
                }
            }
            if (this.mouseInputListeners != null) {
                for (final MouseListener listener : this.mouseInputListeners) {
                    listener.mouseClicked(event);
                    if (event.isConsumed()) {
                        e.consume();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Fires only on the outside-to-inside transition, and only to mouseInputListeners; children
     * and mouseListeners get no enter.
     */
    public void mouseEntered(final MouseEvent e) {
        final ClcMouseEvent event = this.getNewEvent(e);
        // Any enter clears a pending mid-drag exit, even if the hit test then fails.
        this.hasExitedWhileDragging = false;
        if (!this.isInside && isInside(event)) {
            this.isInside = true;
            if (this.mouseInputListeners != null) {
                for (MouseListener listener : this.mouseInputListeners) {
                    listener.mouseEntered(event);
                }
            }
        }
    }

    public void mouseExited(final MouseEvent e) {
        // An exit during a drag is deferred: it is recorded here and reported later by
        // mouseReleased.
        if (this.isDragging) {
            this.hasExitedWhileDragging = true;
            return;
        }
        final ClcMouseEvent event = this.getNewEvent(e);
        // Events that are not already ClcMouseEvent instances, such as raw AWT events or those
        // passed on by mouseMoved, have their wrapper marked with setOutside; the wrapped event
        // handed over by mouseReleased is left unmarked.
        if (!(e instanceof ClcMouseEvent)) {
            event.setOutside();
        }

        if (!event.fromOutside() || !this.isDragging) {
            synchronized (this.children) {
                // Unlike press, release and click, this loop walks the live list rather than a
                // copy.
                for (int i = this.children.size() - 1; 0 <= i; i--) {
                    MouseInputListener childListener = this.children.get(i).getParentMouseListener();
                    // Listeners hear the exit only if an enter was reported before.
                    if (childListener != null && this.isInside) {
                        childListener.mouseExited(event);
                    }
                }
            }
            if (this.mouseInputListeners != null) {
                for (MouseListener listener : this.mouseInputListeners) {
                    if (this.isInside) {
                        listener.mouseExited(event);
                    }
                }
            }
            // Resetting here lets the next mouseEntered or mouseMoved report a fresh enter.
            this.isInside = false;
            if (!event.fromOutside()) {
                this.isDragging = false;
            }
        }
    }

    /**
     * Drags are dispatched only when the press began inside, whether or not the pointer is still
     * inside, and are skipped if another listener already consumed the original; both events are
     * null-checked before use.
     */
    public void mouseDragged(final MouseEvent e) {
        if ((e == null || !e.isConsumed()) && this.pressInside) {
            final ClcMouseEvent event = this.getNewEvent(e);
            MouseInputListener childListener;
            // Marks the drag so that a following exit is deferred.
            this.isDragging = true;
            synchronized (this.children) {
                for (int i = this.children.size() - 1; 0 <= i; i--) {
                    childListener = this.children.get(i).getParentMouseListener();
                    if (childListener != null) {
                        childListener.mouseDragged(event);
                        if (event != null && event.isConsumed()) {
                            if (e != null) e.consume();
                            return;
                        }
                    }
                }
            }
            if (this.mouseInputListeners != null) {
                // mouseListeners is not consulted, since MouseListener has no drag callback.
                for (MouseMotionListener listener : this.mouseInputListeners) {
                    listener.mouseDragged(event);
                    if (event != null && event.isConsumed()) {
                        if (e != null) e.consume();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Synthesizes enter and exit from the hit test, so crossing the drawing's boundary within one
     * component is reported like a real enter or exit.
     */
    public void mouseMoved(final MouseEvent e) {
        // AWT delivers moves only with no button held, so any drag is over; clearing the flag also
        // lets the mouseExited call below run fully.
        this.isDragging = false;
        MouseInputListener childListener;
        final ClcMouseEvent event = this.getNewEvent(e);
        final boolean newIsInside = isInside(event);

        if (newIsInside && !this.isInside) {
            this.mouseEntered(e);
        }
        if (newIsInside) {
            synchronized (this.children) {
                for (int i = this.children.size() - 1; 0 <= i; i--) {
                    childListener = this.children.get(i).getParentMouseListener();
                    if (childListener != null) {
                        childListener.mouseMoved(event);
                    }
                    if (event.isConsumed()) {
                        e.consume();
                        return;
                    }
                }
            }
            if (this.mouseInputListeners != null) {
                for (MouseMotionListener listener : this.mouseInputListeners) {
                    listener.mouseMoved(event);
                    if (event.isConsumed()) {
                        e.consume();
                        return;
                    }
                }
            }
        }
        // Leaving is reported after dispatch. For example, a move from inside to outside gives
        // newIsInside false while isInside is still true, so mouseExited runs and sets isInside to
        // false.
        if (!newIsInside && this.isInside) {
            this.mouseExited(e);
        }
    }

    /**
     * Only children whose parent listener also implements MouseWheelListener get the wheel event.
     */
    public void mouseWheelMoved(final MouseWheelEvent e) {
        final ClcMouseWheelEvent event = this.getNewEvent(e);
        MouseInputListener childListener;
        if (isInside(event)) {
            synchronized (this.children) {
                for (int i = this.children.size() - 1; 0 <= i; i--) {
                    childListener = this.children.get(i).getParentMouseListener();
                    if (childListener instanceof MouseWheelListener) ((MouseWheelListener) childListener).mouseWheelMoved(event);
                    if (event.isConsumed()) {
                        e.consume();
                        return;
                    }
                }
            }
            if (this.mouseWheelListeners != null) {
                for (MouseWheelListener listener : this.mouseWheelListeners) {
                    listener.mouseWheelMoved(event);
                    if (event.isConsumed()) {
                        e.consume();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Subclasses convert the AWT event into the framework's event; dispatch checks consumption on
     * the returned object and mirrors it onto the original.
     */
    protected abstract ClcMouseEvent getNewEvent(final MouseEvent e);
    protected abstract ClcMouseWheelEvent getNewEvent(final MouseWheelEvent e);
    /**
     * Hit test deciding whether an event falls inside this drawing; every dispatch decision and
     * the enter/exit tracking rely on it.
     */
    protected abstract boolean isInside(final ClcMouseEvent clcMouseEvent);
    protected abstract boolean isInside(final ClcMouseWheelEvent clcMouseEvent);
}
