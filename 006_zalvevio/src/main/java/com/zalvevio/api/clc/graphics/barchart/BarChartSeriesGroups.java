package com.zalvevio.api.clc.graphics.barchart;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BarChartSeriesGroups {

  /**
   * Get the series groups. Series without a group are skipped.
   *
   * @param barChartAccessor Data accessor
   * @return Groups sorted by first appearance
   */
  public static List<? extends BarChartSeriesGroup> getSeriesGroups(BarChartAccessor barChartAccessor) {
    assertSeriesOrderedByFirstEncounterOfGroup();

    // Insertion order keeps the order of first encounter, and duplicates collapse. Series in
    // groups A, B, A give the result A, B.
    Set<BarChartSeriesGroup> groupsInOrderOfFirstEncounter = new LinkedHashSet<>();

    int seriesCount = barChartAccessor.getSeriesCount();
    for (int seriesIndex = 0; seriesIndex < seriesCount; ++seriesIndex) {
      BarChartSeries series = barChartAccessor.getSeries(seriesIndex);
      BarChartSeriesGroup group = series.getGroup();

      if (group != null) {
        groupsInOrderOfFirstEncounter.add(group);
      }
    }

    // Returns a new list, which is empty when no series has a group.
    return new ArrayList<>(groupsInOrderOfFirstEncounter);
  }

  public static void assertSeriesOrderedByFirstEncounterOfGroup() {
    // Currently no check is performed
  }
}
