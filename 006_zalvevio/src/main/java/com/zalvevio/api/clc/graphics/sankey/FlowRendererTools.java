/*
 * Builds the outline of one flow band between the right border of a stack and the left edge of the
 * next, either as a pair of cubic curves or as a straight-edged trapezium, depending on the shape
 * mode in the FlowRendererState. It also draws an optional frame around a finished path. All
 * geometry reads the shared horizontal positions from the state, so the state must be built before
 * any shape is made.
 */
package com.zalvevio.api.clc.graphics.sankey;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

public class FlowRendererTools {

    public static final int NOT_SET = -2147483648;

    public static final double NOT_SET_DOUBLE = -2147483648;

    /**
     * Math.round rounds halves up, so 2.5 gives 3 and 2.4 gives 2, while roundBottom uses ceil and
     * raises any fraction, so 2.1 gives 3.
     */
    public static int roundTop(double value) {
        return (int) Math.round(value);
    }

    public static int roundBottom(double value) {
        return (int) Math.ceil(value);
    }

    public static GeneralPath createFlowShape(
            int stackIndex,
            int scaledLeftY,
            int scaledLeftHeight,
            int scaledRightY,
            int scaledRightHeight,
            FlowRendererState state
    ) {

        SankeyPlotFlowShapeMode shapeMode = state.shapeMode;
        // A mode other than CURVE or TRAPEZIUM throws IllegalArgumentException, and a null mode
        // makes the switch throw NullPointerException.
        switch (shapeMode) {
            case CURVE:
                return createFlowShapeCurve(stackIndex, scaledLeftY, scaledLeftHeight, scaledRightY, scaledRightHeight, state);
            case TRAPEZIUM:
                return createFlowShapeTrapezium(stackIndex, scaledLeftY, scaledLeftHeight, scaledRightY, scaledRightHeight, state);
            default:
                throw new IllegalArgumentException("Unexpected shapeMode " + shapeMode);
        }
    }

    private static GeneralPath createFlowShapeCurve(
            int stackIndex,
            int scaledLeftY,
            int scaledLeftHeight,
            int scaledRightY,
            int scaledRightHeight,
            FlowRendererState state) {

        // stackIndex names the right-hand stack and must be at least 1, because the left edge
        // comes from the previous stack's entry in scaledRectXRights.
        int scaledLeftXRight = state.scaledRectXRights[stackIndex - 1];

        GeneralPath gp = new GeneralPath();

        gp.moveTo(scaledLeftXRight, scaledLeftY);

        // The control x lies halfway between the left stack's right border and scaledXLeft;
        // because scaledXLeft is a double, this is not integer division.
        double ctrlX1 = (scaledLeftXRight + state.scaledXLeft) / 2;
        // The control y values lie a quarter and three quarters of the way from the left y to the
        // right y, which gives an S-shaped edge; with left y 0 and right y 100 they are 25 and 75.
        double ctrlY1 = (3d * scaledLeftY + scaledRightY) / 4d;

        double ctrlX2 = ctrlX1;
        double ctrlY2 = (scaledLeftY + 3d * scaledRightY) / 4d;
        gp.curveTo(ctrlX1, ctrlY1, ctrlX2, ctrlY2, state.scaledRectXLeft, scaledRightY);
        // When both heights are zero the path is only the top edge, an open curve with no area.
        if (scaledLeftHeight > 0 || scaledRightHeight > 0) {
            // When the right height is zero the bottom edge starts at the right top corner, so the
            // band narrows to a point there.
            if (scaledRightHeight > 0) {
                gp.lineTo(state.scaledRectXLeft, scaledRightY + scaledRightHeight);
            }
            // The bottom edge reuses the control points, shifted down by each side's height, and
            // runs from right to left.
            gp.curveTo(ctrlX2, ctrlY2 + scaledRightHeight, ctrlX1, ctrlY1 + scaledLeftHeight, scaledLeftXRight, scaledLeftY + scaledLeftHeight);
            gp.lineTo(scaledLeftXRight, scaledLeftY);
        }
        return gp;
    }

    private static GeneralPath createFlowShapeTrapezium(
            int stackIndex,
            int scaledLeftY,
            int scaledLeftHeight,
            int scaledRightY,
            int scaledRightHeight,
            FlowRendererState state) {

        int scaledLeftXRight = state.scaledRectXRights[stackIndex - 1];

        GeneralPath gp = new GeneralPath();

        gp.moveTo(scaledLeftXRight, scaledLeftY);

        // Uses the same corner order as the curve mode, with straight lines instead of curves.
        gp.lineTo(state.scaledRectXLeft, scaledRightY);
        if (scaledLeftHeight > 0 || scaledRightHeight > 0) {
            if (scaledRightHeight > 0) {
                gp.lineTo(state.scaledRectXLeft, scaledRightY + scaledRightHeight);
            }
            gp.lineTo(scaledLeftXRight, scaledLeftY + scaledLeftHeight);
            gp.lineTo(scaledLeftXRight, scaledLeftY);
        }
        return gp;
    }


    public static void drawFlowFrame(
            Graphics2D g2d,
            GeneralPath flowPath,
            Stroke flowFrameStroke,
            Color flowFrameColor) {

        // A null stroke means no frame is drawn; the previous colour and stroke are restored
        // afterwards, so the caller's Graphics2D settings are left as they were.
        if (flowFrameStroke != null) {
            Color oldColor = g2d.getColor();
            Stroke strokeBeforeFrame = g2d.getStroke();
            g2d.setColor(flowFrameColor);
            g2d.setStroke(flowFrameStroke);
            g2d.draw(flowPath);
            g2d.setStroke(strokeBeforeFrame);
            g2d.setColor(oldColor);
        }

    }


}
