/*
 * Draws one filled strip per series group under each domain item. Each strip spans from the start
 * of the group's first series slot to the end of its last one. Groups come in first-encounter
 * order from BarChartSeriesGroups, series ranges come from the GroupToSeries holder, and slots
 * come from the layout holder, so both holders must describe the same accessor data. Every strip
 * starts at the y of value zero and is getMarkerHeight units tall.
 */
package com.zalvevio.api.clc.graphics.barchart;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.util.List;

public class BarChartGroupMarkersNode extends ChildDrawingNode {

  protected final BarChartDrawingEnvironment environment;
  protected final BarChartPositionStrategy positionStrategy;
  protected final BarChartSeriesHorizontalLayoutHolder seriesHorizontalLayoutHolder;
  protected final GroupToSeriesHolder groupToSeriesHolder;

  public BarChartGroupMarkersNode(BarChartDrawingEnvironment environment,
      BarChartPositionStrategy positionStrategy,
      BarChartSeriesHorizontalLayoutHolder seriesHorizontalLayoutHolder,
      GroupToSeriesHolder groupToSeriesHolder) {
    this.environment = environment;
    this.positionStrategy = positionStrategy;
    this.seriesHorizontalLayoutHolder = seriesHorizontalLayoutHolder;
    this.groupToSeriesHolder = groupToSeriesHolder;
  }

  //
  // DrawingNode
  //

  @Override
  protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer,
      double minX, double maxX, double minY, double maxY) {
    BarChartAccessor barChartAccessor = environment.getBarChartAccessor();
    List<? extends BarChartSeriesGroup> groups = BarChartSeriesGroups.getSeriesGroups(barChartAccessor);

    GroupToSeries groupToSeries = groupToSeriesHolder.getGroupToSeries();
    BarChartSeriesHorizontalLayout seriesHorizontalLayout = seriesHorizontalLayoutHolder.getLayout();

    int domainItemCount = barChartAccessor.getDomainItemCount();

    // Strips begin at the zero line and extend toward larger y: if zero maps to y 200, each strip
    // covers 200 to 210.
    double markerTop = positionStrategy.getDrawY(0);
    double markerBottom = markerTop + getMarkerHeight();

    for (BarChartSeriesGroup group : groups) {
      // The first and last indices from GroupToSeries also count series in descendant groups. The
      // strip therefore covers every slot and spacing lying between them.
      int fromSeriesIndex = groupToSeries.getFirstSeriesIndex(group);
      int toSeriesIndex = groupToSeries.getLastSeriesIndex(group);

      // getSeriesGroupColor throws by default, so this node needs an environment that overrides
      // it.
      Color color = environment.getSeriesGroupColor(group);
      g2d.setColor(color);

      for (int domainItemIndex = 0; domainItemIndex < domainItemCount; ++domainItemIndex) {
        double fromSeriesStartX = seriesHorizontalLayout.getSeriesStartX(domainItemIndex, fromSeriesIndex);
        double toSeriesEndX = seriesHorizontalLayout.getSeriesEndX(domainItemIndex, toSeriesIndex);

        GeneralPath barPath = new GeneralPath();
        barPath.moveTo(fromSeriesStartX, markerTop);
        barPath.lineTo(toSeriesEndX, markerTop);
        barPath.lineTo(toSeriesEndX, markerBottom);
        barPath.lineTo(fromSeriesStartX, markerBottom);
        barPath.lineTo(fromSeriesStartX, markerTop);
        g2d.fill(barPath);
      }
    }

    return DrawingResult.NORMAL;
  }

  public int getMarkerHeight() {
    return 10;
  }
}
