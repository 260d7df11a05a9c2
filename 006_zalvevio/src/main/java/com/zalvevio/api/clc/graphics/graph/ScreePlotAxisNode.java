/*
 * Rebuilds a horizontal axis for a scree plot from scratch. It clears the volatile children and
 * builds one path for the axis line and tick marks, plus one label per tick. When major tick lines
 * are enabled it also adds grid lines across the plot. The title is then offset below the tallest
 * label.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.graphics.components.PathNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Axis node for scree plots, which are discrete histograms without gaps.
 */
public class ScreePlotAxisNode extends DiscreteAxisNode {

    public ScreePlotAxisNode(PlotAccessor engine, boolean isHorizontal, AxisNodeEnvironment environment, AxisRange currentRange) {
        super(engine, isHorizontal, environment, currentRange);
    }

    @Override
    protected void drawAxis() {
        // Discards the previous layout so repeated calls do not stack duplicate nodes.
        volatileChildrenContainer.removeAllChildren();

        LinkedList<StringNode> tickerStrings = new LinkedList<StringNode>();

        // Container for the lines across the plot at the ticks.
        ChildDrawingNode tickLines = new ChildDrawingNode();
        PathNode p = new PathNode();
        double tickLength = 10;

        if (plotSettings.getTickType() == PlotSettings.TickType.TICKS_INSIDE) {
            // Inside ticks point into the plot, so the length is negated; Math.max(tickLength, 0)
            // later counts them as taking no room below the axis.
            tickLength *= -1;
        }

        double xAxisPos = 1;

        if (plotSettings.isHorAxisAtZero()) {
            // Relative position 1 is the default axis location; subtracting axisZeroPos moves the
            // axis to where zero lies on the vertical axis.
            xAxisPos -= axisZeroPos;
        }

        titleNode.setScalableOffset(0.5, xAxisPos);

        // DRAW AXIS LINE
        p.moveTo(0, xAxisPos);
        p.lineTo(1, xAxisPos);
        p.setCanScale(false);

        //Tick positions

        double maxLabelHeight = 0;
        for (int j = 0; j < axisLayout.getTickCount(); j++) {

            final double pos = axisLayout.getPosition(j);

            // Tick marks multiply the relative position by scaleX and scaleY, whereas the axis
            // line above uses unscaled relative units.
            p.moveTo(pos * scaleX, xAxisPos * scaleY);
            p.lineTo(pos * scaleX, xAxisPos * scaleY + tickLength);

            StringNode sn = new StringNode(axisLayout.getString(j), 0, 0, environment);
            sn.setScalableOffset(pos, xAxisPos);
            sn.setOffset(-0.5 * sn.getHeight() / 2, Math.max(tickLength, 0) + 2);

            // Labels are not rotated; the height is estimated as if rotated by 45 degrees
            sn.setRotationAngle(0);
            // Example: a label 40 wide and 10 high gives 0.707 * 40 + 0.707 * 10 ≈ 35.4.
            double height = Math.sin(Math.PI / 4) * sn.getWidth() +
                    Math.cos(Math.PI / 4) * sn.getHeight();
            maxLabelHeight = Math.max(maxLabelHeight, height);

            tickerStrings.add(sn);

            // DRAW TICK LINE
            if (plotSettings.getTickLines() == PlotSettings.TickLines.MAJOR_TICKS) {
                // Only MAJOR_TICKS adds grid lines here; ALL_TICKS adds none on this axis.
                PathNode tickLine = addTickLine(tickLines);
                tickLine.moveTo(pos, 1);
                tickLine.lineTo(pos, 0);
            }
        }
        // Example: with outside ticks of length 10 and a tallest label of 35.4, the title sits 5 +
        // 35.4 + 10 = 50.4 below the axis.
        height = 5 + maxLabelHeight + Math.max(tickLength, 0);

        titleNode.setOffset(0, height);

        volatileChildrenContainer.addChild(tickLines);
        volatileChildrenContainer.addChild(p);
        for (Iterator<StringNode> iter = tickerStrings.iterator(); iter.hasNext(); ) {
            StringNode sn = iter.next();
            volatileChildrenContainer.addChild(sn);
        }
    }
}
