/*
 * Converts mouse and mouse-wheel events into one drawing node's local coordinates for the base
 * listener, which is built with the node's children and the registered listener lists. Both event
 * kinds go through transformCoordinates, and each builds a new event of the same kind from the
 * result. Hit tests pass the event's coordinates unchanged to the node's isInside.
 */
package com.zalvevio.api.clc.graphics.framework;

import com.zalvevio.api.base.math.misc.DoubleDouble;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.List;

import javax.swing.event.MouseInputListener;

class NodeMouseListener extends AbstractGraphicsMouseListener {

    private AbstractDrawingNode node;

    public NodeMouseListener(
        AbstractDrawingNode node,
        List<? extends AbstractDrawingNode> children,
        List<MouseListener> mouseListeners,
        List<MouseInputListener> mouseInputListeners,
        List<MouseWheelListener> mouseWheelListeners
    ) {
        super(children, mouseListeners, mouseInputListeners, mouseWheelListeners);
        this.node = node;
    }

    /**
     * Offset is removed before rotating, so the rotation turns about the node's offset point; with
     * offset (10, 0) and angle 0, the point (12, 5) maps to (2, 5).
     */
    private DoubleDouble transformCoordinates(double x, double y) {

        x -= node.getFullOffsetX();
        y -= node.getFullOffsetY();

        double c = Math.cos(node.getAngle());
        double s = Math.sin(node.getAngle());

        double rx = x * c - y * s;
        double ry = x * s + y * c;

        return new DoubleDouble(rx, ry);
    }

    @Override
    protected ClcMouseEvent getNewEvent(MouseEvent event) {            
        // The cast requires a ClcMouseEvent carrying double coordinates; a plain MouseEvent throws
        // ClassCastException.
        DoubleDouble r = transformCoordinates(((ClcMouseEvent) event).getDoubleX(), ((ClcMouseEvent) event).getDoubleY());
        return new ClcMouseEvent(event, r.d1, r.d2);
    }

    @Override
    protected ClcMouseWheelEvent getNewEvent(MouseWheelEvent event) {
        DoubleDouble r = transformCoordinates(((ClcMouseWheelEvent) event).getDoubleX(), ((ClcMouseWheelEvent) event).getDoubleY());
        return new ClcMouseWheelEvent(event, r.d1, r.d2);
    }

    @Override
    protected boolean isInside(ClcMouseEvent event) {
        double x = event.getDoubleX();
        double y = event.getDoubleY();
        return node.isInside(x, y);
    }

    @Override
    protected boolean isInside(ClcMouseWheelEvent event) {
        double x = event.getDoubleX();
        double y = event.getDoubleY();
        return node.isInside(x, y);
    }
}
