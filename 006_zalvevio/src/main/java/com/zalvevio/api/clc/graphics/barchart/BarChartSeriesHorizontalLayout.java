/*
 * Computes, once at construction, the x range of every (domain item, series) slot and stores it
 * for lookup. Within each domain item's width from the position strategy, series sit side by side,
 * grouped by series group, with a gap of half a series width between groups. Lookups build a
 * DomainAndSeries key and read the stored range.
 */
package com.zalvevio.api.clc.graphics.barchart;

import com.zalvevio.api.base.util.MapOfLists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarChartSeriesHorizontalLayout {

  private static final double GROUP_SPACING_FACTOR = 0.5;

  private final Map<DomainAndSeries, XRange> seriesXPositions;

  public BarChartSeriesHorizontalLayout(BarChartAccessor barChartAccessor, BarChartPositionStrategy positionStrategy) {
    seriesXPositions = new HashMap<>();
    int seriesCount = barChartAccessor.getSeriesCount();
    BarChartSeriesGroups.assertSeriesOrderedByFirstEncounterOfGroup();

    // Series indices per group
    MapOfLists<BarChartSeriesGroup, Integer> groupToSeriesIndices = MapOfLists.createEmpty();
    for (int seriesIndex = 0; seriesIndex < seriesCount; ++seriesIndex) {
      BarChartSeries series = barChartAccessor.getSeries(seriesIndex);
      BarChartSeriesGroup group = series.getGroup();

      groupToSeriesIndices.add(group, seriesIndex);
    }
    Map<BarChartSeriesGroup, List<Integer>> groupToSeriesIndicesMap = groupToSeriesIndices.asMap();

    int domainItemCount = barChartAccessor.getDomainItemCount();
    int groupCount = groupToSeriesIndicesMap.size();
    for (int domainItemIndex = 0; domainItemIndex < domainItemCount; ++domainItemIndex) {
      double domainItemStartX = positionStrategy.getDrawXStart(domainItemIndex);
      double domainItemEndX = positionStrategy.getDrawXEnd(domainItemIndex);
      double availableWidth = domainItemEndX - domainItemStartX;
      // Each gap between groups costs half a series width, so width per series is available /
      // (series + 0.5 * (groups - 1)). For example, width 90 with 4 series in 2 groups gives 90 /
      // 4.5 = 20, and the gap is 10.
      double widthPerSeries = availableWidth / (seriesCount + GROUP_SPACING_FACTOR * (groupCount - 1));

      double nextX = domainItemStartX;
      // Slots are placed in the order the map yields groups and, within a group, in index order. A
      // gap is also added after the last group, but nothing is placed after it.
      for (Map.Entry<BarChartSeriesGroup, List<Integer>> groupAndSeriesIndices : groupToSeriesIndicesMap.entrySet()) {
        List<Integer> seriesIndices = groupAndSeriesIndices.getValue();
        for (int seriesIndex : seriesIndices) {
          double seriesStartX = nextX;
          double seriesEndX = seriesStartX + widthPerSeries;
          nextX = seriesEndX;
          XRange range = new XRange(seriesStartX, seriesEndX);
          seriesXPositions.put(new DomainAndSeries(domainItemIndex, seriesIndex), range);
        }

        // Space between groups
        nextX += GROUP_SPACING_FACTOR * widthPerSeries;
      }
    }

  }

  /**
   * The pair must have been laid out at construction. For any other pair, the map returns null and
   * getStart throws NullPointerException.
   */
  public double getSeriesStartX(int domainItemIndex, int seriesIndex) {
    XRange range = seriesXPositions.get(new DomainAndSeries(domainItemIndex, seriesIndex));
    return range.getStart();
  }

  public double getSeriesEndX(int domainItemIndex, int seriesIndex) {
    XRange range = seriesXPositions.get(new DomainAndSeries(domainItemIndex, seriesIndex));
    return range.getEnd();
  }

  private static class XRange {

    private final double start;
    private final double end;

    public XRange(double start, double end) {
      this.start = start;
      this.end = end;
    }

    public double getStart() {
      return start;
    }

    public double getEnd() {
      return end;
    }
  }
}
