/*
 * Pairs one flow's path with its fill colour, magnitude, low-priority flag, and frame stroke and
 * colour. FlowShapeComparator orders shapes by the flag and the magnitude, and the stroke and
 * colour match the arguments of FlowRendererTools.drawFlowFrame.
 */
package com.zalvevio.api.clc.graphics.sankey;

import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

public class FlowShape {

    private final GeneralPath shape;
    private final Color color;
    private final int magnitude;
    private final boolean lowPriority;
    private final Stroke flowFrameStroke;
    private final Color flowFrameColor;

    public FlowShape(GeneralPath shape, Color color, int magnitude, boolean lowPriority, Stroke flowFrameStroke, Color flowFrameColor) {
        this.shape = shape;
        this.color = color;
        this.magnitude = magnitude;
        this.lowPriority = lowPriority;
        this.flowFrameStroke = flowFrameStroke;
        this.flowFrameColor = flowFrameColor;
    }

    /**
     * Returns the stored path itself, so any change made to it also affects this shape.
     */
    public GeneralPath getShape() {
        return shape;
    }

    public Color getColor() {
        return color;
    }

    public int getMagnitude() {
        return magnitude;
    }

    public boolean isLowPriority() {
        return lowPriority;
    }

    public Stroke getFlowFrameStroke() {
        return flowFrameStroke;
    }

    public Color getFlowFrameColor() {
        return flowFrameColor;
    }
}
