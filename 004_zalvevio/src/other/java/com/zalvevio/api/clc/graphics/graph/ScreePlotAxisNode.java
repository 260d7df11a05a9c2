/*
 * Rebuilds a discrete axis on each drawAxis call: the volatile children are cleared, then an axis
 * line is built with a tick mark and text label at each axisLayout position, plus optional lines
 * across the plot. height is set from the tallest label estimate so the title lands below the
 * labels.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.graphics.components.PathNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;

import java.util.LinkedList;
import java.util.List;

public class ScreePlotAxisNode extends DiscreteAxisNode {
	public ScreePlotAxisNode(Plot plot, boolean horizontalDir,
			AxisNodeEnvironment environment, AxisRange axisRange) {
		super(plot, horizontalDir, environment, axisRange);
	}

	@Override
	protected void drawAxis() {
		volatileChildrenContainer.removeAllChildren();

		final List<StringNode> stringNodes = new LinkedList<StringNode>();

		// Adds one child for all the axisLineNodes.
		ChildDrawingNode axisLineChildNode = new ChildDrawingNode();

		// Adds one pathNode for the axisLine.
		PathNode axisLineNode = new PathNode();

		// Ticks are 10 units long, outward by default and flipped inward for TICKS_INSIDE.
		double tickDir = 10;
		if (plotSettings.getTickType() == PlotSettings.TickType.TICKS_INSIDE) {
			tickDir *= -1;
		}
		double axisLinePos;
		// With the horizontal axis at zero the line sits at 1 - axisZeroPos in scalable units,
		// otherwise at 1.
		axisLinePos = plotSettings.isHorAxisAtZero() ? 1 - axisZeroPos : 1;
		titleNode.setScalableOffset(0.5, axisLinePos);
		axisLineNode.moveTo(0, axisLinePos);
		axisLineNode.lineTo(1, axisLinePos);
		axisLineNode.setCanScale(false);

		// labels are drawn unrotated; their height is estimated for 45 degrees
		double rotationAngle = Math.PI / 4;

		double maxCalculatedHeight = 0;
		for (int ticIndex = 0; ticIndex < axisLayout.getTickCount(); ticIndex++) {
			double ticPos = axisLayout.getPosition(ticIndex);
			axisLineNode.moveTo(ticPos * scaleX, axisLinePos * scaleY);
			axisLineNode.lineTo(ticPos * scaleX, axisLinePos * scaleY
					+ tickDir);

			StringNode text = new StringNode(axisLayout.getString(ticIndex),
					0, 0, environment);
			text.setScalableOffset(ticPos, axisLinePos);
			// Labels shift left by a quarter of their height and sit 2 below the line plus an
			// outward tick: 12 outside, 2 inside.
			text.setOffset(-0.5 * text.getHeight() / 2, Math.max(tickDir, 0) + 2);
			text.setRotationAngle(0);
			// E.g. width 40 and height 10 give about 28.3 + 7.1 = 35.4.
			double calculatedHeight = Math.sin(rotationAngle) * text.getWidth()
					+ Math.cos(rotationAngle) * text.getHeight();
			maxCalculatedHeight = Math.max(maxCalculatedHeight, calculatedHeight);
			stringNodes.add(text);
			if (plotSettings.getTickLines() == PlotSettings.TickLines.MAJOR_TICKS) {
				PathNode tickLine = addTickLine(axisLineChildNode);
				tickLine.moveTo(ticPos, 1);
				tickLine.lineTo(ticPos, 0);
			}
		}
		// E.g. tallest estimate 35.4 with outward ticks gives 5 + 35.4 + 10 = 50.4; inward ticks
		// add nothing.
		height = 5 + maxCalculatedHeight + Math.max(tickDir, 0);
		titleNode.setOffset(0, height);

		// Add nodes
		volatileChildrenContainer.addChild(axisLineChildNode);
		volatileChildrenContainer.addChild(axisLineNode);
		for (StringNode tick : stringNodes) {
			volatileChildrenContainer.addChild(tick);
		}
	}
}
