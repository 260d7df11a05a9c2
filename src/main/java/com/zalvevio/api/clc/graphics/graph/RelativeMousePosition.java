package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;

import java.awt.event.MouseEvent;

/**
 * A mouse position in the coordinates of the drawing (with the canvas zoom and scroll taken out),
 * rather than in component pixels.
 */
public final class RelativeMousePosition {

    private final double x;
    private final double y;

    public RelativeMousePosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The drawing position of a mouse event from a drawing canvas.
     */
    public static RelativeMousePosition fromMouseEvent(MouseEvent e) {
        ClcMouseEvent clcMouseEvent = ClcMouseEvent.cast(e);
        return new RelativeMousePosition(clcMouseEvent.getDoubleX(), clcMouseEvent.getDoubleY());
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
