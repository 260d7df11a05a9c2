/*
 * Paints the bar area of a bar chart. For every domain item and series, it fills a bar inside the
 * x slot taken from the layout holder, and the position strategy converts the bar's vertical
 * extent to drawing coordinates. When the accessor reports its data unavailable, it draws the
 * accessor's message in the node's scaled area instead and paints no bars. Colors come from the
 * environment, either per series or per series group. Composite bars also get horizontal marker
 * lines.
 */
package com.zalvevio.api.clc.graphics.barchart;

import com.zalvevio.api.clc.graphics.barchart.value.BarChartValue;
import com.zalvevio.api.clc.graphics.barchart.value.BarChartValueType;
import com.zalvevio.api.clc.graphics.barchart.value.CompositeBarChartValue;
import com.zalvevio.api.clc.graphics.barchart.value.SimpleBarChartValue;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

public class BarChartContentNode extends ChildDrawingNode {

  // Environment and state
  protected final BarChartDrawingEnvironment environment;
  protected final BarChartPositionStrategy positionStrategy;
  /**
   * Supplies the x slot of each (domain item, series) pair. Its layout is cached until reset, so
   * bars follow the data as it was when the layout was built.
   */
  protected final BarChartSeriesHorizontalLayoutHolder seriesHorizontalLayoutHolder;

  // Constants
  private static final int VERTICAL_MARKER_EXTRA_X = 2;

  public BarChartContentNode(BarChartDrawingEnvironment environment,
      BarChartPositionStrategy positionStrategy,
      BarChartSeriesHorizontalLayoutHolder seriesHorizontalLayoutHolder) {
    this.environment = environment;
    this.positionStrategy = positionStrategy;
    this.seriesHorizontalLayoutHolder = seriesHorizontalLayoutHolder;
  }

  //
  // DrawingNode
  //

  @Override
  protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer,
      double minX, double maxX, double minY, double maxY) {
    BarChartAccessor accessor = environment.getBarChartAccessor();

    // When the data is unavailable, only the message is drawn, and the layout holder is never
    // asked for a layout in this call.
    if (!accessor.isAvailable()) {
      // Show message
      Font font = environment.getFont();
      String unavailableMessage = accessor.getUnavailableMessage();
      double visibleWidth = scaleX;
      double visibleHeight = scaleY;

      GlyphVector gv = font.createGlyphVector(g2d.getFontRenderContext(), unavailableMessage);
      Rectangle2D bounds = gv.getVisualBounds();
      // Centers the text horizontally: with a visible width of 400 and text 100 wide, drawing
      // starts at x 150.
      double xLeft = (visibleWidth - bounds.getWidth()) / 2;
      double yLower = (visibleHeight - bounds.getHeight()) / 2;
      g2d.drawGlyphVector(gv, (float) xLeft, (float) yLower);

      return DrawingResult.NORMAL;
    }

    // Draw normally
    drawBars(g2d, accessor);

    return DrawingResult.NORMAL;
  }

  private void drawBars(Graphics2D g2d, BarChartAccessor barChartAccessor) {
    BarChartSeriesHorizontalLayout seriesHorizontalLayout = seriesHorizontalLayoutHolder.getLayout();

    int domainItemCount = barChartAccessor.getDomainItemCount();
    int seriesCount = barChartAccessor.getSeriesCount();
    for (int domainItemIndex = 0; domainItemIndex < domainItemCount; ++domainItemIndex) {
      for (int seriesIndex = 0; seriesIndex < seriesCount; ++seriesIndex) {
        double seriesStartX = seriesHorizontalLayout.getSeriesStartX(domainItemIndex, seriesIndex);
        double seriesEndX = seriesHorizontalLayout.getSeriesEndX(domainItemIndex, seriesIndex);

        BarChartSeries series = barChartAccessor.getSeries(seriesIndex);
        BarChartValue value = series.getValue(domainItemIndex);
        // A series with no value for this domain item leaves its slot empty.
        if (value != null) {
          Color color;
          // In group coloring mode, a series without a group gets no bar at all. The environment
          // must override getSeriesGroupColor, because its default throws
          // UnsupportedOperationException.
          if (environment.isColorSeriesByGroup()) {
            BarChartSeriesGroup group = series.getGroup();
            if (group == null) {
              continue;
            }
            color = environment.getSeriesGroupColor(group);
          } else {
            color = environment.getColor(seriesIndex);
          }
          // The color is set before every bar because drawing a composite bar leaves the graphics
          // context set to the vertical marker color.
          g2d.setColor(color);
          drawBar(g2d, value, seriesStartX, seriesEndX);
        }
      }
    }
  }

  private void drawBar(Graphics2D g2d, BarChartValue value, double seriesStartX, double seriesEndX) {
    BarChartValueType type = value.getType();
    // The type decides the cast, so getType must agree with the value's concrete class; any other
    // type draws nothing.
    switch (type) {
      case SIMPLE:
        drawSimpleBar(g2d, (SimpleBarChartValue) value, seriesStartX, seriesEndX);
        break;
      case COMPOSITE:
        drawCompositeBar(g2d, (CompositeBarChartValue) value, seriesStartX, seriesEndX);
        break;
      default:
        break;
    }
  }

  private void drawSimpleBar(Graphics2D g2d, SimpleBarChartValue value, double seriesStartX, double seriesEndX) {
    // The bar spans from the y of the value to the y of zero. Filling the closed path yields the
    // rectangle whichever of the two y positions is larger.
    double seriesTopY = positionStrategy.getDrawY(value.getValue());
    double seriesBottomY = positionStrategy.getDrawY(0); // TODO: Is 0 always positioned most towards the bottom?

    GeneralPath gp = new GeneralPath();
    gp.moveTo(seriesStartX, seriesTopY);
    gp.lineTo(seriesEndX, seriesTopY);
    gp.lineTo(seriesEndX, seriesBottomY);
    gp.lineTo(seriesStartX, seriesBottomY);
    gp.lineTo(seriesStartX, seriesTopY);
    g2d.fill(gp);
  }

  private void drawCompositeBar(Graphics2D g2d, CompositeBarChartValue value, double seriesStartX, double seriesEndX) {
    // Marker y positions below are passed through the same bounds object, so they stay consistent
    // with the drawn bar.
    UpdatedBarBounds barBounds = new UpdatedBarBounds(value, positionStrategy, environment);
    double top = barBounds.getTop();
    double bottom = barBounds.getBottom();

    GeneralPath barPath = new GeneralPath();
    barPath.moveTo(seriesStartX, top);
    barPath.lineTo(seriesEndX, top);
    barPath.lineTo(seriesEndX, bottom);
    barPath.lineTo(seriesStartX, bottom);
    barPath.lineTo(seriesStartX, top);
    g2d.fill(barPath);

    // Predefined lines
    int verticalMarkerCount = value.getVerticalMarkerCount();
    if (verticalMarkerCount > 0) {
      Color verticalMarkerColor = environment.getVerticalMarkerColor();
      g2d.setColor(verticalMarkerColor);

      for (int verticalMarkerIndex = 0; verticalMarkerIndex < verticalMarkerCount; ++verticalMarkerIndex) {
        double verticalMarkerValue = value.getVerticalMarker(verticalMarkerIndex);
        double verticalMarkerY = barBounds.getUpdatedHorizontalLine(positionStrategy.getDrawY(verticalMarkerValue));

        GeneralPath linePath = new GeneralPath();
        // Each line overhangs the bar by VERTICAL_MARKER_EXTRA_X on both sides: a bar from x 10 to
        // 30 gets a line from 8 to 32.
        linePath.moveTo(seriesStartX - VERTICAL_MARKER_EXTRA_X, verticalMarkerY);
        linePath.lineTo(seriesEndX + VERTICAL_MARKER_EXTRA_X, verticalMarkerY);
        g2d.draw(linePath);
      }
    }
  }

}
