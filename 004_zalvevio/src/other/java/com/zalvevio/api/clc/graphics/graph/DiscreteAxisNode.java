/*
 * Draws a category axis. A DiscreteAxisLayout supplies tick positions and labels, and drawAxis
 * rebuilds the volatile children on every redraw: the axis line with its ticks, optional dashed
 * grid lines and the label nodes. The zero tick, unit step, position and tick count queries
 * delegate to the layout, which other nodes, such as the plot overlay, use to map data to pixels.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.components.PathNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;

import java.awt.Color;
import java.awt.Stroke;
import java.util.LinkedList;
import java.util.List;

public class DiscreteAxisNode extends AxisNode {

	protected DiscreteAxisLayout axisLayout;
	protected final PlotSettings plotSettings;

	public DiscreteAxisNode(Plot plot, boolean isHor, AxisNodeEnvironment environment, AxisRange axisRange) {
		super(plot, isHor, environment);
		axisLayout = new DiscreteAxisLayout(plot, axisRange);
		plotSettings = environment.getPlotSettings();

	}

	public void doLayout() {
		axisLayout.calc();
	}

	public void redraw(double axisZeroPos) {
		// The layout must be calculated first, because positions depend on the interval it
		// computes.
		doLayout();
		this.axisZeroPos = axisZeroPos;
		drawAxis();
	}

	protected void drawAxis() {
		// Old children are removed so that repeated redraws do not stack copies.
		volatileChildrenContainer.removeAllChildren();
		List<ChildDrawingNode> stringNodes = new LinkedList<ChildDrawingNode>();
		ChildDrawingNode tickLinesNode = new ChildDrawingNode();
		double x, y;
		PathNode path = new PathNode();
		// Ticks are 10 pixels long and point outward. Inside ticks negate the length, so
		// max(tickLength, 0) becomes 0 when offsetting the labels and sizing the axis.
		double tickLength = 10;

		if(plotSettings.getTickType() == PlotSettings.TickType.TICKS_INSIDE){
			tickLength *= -1;
		}


		// The vertical axis flips each position with 1 minus the position, because layout
		// positions grow upward.
		if (!isHorizontal) {
			x = 0;
			if (plotSettings.isVerAxisAtZero()) {
				x += axisZeroPos;
			}
			titleNode.setScalableOffset(x, 0.5);
			path.moveTo(x, 0);
			path.lineTo(x, 1.0);

			double maxStringWidth = 0;

			// The tick segments use coordinates multiplied by scaleX and scaleY and fixed pixel
			// lengths, and they are added while scaling is switched off.
			path.setCanScale(false);
			for (int i=0; i < axisLayout.getTickCount(); i++) {
				y = 1 - axisLayout.getPosition(i);
				path.moveTo(x*scaleX, y*scaleY);
				path.lineTo(x*scaleX - tickLength, y*scaleY);

				StringNode stringNode = new StringNode(axisLayout.getString(i), 1, 0.5, environment);
				maxStringWidth = Math.max(maxStringWidth, stringNode.getWidth());

				stringNode.setScalableOffset(x, y);
				// Labels are right-aligned 5 pixels beyond any outward tick.
				stringNode.setOffset(0-Math.max(tickLength, 0) - 5,0);
				stringNodes.add(stringNode);
				if(plotSettings.getTickLines() == PlotSettings.TickLines.MAJOR_TICKS){
					PathNode tickLine = addTickLine(tickLinesNode);
					tickLine.moveTo(0, y);
					tickLine.lineTo(1.0, y);
				}

			}
			path.setCanScale(true);
			// The width is negative because it extends left of the axis: a 10 pixel tick and a 40
			// pixel label give -60.
			width = -10 - maxStringWidth - Math.max(tickLength, 0);

			titleNode.setOffset(width, 0);
		}
		else {
			y = 1.0;
			if (plotSettings.isHorAxisAtZero()) {
				y -= axisZeroPos;
			}
			titleNode.setScalableOffset(0.5, y);
			path.moveTo(0, y);
			path.lineTo(1.0, y);
			double maxStringSize = 0;
			path.setCanScale(false);
			// Show only every 1st, 5th or 10th label when the ticks are too close together
			int displayStringNo = 1;

			// The loop steps by this stride, so ticks and grid lines are thinned along with the
			// labels. For example, 30 ticks 10 pixels apart give a stride of 5, and five gaps of
			// 50 pixels keep it at 5.
			if(10 < axisLayout.getTickCount() && (axisLayout.getPosition(1) - axisLayout.getPosition(0)) * scaleX < 15){
				displayStringNo = 5;
				if(20 < axisLayout.getTickCount() && (axisLayout.getPosition(5) - axisLayout.getPosition(0)) * scaleX < 15){
					displayStringNo = 10;
				}
			}

			for (int i=0; i < axisLayout.getTickCount(); i+= displayStringNo) {

				x = axisLayout.getPosition(i);
				path.moveTo(x * scaleX, y * scaleY);
				path.lineTo(x * scaleX, y * scaleY + tickLength);

				StringNode stringNode = new StringNode(axisLayout.getString(i), 0, 0, environment);
				stringNode.setScalableOffset(x, y);
				stringNode.setOffset(0, Math.max(tickLength, 0)+2);
				stringNode.setRotationAngle(45.0);

				double rotation = Math.PI/4;
				// The vertical extent of a label rotated 45 degrees is its width times sin plus
				// its height times cos; for example, a width of 40 and a height of 10 give about
				// 35.4.
				double stringSize = Math.sin(rotation)*stringNode.getWidth() + Math.cos(rotation)*stringNode.getHeight();
				maxStringSize = Math.max(maxStringSize, stringSize);

				stringNodes.add(stringNode);
				if(plotSettings.getTickLines() == PlotSettings.TickLines.MAJOR_TICKS){
					PathNode tickLine = addTickLine(tickLinesNode);
					tickLine.moveTo(x, 1);
					tickLine.lineTo(x, 0);
				}
			}

			// Add 5 to have the title not intersect the ticks
			height = 5 + maxStringSize + Math.max(tickLength, 0);

			// This puts the title below the rotated labels.
			titleNode.setOffset(0, height);
		}
		volatileChildrenContainer.addChild(tickLinesNode);
		volatileChildrenContainer.addChild(path);
		for (ChildDrawingNode s: stringNodes) {
			volatileChildrenContainer.addChild(s);
		}
	}

	/**
	 * Adds a tickline to the given node.
	 * @return The created tick line node.
	 */
	protected PathNode addTickLine(ChildDrawingNode tickLineNode) {
		// Each grid line gets its own light grey short-dash stroke at medium width.
		Stroke stroke = LineType.SHORT_DASH.createStroke(LineWidth.MEDIUM);
		PathNode tickLine = new PathNode();
		tickLine.setColor(Color.LIGHT_GRAY);
		tickLine.setStroke(stroke);
		tickLineNode.addChild(tickLine);
		return tickLine;
	}

	@Override
	public double getZeroTickPosition() {
		return axisLayout.getZeroTickPosition();
	}

	@Override
	public double getUnitStepSize() {
		return axisLayout.getUnitStepSize();
	}

	@Override
	public double getPosition(int i) {
		return axisLayout.getPosition(i);
	}

	@Override
	public int getTickCount() {
		return axisLayout.getTickCount();
	}
}
