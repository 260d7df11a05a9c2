/*
 * Contract for the comparisons and criteria of a bar chart. isEmpty treats the pair as empty when
 * either list is empty, so comparisons without any criterion still count as empty.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot.statcomp;

import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser;

import java.util.List;

public interface StatisticalComparisonsForBarChart {

    List<? extends ExpressionBrowser.StatisticalComparisonInfo> getStatisticalComparisons();

    List<? extends StatisticalComparisonCriterion> getCriteria();

    default boolean isEmpty() {
        return getStatisticalComparisons().isEmpty() || getCriteria().isEmpty();
    }
}
