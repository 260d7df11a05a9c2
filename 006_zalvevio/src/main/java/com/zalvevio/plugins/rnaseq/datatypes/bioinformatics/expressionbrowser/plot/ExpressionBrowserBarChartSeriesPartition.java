/*
 * Groups expression tracks into series by the combination of metadata values each track carries
 * for a chosen list of groups, and fixes a display order for those combinations. partition reads
 * each track's value per group in groupBy order to build a key list, and collects tracks under
 * equal keys. getOrdered then ranks the distinct values at each level through the sorter and sorts
 * the keys with MetadataValuesComparator. Callers walk getOrderedValues and pass each key to
 * getExpressionTrackInfos.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot;

import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser;
import com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.ExpressionBrowserMetadataValuesSorter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExpressionBrowserBarChartSeriesPartition {

    /**
     * Each key holds one value per grouping level, so lookups rely on List equality: same values
     * in the same level order.
     */
    private final Map<List<? extends ExpressionBrowser.MetadataValue>, List<ExpressionBrowser.ExpressionTrackInfo>> valueToExpressionTrackInfosMap;
    /**
     * Holds the same keys as the map, each once, in ranked order.
     */
    private final List<List<? extends ExpressionBrowser.MetadataValue>> orderedValues;

    public ExpressionBrowserBarChartSeriesPartition(Map<List<? extends ExpressionBrowser.MetadataValue>, List<ExpressionBrowser.ExpressionTrackInfo>> valueToExpressionTrackInfosMap, List<List<? extends ExpressionBrowser.MetadataValue>> orderedValues) {
        this.valueToExpressionTrackInfosMap = valueToExpressionTrackInfosMap;
        this.orderedValues = orderedValues;
    }

    public List<ExpressionBrowser.ExpressionTrackInfo> getExpressionTrackInfos(List<? extends ExpressionBrowser.MetadataValue> metadataValues) {
        return valueToExpressionTrackInfosMap.get(metadataValues);
    }

    public List<List<? extends ExpressionBrowser.MetadataValue>> getOrderedValues() {
        return orderedValues;
    }

    /**
     * Counts distinct value combinations, not tracks.
     */
    public int getPartitionCount() {
        return valueToExpressionTrackInfosMap.size();
    }

    public static ExpressionBrowserBarChartSeriesPartition partition(ExpressionBrowser expressionBrowser, List<? extends ExpressionBrowser.MetadataGroup> groupBy) {
        List<ExpressionBrowser.ExpressionTrackInfo> expressionTrackInfos = expressionBrowser.getExpressionTrackInfos();
        MapOfLists<List<? extends ExpressionBrowser.MetadataValue>, ExpressionBrowser.ExpressionTrackInfo> valueToExpressionTrackInfos = MapOfLists.createEmpty();
        for (ExpressionBrowser.ExpressionTrackInfo expressionTrackInfo : expressionTrackInfos) {
            // Position i of the key holds the value for groupBy.get(i). An empty groupBy gives
            // every track the empty key, so all tracks fall into one partition.
            List<ExpressionBrowser.MetadataValue> values = new ArrayList<>(groupBy.size());
            for (ExpressionBrowser.MetadataGroup group : groupBy) {
                ExpressionBrowser.MetadataValue value = expressionTrackInfo.getMetadataValueForGroup(group);
                values.add(value);
            }
            // Tracks whose value lists are equal share a single entry.
            valueToExpressionTrackInfos.add(values, expressionTrackInfo);
        }

        Map<List<? extends ExpressionBrowser.MetadataValue>, List<ExpressionBrowser.ExpressionTrackInfo>> valueToExpressionTrackInfosMap = valueToExpressionTrackInfos.asMap();

        List<List<? extends ExpressionBrowser.MetadataValue>> orderedValues = getOrdered(valueToExpressionTrackInfosMap.keySet());

        return new ExpressionBrowserBarChartSeriesPartition(valueToExpressionTrackInfosMap, orderedValues);
    }

    // Orders the value combinations level by level, using the sorted order of the distinct values at each level.
    private static List<List<? extends ExpressionBrowser.MetadataValue>> getOrdered(Set<List<? extends ExpressionBrowser.MetadataValue>> metadataValuesSet) {
        // With no tracks there are no keys, so the result is empty and no level sets are built.
        if (metadataValuesSet.size() > 0) {

            // Any key can size the levels because every key built by partition has groupBy.size()
            // entries.
            List<? extends ExpressionBrowser.MetadataValue> any = metadataValuesSet.iterator().next();
            List<Set<ExpressionBrowser.MetadataValue>> perLevelDistinct = new ArrayList<>(any.size());
            for (int i = 0; i < any.size(); i++) {
                // Each level's set drops repeated values before sorting.
                perLevelDistinct.add(new LinkedHashSet<ExpressionBrowser.MetadataValue>());
            }

            for (List<? extends ExpressionBrowser.MetadataValue> metadataValues : metadataValuesSet) {
                for (int i = 0; i < metadataValues.size(); i++) {
                    Set<ExpressionBrowser.MetadataValue> distinct = perLevelDistinct.get(i);
                    distinct.add(metadataValues.get(i));
                }
            }

            List<List<ExpressionBrowser.MetadataValue>> perLevelSorted = new ArrayList<>();
            for (Set<ExpressionBrowser.MetadataValue> distinct : perLevelDistinct) {
                // Each level is sorted on its own, so a level's order does not depend on values at
                // other levels.
                List<ExpressionBrowser.MetadataValue> sorted = ExpressionBrowserMetadataValuesSorter.getSorted(distinct);
                perLevelSorted.add(sorted);
            }

            List<Map<ExpressionBrowser.MetadataValue, Integer>> perLevelRanks = new ArrayList<>();
            for (Collection<ExpressionBrowser.MetadataValue> sortedLevelValues : perLevelSorted) {
                Map<ExpressionBrowser.MetadataValue, Integer> rankMap = new HashMap<>();
                for (ExpressionBrowser.MetadataValue value : sortedLevelValues) {
                    // The map size before the put gives consecutive ranks: sorted [a, b, c] yields
                    // a=0, b=1, c=2.
                    rankMap.put(value, rankMap.size());
                }
                perLevelRanks.add(rankMap);
            }

            Comparator<List<? extends ExpressionBrowser.MetadataValue>> comparator = new MetadataValuesComparator(perLevelRanks);


            List<List<? extends ExpressionBrowser.MetadataValue>> ordered = new ArrayList<>(metadataValuesSet);
            // For example, if the sorter puts brain before liver and F before M, the keys
            // [liver,F], [brain,M] and [brain,F] end up as [brain,F], [brain,M], [liver,F].
            Collections.sort(ordered, comparator);

            return ordered;
        } else {
            return Collections.emptyList();
        }
    }

    // Compares value lists by the rank of their values, the first level taking precedence.
    private static class MetadataValuesComparator implements Comparator<List<? extends ExpressionBrowser.MetadataValue>> {

        private final List<Map<ExpressionBrowser.MetadataValue, Integer>> perLevelRanks;

        public MetadataValuesComparator(List<Map<ExpressionBrowser.MetadataValue, Integer>> perLevelRanks) {
            this.perLevelRanks = perLevelRanks;
        }

        @Override
        public int compare(List<? extends ExpressionBrowser.MetadataValue> o1, List<? extends ExpressionBrowser.MetadataValue> o2) {
            // The loop uses the length of o1 and indexes o2 the same way, which relies on all keys
            // having equal length, as keys from partition do.
            for (int i = 0; i < o1.size(); i++) {
                ExpressionBrowser.MetadataValue lhs = o1.get(i);
                ExpressionBrowser.MetadataValue rhs = o2.get(i);

                Map<ExpressionBrowser.MetadataValue, Integer> rankMap = perLevelRanks.get(i);
                // Unboxing needs a rank for every value, which holds here because the rank maps
                // were built from these same keys.
                int rank1 = rankMap.get(lhs);
                int rank2 = rankMap.get(rhs);
                int byRank = Integer.compare(rank1, rank2);
                if (byRank != 0) {
                    return byRank;
                }
            }

            return 0;
        }
    }
}
