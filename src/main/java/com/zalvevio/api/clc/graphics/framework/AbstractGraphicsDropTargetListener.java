/*
 * Subclasses supply the coordinate conversion and the hit test through the four abstract methods;
 * this class only decides which listeners see each event and in what order. The listener list is
 * rebuilt on each event, so children added or removed between events are picked up with no
 * registration step here. Each enter, over and action-change event is converted once, and that
 * same converted object goes to every listener.
 */
package com.zalvevio.api.clc.graphics.framework;

import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Forwards drag and drop events, converted by the get methods, to the children's parent drop
 * target listeners (last child first) and then to the registered drop target listeners, when the
 * event falls inside. A drop stops at the first listener that consumes it. Drag exits always go to
 * everyone, since they carry no position.
 */
public abstract class AbstractGraphicsDropTargetListener implements DropTargetListener {

    /**
     * Read while holding this list's own monitor, so the listener copy is taken without the list
     * changing mid-loop for any writer that locks the same list.
     */
    private final List<? extends AbstractDrawingNode> children;
    /**
     * May be null, in which case only the children's listeners are used.
     */
    private final List<DropTargetListener> dropTargetListeners;

    public AbstractGraphicsDropTargetListener(final List<? extends AbstractDrawingNode> children, final List<DropTargetListener> dropTargetListeners) {
        this.children = children;
        this.dropTargetListeners = dropTargetListeners;
    }

    /**
     * Builds a fresh list on each call: the children's listeners from last to first (children 3,
     * 2, 1, 0 of a four-child list), skipping children that return null, then all registered
     * listeners. Because a copy is returned, listeners run after the lock is released.
     */
    private List<DropTargetListener> getListeners() {
        final List<DropTargetListener> listeners = new ArrayList<>();
        synchronized (this.children) {
            for (int i = this.children.size() - 1; 0 <= i; i--) {
                final DropTargetListener childListener = this.children.get(i).getParentDropTargetListener();
                if (childListener != null) {
                    listeners.add(childListener);
                }
            }
        }
        if (this.dropTargetListeners != null) {
            listeners.addAll(this.dropTargetListeners);
        }
        return listeners;
    }

    @Override
    public void dragEnter(final DropTargetDragEvent dtde) {
        final ClcDropTargetDragEvent event = getClcDropTargetDragEvent(dtde);
        if (isInside(event)) {
            for (DropTargetListener listener : getListeners()) {
                listener.dragEnter(event);
            }
        }
    }

    @Override
    public void dragOver(final DropTargetDragEvent dtde) {
        final ClcDropTargetDragEvent event = getClcDropTargetDragEvent(dtde);
        if (isInside(event)) {
            for (DropTargetListener listener : getListeners()) {
                listener.dragOver(event);
            }
        }
    }

    @Override
    public void dropActionChanged(final DropTargetDragEvent dtde) {
        final ClcDropTargetDragEvent event = getClcDropTargetDragEvent(dtde);
        if (isInside(event)) {
            for (DropTargetListener listener : getListeners()) {
                listener.dropActionChanged(event);
            }
        }
    }

    /**
     * No conversion or isInside check here, because a drag exit carries no position to test; every
     * listener is told, including ones that never saw an enter.
     */
    @Override
    public void dragExit(final DropTargetEvent dte) {
        for (DropTargetListener listener : getListeners()) {
            listener.dragExit(dte);
        }
    }

    @Override
    public void drop(final DropTargetDropEvent dtde) {
        final ClcDropTargetDropEvent event = getClcDropTargetDropEvent(dtde);
        if (isInside(event)) {
            for (DropTargetListener listener : getListeners()) {
                listener.drop(event);
                // The first listener that consumes the converted event ends the loop, so later
                // listeners never see the drop.
                if (event.isConsumed()) {
                    // When the incoming event is itself a converted drop event, as when one such
                    // listener forwards to another, it is consumed too, so a caller looping like
                    // this one also stops.
                    if (dtde instanceof ClcDropTargetDropEvent) {
                        ((ClcDropTargetDropEvent) dtde).consume();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Converts a raw drag event into one with the coordinates of this listener's node.
     */
    protected abstract ClcDropTargetDragEvent getClcDropTargetDragEvent(DropTargetDragEvent event);

    /**
     * Drop counterpart of the drag conversion; listeners receive its result, and its consumed flag
     * is what ends the drop loop.
     */
    protected abstract ClcDropTargetDropEvent getClcDropTargetDropEvent(DropTargetDropEvent event);

    protected abstract boolean isInside(ClcDropTargetDragEvent event);

    protected abstract boolean isInside(ClcDropTargetDropEvent event);
}
