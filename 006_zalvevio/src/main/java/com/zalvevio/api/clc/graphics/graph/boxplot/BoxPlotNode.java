package com.zalvevio.api.clc.graphics.graph.boxplot;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.graph.GraphContentInterface;
import com.zalvevio.api.clc.graphics.graph.PointNode;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithDot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;

/**
 * Draws the lines of a boxplot.
 * 
 */
public class BoxPlotNode extends PointNode implements GraphContentInterface {

  /** the color for the line */
  private Color lineColor;

  /** the width of the line */
  private LineWidth lineWidth;

  /** the dash style of the line */
  private LineType lineType;

  /**
   * Creates a new box plot node that draws the points of the given data series. Plot
   * settings are used to look up the color for the rendered lines.
   * 
   * @param dataSeries the data series to draw
   * @param horRange the horizontal range
   * @param verRange the vertical range
   * @param plotSetting the given plot settings (must not be {@code null})
   */
  public BoxPlotNode(DataSeries dataSeries, AxisRange horRange, AxisRange verRange, SinglePlotSettingWithDot plotSetting) {
    super(dataSeries, horRange, verRange, plotSetting);
    lineWidth = LineWidth.MEDIUM;
    lineType = LineType.LINE;
  }

  /**
   * Constructor with custom {@link LineType}.
   * 
   * @param dataSeries the data series to draw
   * @param horRange the horizontal range
   * @param verRange the vertical range
   * @param plotSetting the given plot settings (must not be {@code null})
   * @param lineType the line type
   */
  public BoxPlotNode(DataSeries dataSeries, AxisRange horRange, AxisRange verRange, SinglePlotSettingWithDot plotSetting,
      final LineType lineType) {
    this(dataSeries, horRange, verRange, plotSetting);
    this.lineType = lineType;
  }

  /**
   * Redraw due to property change.
   */
  @Override
  public void redraw() {
    // The colour is captured here and used by draw, so redraw must run before draw for the current
    // colour to apply.
    lineColor = plotSetting.getColor(); // used in draw method
    super.redraw();
  }

  @Override
  protected void draw(Graphics2D g2d, int step, int firstVisible, int lastVisible) {
    // Skipping points is ignored so that every segment of a line or whisker is drawn.
    step = 1; // does not support skip, always make logical line visually connected
    Stroke stroke = lineType.createStroke(lineWidth);
    // A null stroke draws nothing.
    if (stroke != null) {
      double x, y;
      g2d.setColor(lineColor);
      g2d.setStroke(stroke);
      x = dataSeries.getX(firstVisible);
      y = dataSeries.getY(firstVisible);
      // The line object alternately replaces its end and its start. This connects each pair of
      // consecutive points: (p0, p1), then (p2, p1), then (p2, p3).
      Line2D line = new Line2D.Double(getDrawXForDataSeriesX(x), getDrawYForDataSeriesY(y), 0, 0);
      boolean setPoint2 = true;
      for (int i = firstVisible + step; i <= lastVisible; i += step) {
        x = dataSeries.getX(i);
        y = dataSeries.getY(i);
        if (setPoint2) {
          line.setLine(line.getX1(), line.getY1(), getDrawXForDataSeriesX(x), getDrawYForDataSeriesY(y));
        } else {
          line.setLine(getDrawXForDataSeriesX(x), getDrawYForDataSeriesY(y), line.getX2(), line.getY2());
        }
        // Segments with a NaN y on either end are skipped.
        if (!Double.isNaN(line.getY1()) && !Double.isNaN(line.getY2())) {
          g2d.draw(line);
        }
        setPoint2 = !setPoint2;
      }
    }
  }
}
