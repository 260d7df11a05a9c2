/*
 * Draws a box plot's horizontal axis: the axis line, one series-name label per tick rotated 90°,
 * and optional light-grey dashed tick lines. Tick count and positions come from a
 * BoxPlotHorizontalAxisLayout. doLayout() recomputes the layout and should run before redraw().
 * redraw() clears and rebuilds every child of the volatile container, then sets the node's height
 * from the label with the largest rotated extent.
 */
package com.zalvevio.api.clc.graphics.graph.boxplot;

import com.zalvevio.api.clc.datatypes.graph.AxisScaleType;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.components.PathNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironment;
import com.zalvevio.api.clc.graphics.graph.AxisNode;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.clc.graphics.graph.PlotSettings;
import com.zalvevio.api.clc.graphics.graph.StringNode;

import java.awt.Color;
import java.awt.Stroke;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Horizontal axis node for Box Plot.
 */
public class BoxPlotHorizontalAxisNode extends AxisNode {

  public interface BoxPlotHorizontalAxisNodeEnvironment extends DrawingNodeEnvironment, AxisNode.AxisNodeEnvironment {}

  private BoxPlotHorizontalAxisNodeEnvironment environment;
  private PlotSettings plotSettings;
  private BoxPlotHorizontalAxisLayout axisLayout;

  /**
   * @param plotAccessor a box plot accessor
   * @param environment the environment
   */
  public BoxPlotHorizontalAxisNode(PlotAccessor plotAccessor, BoxPlotHorizontalAxisNodeEnvironment environment) {
    // Adapts the plot accessor to the axis input interface that the layout reads series count and
    // names from.
    this(new PlotAccessorAsBoxPlotHorizontalAxisInput(plotAccessor), environment);
  }

  /**
   * @param input axis input
   * @param environment the environment
   */
  public BoxPlotHorizontalAxisNode(BoxPlotHorizontalAxisInput input, BoxPlotHorizontalAxisNodeEnvironment environment) {
    super(input, true, environment);
    AxisScaleType scaleType = plotAxisProperties.getScaleType();
    // The layout throws UnsupportedAxisScaleTypeException unless the axis scale type is LINEAR.
    axisLayout = new BoxPlotHorizontalAxisLayout(input, scaleType);
    this.environment = environment;
    plotSettings = environment.getPlotSettings();
  }

  @Override
  public void doLayout() {
    axisLayout.calc();
  }

  @Override
  public int getTickCount() {
    return axisLayout.getTickCount();
  }

  @Override
  public double getPosition(int tickIndex) {
    return axisLayout.getPosition(tickIndex);
  }

  @Override
  public double getUnitStepSize() {
    return axisLayout.getUnitStepSize();
  }

  @Override
  public double getZeroTickPosition() {
    return axisLayout.getZeroTickPosition();
  }

  @Override
  public void redraw(double axisZeroPos) {
    this.axisZeroPos = axisZeroPos;
    drawAxis();
  }

  private void drawAxis() {
    // Clearing first keeps repeated redraws from stacking duplicate labels and lines.
    volatileChildrenContainer.removeAllChildren();

    List<StringNode> tickerStrings = new LinkedList<>();
    ChildDrawingNode tickLines = new ChildDrawingNode();

    PathNode p = new PathNode();
    final double tickLength = 10.0;
    double heightOfTickerStrings = 0.0;
    double value, width, height;
    // Inside ticks get a length of −10 and outside ticks +10. Only a positive length later adds
    // space below the axis.
    double tickLineLength = plotSettings.getTickType() == PlotSettings.TickType.TICKS_INSIDE ? -1 * tickLength : 1
        * tickLength;

    double xAxisPos = 1;
    if (plotSettings.isHorAxisAtZero()) {
      // Example: with axisZeroPos 0.3 the axis line is drawn at 0.7 instead of 1.
      xAxisPos -= axisZeroPos;
    }

    titleNode.setScalableOffset(0.5, xAxisPos);

    p.moveTo(0.0, xAxisPos);
    p.lineTo(1.0, xAxisPos);
    p.setCanScale(false);

    StringNode sn;
    for (int i = 0; i < axisLayout.getTickCount(); i++) {
      double pos = axisLayout.getPosition(i);
      PathNode tickLine;
      sn = new StringNode(axisLayout.getString(i), 0, 0, environment);

      value = pos;
      sn.setScalableOffset(value, xAxisPos);
      // Shifts the label by half its height sideways and by half the outward tick length plus 2
      // away from the axis: 7 with outside ticks, 2 with inside ticks.
      sn.setOffset(sn.getHeight() / 2.0, 0.5 * Math.max(tickLineLength, 0.0) + 2.0);
      double degrees = 90.0;
      sn.setRotationAngle(degrees);

      double radians = Math.PI * degrees / 180.0;
      width = sn.getWidth();
      height = sn.getHeight();
      // At 90° the cosine is about 0 and the sine is 1, so the vertical extent of a rotated label
      // is about its unrotated width.
      value = Math.cos(radians) * height + Math.sin(radians) * width;

      heightOfTickerStrings = Math.max(heightOfTickerStrings, value);

      tickerStrings.add(sn);

      if (plotSettings.getTickLines() == PlotSettings.TickLines.MAJOR_TICKS) {
        tickLine = addTickLine(tickLines);
        tickLine.moveTo(pos, 1);
        tickLine.lineTo(pos, 0.0);
      }
    }

    // Example: the widest label 60 with outside ticks gives a height of 80; with inside ticks it
    // gives 70.
    this.height =
        height = 10.0 + heightOfTickerStrings + Math.max(tickLineLength, 0.0);

    titleNode.setOffset(0, this.height);

    volatileChildrenContainer.addChild(tickLines);
    volatileChildrenContainer.addChild(p);
    Iterator<StringNode> iter = tickerStrings.iterator();
    while (iter.hasNext()) {
      volatileChildrenContainer.addChild(iter.next());
    }

  }

  /**
   * Adds a tick line to the tick line container.
   *
   * @param container the container
   * @return the line
   */
  private PathNode addTickLine(ChildDrawingNode container) {
    // Each tick line gets its own medium-width short-dash stroke in light grey.
    Stroke tickLinesStroke = LineType.SHORT_DASH.createStroke(LineWidth.MEDIUM);
    PathNode tickLine = new PathNode();
    tickLine.setColor(Color.LIGHT_GRAY);
    tickLine.setStroke(tickLinesStroke);
    container.addChild(tickLine);
    return tickLine;
  }
}
