/*
 * Builds the horizontal axis of a scree plot as child nodes. Each call to drawAxis discards the
 * previous children, then adds an axis line with one tick and one label per layout position, plus
 * optional grid lines. It then sets the node height and the title offset from the largest label
 * extent.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.graphics.components.PathNode;
import com.zalvevio.api.clc.graphics.components.StringNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;

import java.util.LinkedList;

/**
 * For drawing the axes of a scree plot horizontal axis.
 */
public class ScreePlotAxisNode extends DiscreteAxisNode {


    public ScreePlotAxisNode(Plot plot, DefaultPlotSidePanelModel sidePanelModel, boolean horizontal,
                             AbstractPlotEditor editor, AxisRange axisRange) {
        super(plot, sidePanelModel, horizontal, editor, axisRange);
    }

    @Override
    protected void drawAxis() {
        // Clearing first keeps repeated calls from stacking old ticks and labels.
        volatileChildrenContainer.removeAllChildren();
        final double TICK_LENGTH = 10;
        final double FREE_SPACE = 5;
        LinkedList<StringNode> textList = new LinkedList<StringNode>();

        PathNode lines;
        ChildDrawingNode ticks = new ChildDrawingNode();
        PathNode output = new PathNode();

        // tick type 1 draws the ticks inwards
        final double length = TICK_LENGTH * (model.getTickType() == 1 ? -1 : 1);
        double axis0Pos = 1; //Hardcoded to 1 so all is drawn in respect to the x-axis.
        final boolean offsetAxis = (model.isHorAxisAtZero());
        if (offsetAxis) {
            // With the axis at zero, the line moves up by axisZeroPos in unit coordinates.
            axis0Pos -= axisZeroPos;
        }
        titleNode.setScalableOffset(0.5, axis0Pos);
        //Draw the horizontal axis line.
        output.moveTo(0, axis0Pos);
        output.lineTo(1, axis0Pos);
        output.setCanScale(false);
        double maxTextExtent = 0;
        for (int i = 0; i < axisLayout.getTickCount(); i++) {
            double position = axisLayout.getPosition(i);
            output.moveTo(position * scaleX, axis0Pos * scaleY);
            output.lineTo(position * scaleX, axis0Pos * scaleY + length);

            String tickString = axisLayout.getString(i);
            StringNode text = new StringNode(tickString, 0, 0,
                    getEditor().getTextLayoutModel(), getEditor());
            text.setScalableOffset(position, axis0Pos);
            // Labels are shifted left by a quarter of their height and placed 2 units below the
            // tick end, or below the axis when ticks point inward.
            text.setOffset(
                    -0.5 * text.getHeight() / 2,
                    Math.max(length, 0) + TICK_LENGTH / 5);
            text.setRotationAngle(0);
            double angle = Math.PI / 4;
            // Space is measured as for a label turned by 45 degrees: sin and cos of pi/4 are both
            // about 0.707, so a label 40 wide and 12 high needs about 36.8.
            double extentNeeded = Math.sin(angle) * text.getWidth() + Math.cos(angle) * text.getHeight();
            maxTextExtent = Math.max(maxTextExtent, extentNeeded);
            textList.add(text);

            // tick line setting 1 shows the tick lines
            if (model.getTickLines() == 1) {
                lines = addTickLine(ticks);
                // Grid lines run across the plot from unit y 1 down to 0 at the tick position.
                lines.moveTo(position, 1);
                lines.lineTo(position, 0);
            }
        }
        // A largest extent of 36.8 with outward ticks gives 5 + 36.8 + 10 = 51.8, and the title
        // sits that far below.
        height = FREE_SPACE + maxTextExtent + Math.max(length, 0);
        titleNode.setOffset(0, height);
        volatileChildrenContainer.addChild(ticks);
        volatileChildrenContainer.addChild(output);
        for (ChildDrawingNode node : textList) {
            volatileChildrenContainer.addChild(node);
        }
    }
}
