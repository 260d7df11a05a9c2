/*
 * Converts drop-target drag and drop events into one drawing node's local coordinates before the
 * base listener, built with the children and listener lists, handles them. Each event's
 * double-precision position has the node's full offset subtracted and is then rotated by the
 * node's angle, and a new event carrying the result is built. Hit tests pass the event's own
 * coordinates to the node's isInside without this transform.
 */
package com.zalvevio.api.clc.graphics.framework;

import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;
import java.util.List;

public class NodeDropTargetListener extends AbstractGraphicsDropTargetListener {

    private final AbstractDrawingNode node;

    public NodeDropTargetListener(AbstractDrawingNode node, List<? extends AbstractDrawingNode> children, List<DropTargetListener> dropTargetListeners) {
        super(children, dropTargetListeners);
        this.node = node;
    }
    
    @Override
    protected ClcDropTargetDragEvent getClcDropTargetDragEvent(DropTargetDragEvent dtde) {
        // The cast requires the incoming event to already be a ClcDropTargetDragEvent; any other
        // DropTargetDragEvent throws ClassCastException.
        ClcDropTargetDragEvent event = (ClcDropTargetDragEvent) dtde;
        double x = event.getDoubleX() - node.getFullOffsetX();
        double y = event.getDoubleY() - node.getFullOffsetY();
        double c = Math.cos(node.getAngle());
        double s = Math.sin(node.getAngle());
        // Rotation by the node's angle: with angle π/2, c is 0 and s is 1, so an offset-adjusted
        // point (3, 4) becomes (-4, 3).
        double rx = x * c - y * s;
        double ry = x * s + y * c;
        return new ClcDropTargetDragEvent(event, rx, ry);
    }

    @Override
    protected ClcDropTargetDropEvent getClcDropTargetDropEvent(DropTargetDropEvent dtde) {
        ClcDropTargetDropEvent event = (ClcDropTargetDropEvent) dtde;
        double x = event.getDoubleX() - node.getFullOffsetX();
        double y = event.getDoubleY() - node.getFullOffsetY();
        double c = Math.cos(node.getAngle());
        double s = Math.sin(node.getAngle());
        double rx = x * c - y * s;
        double ry = x * s + y * c;
        return new ClcDropTargetDropEvent(event, rx, ry);
    }

    @Override
    protected boolean isInside(ClcDropTargetDragEvent event) {
        return node.isInside(event.getDoubleX(), event.getDoubleY());
    }
    
    @Override
    protected boolean isInside(ClcDropTargetDropEvent event) {
        return node.isInside(event.getDoubleX(), event.getDoubleY());
    }
}
