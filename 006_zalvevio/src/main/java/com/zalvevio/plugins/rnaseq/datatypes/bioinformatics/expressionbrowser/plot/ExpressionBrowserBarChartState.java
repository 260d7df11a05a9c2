/*
 * Builds, once in the constructor, everything a bar chart of expression values needs: one domain
 * item per selected feature, the sorted series, significance connections between series or between
 * top-level series groups, and a message saying why nothing can be shown. Series are either one
 * per expression track, nested into groups built from prefixes of their metadata values, or one
 * aggregated series per group when groups are collapsed. Statistical comparisons on the first
 * group-by property are filtered against the configured criteria into a map keyed by feature and
 * the two factor values. The connection builders then look up that map by pairing series names or
 * top-group names. All state is final and set in the constructor, and the getters hand out the
 * stored collections themselves.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.graphics.barchart.BarChartSeries;
import com.zalvevio.api.clc.graphics.barchart.BarChartSeriesGroup;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser;
import com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.ExpressionMetric;
import com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot.statcomp.StatisticalComparisonCriterion;
import com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot.statcomp.StatisticalComparisonCriterionMetric;
import com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot.statcomp.StatisticalComparisonsForBarChart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

class ExpressionBrowserBarChartState {
    private final List<ExpressionBrowserBarChartDomainItem> domainItems;
    private final List<BarChartSeries> series;
    private final Collection<ExpressionBrowserBarChartSeriesConnection> seriesConnections;
    private final Collection<ExpressionBrowserBarChartSeriesGroupConnection> seriesGroupConnections;
    /**
     * Null when the chart has something to show; otherwise the first reason found by the checks at
     * the end of the constructor.
     */
    private final String unavailableMessage;

    public ExpressionBrowserBarChartState(ExpressionBrowser expressionBrowser, ExpressionBrowserAsBarChartAccessor.Environment environment) {
        this.domainItems = createDomainItems(expressionBrowser, environment);
        // Domain items are built first because each series keeps the domain item list and resolves
        // a value by domain index through it.
        this.series = createSeries(expressionBrowser, environment, domainItems);

        // This map is empty when there are no statistical comparisons or no group-by property, and
        // in that case both connection collections stay empty.
        Map<ComparisonKey, List<StatisticalComparisonCriterion>> comparisonKeyToMatchingCriteria = createComparisonToMatchingCriteriaMap(environment);
        if (comparisonKeyToMatchingCriteria.size() > 0) {
            List<? extends ExpressionBrowser.MetadataGroup> groupBy = environment.getGroupBy();
            // With exactly one group-by property and collapsed groups, connections are matched by
            // series name. Every other case (several properties, or uncollapsed groups) matches by
            // the name of each series' top-level group.
            if (groupBy.size() == 1 && environment.isCollapseGroup()) {
                this.seriesConnections = createSeriesConnections(series, domainItems, comparisonKeyToMatchingCriteria);
                this.seriesGroupConnections = Collections.emptySet();
            } else {
                this.seriesConnections = Collections.emptySet();
                this.seriesGroupConnections = createSeriesGroupConnections(series, domainItems, comparisonKeyToMatchingCriteria);
            }
        } else {
            this.seriesConnections = Collections.emptySet();
            this.seriesGroupConnections = Collections.emptySet();
        }

        // Only one message is kept, checked in this order: no features, then no series, then no
        // finite value at all.
        if (domainItems.isEmpty()) {
            // For a feature title of "Genes" this gives "No genes selected".
            unavailableMessage = "No " + StringUtils.uncapitalize(ExpressionBrowserAsBarChartAccessor.getFeatureTitle(expressionBrowser)) + " selected";
        } else if (series.isEmpty()) {
            unavailableMessage = "No series to display";
        } else if (areAllMissingValues(expressionBrowser, environment)) {
            // Reached only when there are features and series but every metric value is NaN or
            // infinite.
            unavailableMessage = "No values for " + environment.getMetric().getCaption() + " available";
        } else {
            unavailableMessage = null;
        }
    }

    public List<ExpressionBrowserBarChartDomainItem> getDomainItems() {
        return domainItems;
    }

    public List<BarChartSeries> getSeries() {
        return series;
    }

    public Collection<ExpressionBrowserBarChartSeriesConnection> getSeriesConnections() {
        return seriesConnections;
    }

    public Collection<ExpressionBrowserBarChartSeriesGroupConnection> getSeriesGroupConnections() {
        return seriesGroupConnections;
    }

    public String getUnavailableMessage() {
        return unavailableMessage;
    }

    /**
     * Keeps the order of the environment's feature indices, including any duplicates, so domain
     * index i always refers to featureIndices[i].
     */
    private static List<ExpressionBrowserBarChartDomainItem> createDomainItems(ExpressionBrowser expressionBrowser, ExpressionBrowserAsBarChartAccessor.Environment environment) {
        int[] featureIndices = environment.getFeatureIndices();
        List<ExpressionBrowserBarChartDomainItem> result = new ArrayList<>(featureIndices.length);
        for (int featureIndex : featureIndices) {
            result.add(
                    new ExpressionBrowserBarChartDomainItem(expressionBrowser, featureIndex)
            );
        }
        return result;
    }

    private static List<BarChartSeries> createSeries(ExpressionBrowser expressionBrowser, ExpressionBrowserAsBarChartAccessor.Environment environment, List<ExpressionBrowserBarChartDomainItem> domainItems) {
        List<? extends ExpressionBrowser.MetadataGroup> groupBy = environment.getGroupBy();
        // The partition groups tracks by their values for the group-by properties. The
        // values-to-group map is shared by every lookup below, so each distinct value prefix gets
        // exactly one group object.
        ExpressionBrowserBarChartSeriesPartition partition = ExpressionBrowserBarChartSeriesPartition.partition(expressionBrowser, groupBy);
        List<List<? extends ExpressionBrowser.MetadataValue>> orderedValues = partition.getOrderedValues();
        Map<List<? extends ExpressionBrowser.MetadataValue>, ExpressionBrowserBarChartSeriesGroup> valuesToGroup = new HashMap<>();

        ExpressionMetric metric = environment.getMetric();
        List<BarChartSeries> result;
        boolean collapseGroup = environment.isCollapseGroup();
        if (collapseGroup) {
            if (groupBy.isEmpty()) {
                // Collapsing aggregates the tracks of each group into one series, which is
                // impossible without at least one grouping property.
                throw new IllegalStateException("A group property must be set when collapsing groups");
            }
            // One aggregated series per value tuple in the partition. Its parent group is the
            // group for the tuple without its last value, or null when only one property is used.
            result = new ArrayList<>(partition.getPartitionCount());
            for (List<? extends ExpressionBrowser.MetadataValue> groupValues : orderedValues) {
                List<ExpressionBrowser.ExpressionTrackInfo> expressionTrackInfos = partition.getExpressionTrackInfos(groupValues);
                ExpressionBrowserBarChartSeriesGroup groupForParent = getOrCreateParentGroupOrNull(groupValues, valuesToGroup);
                result.add(
                        new AggregatedExpressionDataBarChartSeries(groupValues, expressionTrackInfos, domainItems, metric, groupForParent));
            }
        } else {
            // The uncollapsed path makes one series per track, so the track count is the capacity.
            int expressionTrackInfoCount = expressionBrowser.getExpressionTrackInfos().size();
            result = new ArrayList<>(expressionTrackInfoCount);
            for (List<? extends ExpressionBrowser.MetadataValue> groupValues : orderedValues) {
                ExpressionBrowserBarChartSeriesGroup group;
                // With no group-by property the series carry no group at all, and the
                // group-connection builder would reject them.
                if (!groupBy.isEmpty()) {
                    group = getOrCreateGroup(groupValues, valuesToGroup);
                } else {
                    group = null;
                }
                List<ExpressionBrowser.ExpressionTrackInfo> expressionTrackInfos = partition.getExpressionTrackInfos(groupValues);
                for (ExpressionBrowser.ExpressionTrackInfo expressionTrackInfo : expressionTrackInfos) {
                    result.add(
                            new ExpressionDataBarChartSeries(expressionBrowser, expressionTrackInfo, domainItems, metric, group)
                    );
                }
            }
        }
        ExpressionBrowserBarChartSeriesOrderer seriesOrderer = environment.getSeriesOrderer();
        // Sorting happens last, so the series indices later used in connections refer to the
        // sorted positions.
        seriesOrderer.sort(result);
        return result;
    }

    /**
     * Memoised lookup that creates missing ancestors first. For values [A, X] with an empty map,
     * it creates group [A] with no parent, then [A, X] under it. A later [A, Y] reuses [A]. Keys
     * are compared as lists, so a subList view of [A] finds an entry stored under any other list
     * equal to [A].
     */
    private static ExpressionBrowserBarChartSeriesGroup getOrCreateGroup(List<? extends ExpressionBrowser.MetadataValue> groupValues, Map<List<? extends ExpressionBrowser.MetadataValue>,
            ExpressionBrowserBarChartSeriesGroup> map
    ) {
        ExpressionBrowserBarChartSeriesGroup group = map.get(groupValues);
        if (group != null) {
            return group;
        } else {
            ExpressionBrowserBarChartSeriesGroup parentGroup = getOrCreateParentGroupOrNull(groupValues, map);
            ExpressionBrowserBarChartSeriesGroup newGroup = new ExpressionBrowserBarChartSeriesGroup(groupValues, parentGroup);
            map.put(groupValues, newGroup);
            return newGroup;
        }
    }

    private static ExpressionBrowserBarChartSeriesGroup getOrCreateParentGroupOrNull(List<? extends ExpressionBrowser.MetadataValue> groupValues, Map<List<? extends ExpressionBrowser.MetadataValue>,
            ExpressionBrowserBarChartSeriesGroup> map
    ) {
        // A single value is already a top-level group, so it has no parent.
        if (groupValues.size() == 1) {
            return null;
        }
        // The parent of a tuple is the group for all of its values except the last one.
        List<? extends ExpressionBrowser.MetadataValue> head = groupValues.subList(0, groupValues.size() - 1);
        return getOrCreateGroup(head, map);
    }

    /**
     * Returns false at the first finite value over every track and selected feature. With no
     * tracks or no features it finds none and returns true.
     */
    private static boolean areAllMissingValues(ExpressionBrowser expressionBrowser, ExpressionBrowserAsBarChartAccessor.Environment environment) {
        int[] featureIndices = environment.getFeatureIndices();
        ExpressionMetric metric = environment.getMetric();
        List<ExpressionBrowser.ExpressionTrackInfo> expressionTracks = expressionBrowser.getExpressionTrackInfos();
        // Scans all tracks of the browser, not only those placed into series.
        for (ExpressionBrowser.ExpressionTrackInfo expressionTrack : expressionTracks) {
            for (int featureIndex : featureIndices) {
                double value = metric.getExpressionValue(expressionTrack, featureIndex);
                if (Double.isFinite(value)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Map<ComparisonKey, List<StatisticalComparisonCriterion>> createComparisonToMatchingCriteriaMap(
            ExpressionBrowserAsBarChartAccessor.Environment environment
    ) {
        int[] featureIndices = environment.getFeatureIndices();
        List<? extends ExpressionBrowser.MetadataGroup> groupBy = environment.getGroupBy();
        StatisticalComparisonsForBarChart statisticalComparisons = environment.getStatisticalComparisons();
        if (statisticalComparisons.isEmpty()) {
            return Collections.emptyMap();
        }

        if (groupBy.isEmpty()) {
            return Collections.emptyMap();
        }

        // For each statistical comparison, we want to draw from the lowest statistical comparison criterion that it matches
        // However, there are different metrics of measuring that literally, so we actually determine all matches per metric,
        // and then put the definitions in order.


        // we assume for now, that the domain axis is for the feature,
        // and the top level group of values is for the category axis.
        ExpressionBrowser.MetadataGroup topGroup = groupBy.get(0);
        // The result maps a comparison key to the matching criteria, in configuration order. At
        // most one criterion is kept per metric: the one with the lowest threshold that the value
        // still beats.
        List<? extends ExpressionBrowser.StatisticalComparisonInfo> statComparisonInfos = statisticalComparisons.getStatisticalComparisons();
        List<? extends StatisticalComparisonCriterion> criteria = statisticalComparisons.getCriteria();
        Map<ComparisonKey, Map<StatisticalComparisonCriterionMetric, StatisticalComparisonCriterion>> keyToPerMetricLowestMatch = new HashMap<>();
        for (ExpressionBrowser.StatisticalComparisonInfo statCompInfo : statComparisonInfos) {
            // Comparisons on any factor other than the first grouping property cannot be drawn
            // between the outermost groups.
            if (!topGroup.getName().equals(statCompInfo.getFactor())) {
                // irrelevant; the top row is not for this top level group
                continue;
            }
            Pair<String, String> pairwiseFactorValues = statCompInfo.getPairwiseFactorValues();
            // Only comparisons that name two factor values can become a connection between two
            // bars or groups.
            if (pairwiseFactorValues == null) {
                continue;
            }
            String lhsFactorValue = pairwiseFactorValues.left();
            String rhsFactorValue = pairwiseFactorValues.right();

            for (StatisticalComparisonCriterion criterion : criteria) {
                StatisticalComparisonCriterionMetric statCompMetric = criterion.getMetric();
                // Each feature is tested separately, because the feature index is part of the key.
                for (int featureIndex : featureIndices) {
                    double value = getValue(statCompInfo, featureIndex, statCompMetric);
                    double threshold = criterion.getThreshold();

                    // Strictly below the threshold: a value equal to the threshold does not match.
                    if (value < threshold) {
                        // Stored under both orders of the factor values, because the connection
                        // builders look up only (earlier, later) in chart order, and that order
                        // may be either one.
                        ComparisonKey[] keys = {new ComparisonKey(featureIndex, lhsFactorValue, rhsFactorValue), new ComparisonKey(featureIndex, rhsFactorValue, lhsFactorValue)};
                        for (ComparisonKey key : keys) {
                            Map<StatisticalComparisonCriterionMetric, StatisticalComparisonCriterion> lowestMatchPerMetric = keyToPerMetricLowestMatch.get(key);
                            if (lowestMatchPerMetric == null) {
                                lowestMatchPerMetric = new HashMap<>();
                                keyToPerMetricLowestMatch.put(key, lowestMatchPerMetric);
                            }
                            StatisticalComparisonCriterion prevBest = lowestMatchPerMetric.get(statCompMetric);
                            // Keeps the lowest matching threshold per metric. Example: P_VALUE
                            // criteria at 0.05 and 0.01 with a value of 0.003 both match, and 0.01
                            // wins. A value of 0.02 keeps only 0.05. On equal thresholds the
                            // criterion met first in configuration order stays.
                            if (prevBest == null || prevBest.getThreshold() > threshold) {
                                lowestMatchPerMetric.put(statCompMetric, criterion);
                            }
                        }
                    }
                }
            }
        }
        // Turns the per-metric winners into one list per key.
        Map<ComparisonKey, List<StatisticalComparisonCriterion>> keyToOrdered = new HashMap<>();
        for (Map.Entry<ComparisonKey, Map<StatisticalComparisonCriterionMetric, StatisticalComparisonCriterion>> keyAndPerMetricLowestMatch : keyToPerMetricLowestMatch.entrySet()) {
            ComparisonKey key = keyAndPerMetricLowestMatch.getKey();
            Map<StatisticalComparisonCriterionMetric, StatisticalComparisonCriterion> lowestMatchPerMetric = keyAndPerMetricLowestMatch.getValue();
            Collection<StatisticalComparisonCriterion> lowestValues = lowestMatchPerMetric.values();
            List<StatisticalComparisonCriterion> ordered;
            if (lowestValues.size() == 1) {
                ordered = Collections.singletonList(lowestValues.iterator().next());
            } else {
                // put in configuration order of the criteria.
                ordered = new ArrayList<>(lowestValues.size());
                // Walking the configured criteria restores their order. For criteria c0, c1, c2
                // with winners c2 (one metric) and c0 (another), the list is [c0, c2].
                for (StatisticalComparisonCriterion criterion : criteria) {
                    if (lowestValues.contains(criterion)) {
                        ordered.add(criterion);
                    }
                }
            }
            keyToOrdered.put(key, ordered);
        }
        return keyToOrdered;
    }

    /**
     * Maps the criterion metric to the matching per-feature p-value of the comparison. Any other
     * constant throws IllegalArgumentException.
     */
    private static double getValue(ExpressionBrowser.StatisticalComparisonInfo info, int featureIndex, StatisticalComparisonCriterionMetric statCompMetric) {
        switch (statCompMetric) {
            case P_VALUE:
                return info.getPValue(featureIndex);

            case FDR_P_VALUE:
                return info.getFdrPValue(featureIndex);

            case BONFERRONI:
                return info.getBonferroniPValue(featureIndex);

            default:
                throw new IllegalArgumentException("Unexpected metric " + statCompMetric);
        }
    }

    /**
     * For every domain item and every pair of series with lhs index below rhs index, it looks up
     * the key built from the two series names. It adds one connection per matching criterion,
     * carrying the domain index and both series indices. With n series that is n(n-1)/2 lookups
     * per domain item, and only series whose names equal factor values can match.
     */
    private static Collection<ExpressionBrowserBarChartSeriesConnection> createSeriesConnections(List<BarChartSeries> series,
                                                                                                 List<ExpressionBrowserBarChartDomainItem> domainItems,
                                                                                                 Map<ComparisonKey, List<StatisticalComparisonCriterion>> comparisonKeyToMatchingCriteria
    ) {
        Collection<ExpressionBrowserBarChartSeriesConnection> result = new ArrayList<>();
        for (int domainItemIndex = 0; domainItemIndex < domainItems.size(); domainItemIndex++) {
            ExpressionBrowserBarChartDomainItem domainItem = domainItems.get(domainItemIndex);
            int featureIndex = domainItem.getFeatureIndex();
            for (int lhsSeriesIndex = 0; lhsSeriesIndex < series.size(); lhsSeriesIndex++) {
                BarChartSeries lhsSeries = series.get(lhsSeriesIndex);
                String lhsFactorValue = lhsSeries.getName();
                for (int rhsSeriesIndex = lhsSeriesIndex + 1; rhsSeriesIndex < series.size(); rhsSeriesIndex++) {
                    BarChartSeries rhsSeries = series.get(rhsSeriesIndex);
                    String rhsFactorValue = rhsSeries.getName();

                    ComparisonKey key = new ComparisonKey(featureIndex, lhsFactorValue, rhsFactorValue);
                    List<StatisticalComparisonCriterion> matchingCriteria = comparisonKeyToMatchingCriteria.get(key);
                    if (matchingCriteria != null) {
                        for (StatisticalComparisonCriterion criterion : matchingCriteria) {
                            ExpressionBrowserBarChartSeriesConnection connection = new ExpressionBrowserBarChartSeriesConnection(
                                    criterion, domainItemIndex, lhsSeriesIndex, rhsSeriesIndex
                            );
                            result.add(connection);
                        }
                    }
                }
            }
        }
        return result;
    }

    private static Collection<ExpressionBrowserBarChartSeriesGroupConnection> createSeriesGroupConnections(List<BarChartSeries> series,
                                                                                                           List<ExpressionBrowserBarChartDomainItem> domainItems,
                                                                                                           Map<ComparisonKey, List<StatisticalComparisonCriterion>> comparisonKeyToMatchingCriteria
    ) {
        // Collects distinct top-level groups in the order their first series appears in the sorted
        // list. The insertion-ordered set makes that order stable, and the group index pairs below
        // depend on it.
        Set<BarChartSeriesGroup> topGroupsDistinct = new LinkedHashSet<>();
        for (BarChartSeries s : series) {
            BarChartSeriesGroup group = s.getGroup();
            if (group == null) {
                // Group connections need every series to sit in a group, so a series without one
                // is an error.
                throw new IllegalStateException("Series " + s + " had no group");
            }
            BarChartSeriesGroup topGroup = getTopGroup(group);
            topGroupsDistinct.add(topGroup);
        }
        List<BarChartSeriesGroup> topGroups = new ArrayList<>(topGroupsDistinct);

        Collection<ExpressionBrowserBarChartSeriesGroupConnection> result = new ArrayList<>();
        for (int domainItemIndex = 0; domainItemIndex < domainItems.size(); domainItemIndex++) {
            ExpressionBrowserBarChartDomainItem domainItem = domainItems.get(domainItemIndex);
            int featureIndex = domainItem.getFeatureIndex();
            // Pairs each top group with every later one, by the same scheme as the series pairs,
            // and matches on group names.
            for (int lhsGroupIndex = 0; lhsGroupIndex < topGroups.size(); lhsGroupIndex++) {
                BarChartSeriesGroup lhsTopGroup = topGroups.get(lhsGroupIndex);
                String lhsFactorValue = lhsTopGroup.getName();
                for (int rhsGroupIndex = lhsGroupIndex + 1; rhsGroupIndex < topGroups.size(); rhsGroupIndex++) {
                    BarChartSeriesGroup rhsTopGroup = topGroups.get(rhsGroupIndex);
                    String rhsFactorValue = rhsTopGroup.getName();

                    ComparisonKey key = new ComparisonKey(featureIndex, lhsFactorValue, rhsFactorValue);
                    List<StatisticalComparisonCriterion> matchingCriteria = comparisonKeyToMatchingCriteria.get(key);
                    if (matchingCriteria != null) {
                        for (StatisticalComparisonCriterion criterion : matchingCriteria) {
                            ExpressionBrowserBarChartSeriesGroupConnection connection = new ExpressionBrowserBarChartSeriesGroupConnection(
                                    criterion, domainItemIndex, lhsTopGroup, rhsTopGroup
                            );
                            result.add(connection);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Follows parent links until a group has no parent, so it assumes the parent chain ends.
     */
    private static BarChartSeriesGroup getTopGroup(BarChartSeriesGroup group) {
        BarChartSeriesGroup parentGroup = group.getParentGroup();
        if (parentGroup == null) {
            return group;
        }
        return getTopGroup(parentGroup);
    }

    /**
     * Key for a comparison of two factor values on one feature. Direction matters: (f, A, B) and
     * (f, B, A) are different keys, which is why the criteria map stores both.
     */
    private static class ComparisonKey {
        private final int featureIndex;
        private final String lhsFactorValue;
        private final String rhsFactorValue;

        public ComparisonKey(int featureIndex, String lhsFactorValue, String rhsFactorValue) {
            this.featureIndex = featureIndex;
            this.lhsFactorValue = lhsFactorValue;
            this.rhsFactorValue = rhsFactorValue;
        }

        @Override
        public int hashCode() {
            return Objects.hash(featureIndex, lhsFactorValue, rhsFactorValue);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ComparisonKey) {
                ComparisonKey that = (ComparisonKey) obj;
                return this.featureIndex == that.featureIndex &&
                        this.lhsFactorValue.equals(that.lhsFactorValue) &&
                        this.rhsFactorValue.equals(that.rhsFactorValue);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return "For feature " + featureIndex + ": " + lhsFactorValue + " vs " + rhsFactorValue;
        }
    }
}
