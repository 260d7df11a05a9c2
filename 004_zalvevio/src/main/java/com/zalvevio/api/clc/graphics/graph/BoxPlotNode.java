/*
 * Draws a data series as straight segments between consecutive points, mapped to the screen by the
 * inherited PointNode coordinate helpers. redraw refreshes the line color from the plot setting's
 * dot color and then hands over to PointNode.redraw. The line type comes from the constructor, and
 * the width is fixed at MEDIUM.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;

/**
 * BoxPlot specific rendering of a data series.
 * Draws lines between consecutive points of the series.
 *
 */
public class BoxPlotNode extends PointNode implements GraphContentInterface {

    private Color lineColor;
    private LineWidth lineWidth = LineWidth.MEDIUM;
    /**
     * Defaults to LineType.LINE unless the second constructor passes another type.
     */
    private LineType lineType = LineType.LINE;

    public BoxPlotNode(DataSeries dataSeries, AxisRange xAxisRange,
            AxisRange yAxisRange, SinglePlotSetting plotSetting,
            PointNodeEnvironment environment) {
        super(dataSeries, xAxisRange, yAxisRange, plotSetting, environment);
    }

    public BoxPlotNode(DataSeries dataSeries, AxisRange xAxisRange,
            AxisRange yAxisRange, SinglePlotSetting plotSetting,
            PointNodeEnvironment environment, LineType lineType) {
        this(dataSeries, xAxisRange, yAxisRange, plotSetting, environment);
        this.lineType = lineType;
    }

    @Override
    public void redraw() {
        // Refreshed on each redraw so that a changed dot color shows up; the line takes the dot
        // color rather than a separate line color.
        this.lineColor = plotSetting.getDotColor();
        super.redraw();
    }

    @Override
    protected void draw(Graphics2D g, int previousI, int startIndex, int endIndex) {
        int p = 1;
        Stroke s = lineType.createStroke(lineWidth);
        // A line type whose stroke is null leaves the series undrawn.
        if (s != null) {
            g.setColor(lineColor);
            g.setStroke(s);
            double lastX = this.dataSeries.getX(startIndex);
            double lastY = this.dataSeries.getY(startIndex);
            Line2D l = new Line2D.Double(getDrawXForDataSeriesX(lastX), getDrawYForDataSeriesY(lastY), 0, 0);
            // Alternately replace the end and the start point so each segment joins the previous one
            boolean firstPoint = true;
            // For example, with points A, B and C, the first pass draws A to B, and the second
            // replaces the start with C and draws C to B, so each new point joins the one before
            // it. When startIndex equals endIndex the loop does not run and nothing is drawn.
            for (int i = startIndex + p; i <= endIndex; i += p) {
                double x = this.dataSeries.getX(i);
                double y = this.dataSeries.getY(i);
                if (firstPoint) {
                    l.setLine(l.getX1(), l.getY1(), getDrawXForDataSeriesX(x), getDrawYForDataSeriesY(y));
                } else {
                    l.setLine(getDrawXForDataSeriesX(x),
                            getDrawYForDataSeriesY(y), l.getX2(), l.getY2());
                }
                g.draw(l);
                firstPoint = !firstPoint;
            }
        }
    }
}
