/*
 * Draws the horizontal axis of a box plot: one rotated label per series, the axis line and
 * optional dashed guide lines, all positioned by a BoxPlotHorizontalAxisLayout. doLayout must come
 * before redraw, because it fills in the layout's tick count and spacing. Each redraw discards the
 * previous children and rebuilds them, then sets height from the widest label so there is room
 * below the plot.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.components.PathNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironment;

import java.awt.Color;
import java.awt.Stroke;
import java.util.LinkedList;

public class BoxPlotHorizontalAxisNode extends AxisNode {

    private BoxPlotHorizontalAxisNodeEnvironment environment;
    private PlotSettings plotSettings;
    private BoxPlotHorizontalAxisLayout axisLayout;

    public BoxPlotHorizontalAxisNode(Plot plot, boolean isHorizontal, BoxPlotHorizontalAxisNodeEnvironment environment) {
        super(plot, isHorizontal, environment);
        this.axisLayout = new BoxPlotHorizontalAxisLayout(plot);
        this.environment = environment;
        // Plot settings are read once here, so the tick type, tick lines and axis placement all
        // come from the environment given at construction.
        this.plotSettings = environment.getPlotSettings();
    }

    @Override
    public void doLayout() {
        this.axisLayout.calc();
    }
    
    @Override
    public int getTickCount() {
        return this.axisLayout.getTickCount();
    }

    @Override
    public double getPosition(int index) {
        return this.axisLayout.getPosition(index);
    }

    @Override
    public double getUnitStepSize() {
        return this.axisLayout.getUnitStepSize();
    }

    @Override
    public double getZeroTickPosition() {
        return this.axisLayout.getZeroTickPosition();
    }

    @Override
    public void redraw(double axisZeroPos) {
        // Stored for drawAxis, which uses it to move the axis line when the axis is placed at
        // zero.
        this.axisZeroPos = axisZeroPos;
        drawAxis();
    }

    private void drawAxis() {
        // Clearing first stops repeated redraws from stacking old labels and lines.
        volatileChildrenContainer.removeAllChildren();

        LinkedList<StringNode> stringNodes = new LinkedList<>();

        ChildDrawingNode tickContainer = new ChildDrawingNode();
        PathNode axisPath = new PathNode();
        double tickLength = 10d;

        if (plotSettings.getTickType() == PlotSettings.TickType.TICKS_INSIDE) {
            // Inside ticks get a negative length, and every later use clamps it at zero, so they
            // add no space below the axis.
            tickLength *= -1d;
        }
        double y = 1d;
        if (plotSettings.isHorAxisAtZero()) {
            // In the 0 to 1 scalable frame the axis sits at y 1, unless it is placed at zero, in
            // which case it moves to 1 minus the zero position.
            y -= this.axisZeroPos;
        }
        titleNode.setScalableOffset(0.5, y);
        axisPath.moveTo(0, y);
        axisPath.lineTo(1, y);
        axisPath.setCanScale(false);

        // Next we keep track of the largest extent of the rotated labels
        double maxWidth = 0;
        for (int i = 0; i < this.axisLayout.getTickCount(); i++) {            
            double x = this.axisLayout.getPosition(i);
            StringNode label = new StringNode(this.axisLayout.getString(i), 0, 0, environment);
            label.setScalableOffset(x, y);
            // Shifting by half the label height centres the rotated text on its tick, and the
            // vertical offset clears half of an outward tick plus 2.
            label.setOffset(label.getHeight() / 2, 0.5 * Math.max(tickLength, 0) + 2);
            double angle = 90;
            label.setRotationAngle(angle);
            double angleInRadians = Math.PI * angle / 180;
            // At 90 degrees the sine is 1 and the cosine is near 0, so the extent is essentially
            // the label width.
            maxWidth = Math.max(maxWidth, Math.sin(angleInRadians) * label.getWidth() + Math.cos(angleInRadians) * label.getHeight());
            stringNodes.add(label);
            if (plotSettings.getTickLines() == PlotSettings.TickLines.MAJOR_TICKS) {
                PathNode guide = addTickLine(tickContainer);
                // With MAJOR_TICKS, a guide line spans the full plot height at each tick position.
                guide.moveTo(x, 1);
                guide.lineTo(x, 0);
            }
        }
        // For example, a widest label of 40 with outward ticks gives a height of 10 + 40 + 10 =
        // 60; with inside ticks the height is 50.
        height = 10 + maxWidth + Math.max(tickLength, 0);
        // The title is pushed below the labels by the full axis height.
        titleNode.setOffset(0, height);
        volatileChildrenContainer.addChild(tickContainer);
        volatileChildrenContainer.addChild(axisPath);
        for (StringNode label : stringNodes) {
            volatileChildrenContainer.addChild(label);
        }
    }

    private PathNode addTickLine(ChildDrawingNode tickContainer) {
        Stroke tickLineStroke = LineType.SHORT_DASH.createStroke(LineWidth.MEDIUM);
        PathNode axisLine = new PathNode();
        axisLine.setColor(Color.LIGHT_GRAY);
        axisLine.setStroke(tickLineStroke);
        tickContainer.addChild(axisLine);
        return axisLine;
    }

    /**
     * Combines the drawing and axis environments; getPlotSettings from the axis environment feeds
     * the constructor.
     */
    public interface BoxPlotHorizontalAxisNodeEnvironment extends DrawingNodeEnvironment, AxisNode.AxisNodeEnvironment {}

}
