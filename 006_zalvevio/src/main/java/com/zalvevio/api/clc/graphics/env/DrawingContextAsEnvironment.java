/*
 * Adapts a DrawingContext to the environment a PointNode needs. Mouse events become
 * RelativeMousePosition values built from the event's double-precision coordinates, and tooltip
 * set and remove calls pass straight to the context, keyed by the source object.
 */
package com.zalvevio.api.clc.graphics.env;

import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.graph.PointNode;
import com.zalvevio.api.clc.graphics.graph.RelativeMousePosition;

import java.awt.event.MouseEvent;

public class DrawingContextAsEnvironment implements PointNode.PointNodeEnvironment {

    private final DrawingContext drawingContext;

    public DrawingContextAsEnvironment(DrawingContext drawingContext) {
        this.drawingContext = drawingContext;
    }

    public RelativeMousePosition getMousePosition(MouseEvent e) {
        ClcMouseEvent clcMouseEvent = ClcMouseEvent.cast(e);
        double x = clcMouseEvent.getDoubleX();
        double y = clcMouseEvent.getDoubleY();
        return new RelativeMousePosition(x, y);
    }

    public void setToolTip(Object source, double x, double y, String text) {
      drawingContext.setToolTip(source, x, y, text);
    }

    public void removeToolTip(Object source) {
        drawingContext.removeToolTip(source);
    }

    /**
     * Always false; this environment never reports a function plot.
     */
    public boolean isFunctionPlot() {
        return false;
    }
}
