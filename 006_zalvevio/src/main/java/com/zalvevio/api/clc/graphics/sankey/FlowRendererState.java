/*
 * Holds the shared scaled geometry, plot accessor and shape mode for one flow rendering pass, and
 * collects the flow shapes produced during it. FlowRendererTools reads the horizontal positions
 * from here to build paths, callers add each FlowShape, and orderAndGetFlowShapes sorts them with
 * FlowShapeComparator before use.
 */
package com.zalvevio.api.clc.graphics.sankey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlowRendererState {

    public double curY = 0; // Running offset as the flow shapes are added
    /**
     * Starts at Integer.MIN_VALUE, the same value as FlowRendererTools.NOT_SET.
     */
    public int prevScaledRectYBottom = Integer.MIN_VALUE;

    public final SankeyPlotAccessor accessor;
    public final SankeyPlotEntitiesAtPositionHelper entitiesAtPositionHelper;

    public final double totalElementsHeight;

    public final SankeyPlotFlowShapeMode shapeMode;

    public final double scaleX;
    public final double scaleY;
    public final double scaledXLeft;
    public final int scaledRectXLeft;
    public final int scaledRectWidth;
    /**
     * Indexed by stack; FlowRendererTools reads entry stackIndex - 1 as the right border of a
     * flow's left-hand stack.
     */
    public final int[] scaledRectXRights;

    private final List<FlowShape> flowShapes = new ArrayList<>();

    public FlowRendererState(
            SankeyPlotAccessor accessor,
            SankeyPlotEntitiesAtPositionHelper entitiesAtPositionHelper,
            SankeyPlotFlowShapeMode shapeMode,
            double totalElementsHeight,
            double scaleX,
            double scaleY,
            double scaledXLeft,
            int scaledRectXLeft,
            int scaledRectWidth,
            int[] scaledRectXRights) {
        this.accessor = accessor;
        this.entitiesAtPositionHelper = entitiesAtPositionHelper;
        this.totalElementsHeight = totalElementsHeight;
        this.shapeMode = shapeMode;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaledXLeft = scaledXLeft;
        this.scaledRectXLeft = scaledRectXLeft;
        this.scaledRectWidth = scaledRectWidth;
        this.scaledRectXRights = scaledRectXRights;
    }

    public void addFlowShape(FlowShape flowShape) {
        flowShapes.add(flowShape);
    }

    public List<? extends FlowShape> orderAndGetFlowShapes() {
        // Sorts the internal list in place and returns it, so later getFlowShapes calls also see
        // the sorted order; the sort is stable, so ties keep insertion order.
        Collections.sort(flowShapes, FlowShapeComparator.INSTANCE);
        return flowShapes;
    }

    public List<? extends FlowShape> getFlowShapes() {
        return flowShapes;
    }

}
