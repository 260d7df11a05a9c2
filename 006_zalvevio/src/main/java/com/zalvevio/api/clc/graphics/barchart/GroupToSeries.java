/*
 * Maps each series group to the ascending indices of the series that belong to it, either directly
 * or through any descendant group. The static builder walks every series and climbs its parent
 * chain, so ancestors collect the indices of all their sub-groups. Lookups return the whole array
 * or its first and last entries.
 */
package com.zalvevio.api.clc.graphics.barchart;

import com.zalvevio.api.base.util.MapOfLists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class GroupToSeries {

  private final Map<BarChartSeriesGroup, int[]> groupToSeriesIndices;

  public GroupToSeries(Map<BarChartSeriesGroup, int[]> groupToSeriesIndices) {
    this.groupToSeriesIndices = groupToSeriesIndices;
  }

  public boolean hasAnySeries(BarChartSeriesGroup group) {
    return groupToSeriesIndices.containsKey(group);
  }

  public int[] getSeriesIndices(BarChartSeriesGroup group) {
    int[] seriesIndices = groupToSeriesIndices.get(group);
    if(seriesIndices == null) {
      // A group with no series is rejected here rather than returning null; callers can test with
      // hasAnySeries first.
      throw new IllegalArgumentException("No indices for group " + group);
    }
    return seriesIndices;
  }

  public int getFirstSeriesIndex(BarChartSeriesGroup group) {
    int[] seriesIndices = getSeriesIndices(group);
    // Because the arrays are ascending, this is the smallest index, and getLastSeriesIndex returns
    // the largest.
    return seriesIndices[0];
  }

  public int getLastSeriesIndex(BarChartSeriesGroup group) {
    int[] seriesIndices = getSeriesIndices(group);
    return seriesIndices[seriesIndices.length - 1];
  }

  public static GroupToSeries getGroupToSeries(BarChartAccessor accessor) {
    MapOfLists<BarChartSeriesGroup, Integer> groupToSeriesIndexLists = MapOfLists.createEmpty();
    int seriesCount = accessor.getSeriesCount();
    // Indices are added in increasing order, so each group's list is ascending. For example,
    // series 0 and 1 in A and series 2 in B, both under parent P, give A=[0,1], B=[2] and
    // P=[0,1,2].
    for (int seriesIndex = 0; seriesIndex < seriesCount; ++seriesIndex) {
      BarChartSeries series = accessor.getSeries(seriesIndex);
      BarChartSeriesGroup group = series.getGroup();

      // A series belongs to its group and all of that group's ancestors
      while (group != null) {
        groupToSeriesIndexLists.add(group, seriesIndex);
        group = group.getParentGroup();
      }
    }

    Map<BarChartSeriesGroup, int[]> groupToSeriesIndexArrays = new HashMap<>();
    for (Map.Entry<BarChartSeriesGroup, List<Integer>> entry : groupToSeriesIndexLists.asMap().entrySet()) {
      BarChartSeriesGroup group = entry.getKey();
      List<Integer> seriesIndexList = entry.getValue();

      int[] seriesIndexArray = ArrayUtils.toPrimitive(seriesIndexList.toArray(new Integer[seriesIndexList.size()]));

      groupToSeriesIndexArrays.put(group, seriesIndexArray);
    }

    return new GroupToSeries(groupToSeriesIndexArrays);
  }
}
