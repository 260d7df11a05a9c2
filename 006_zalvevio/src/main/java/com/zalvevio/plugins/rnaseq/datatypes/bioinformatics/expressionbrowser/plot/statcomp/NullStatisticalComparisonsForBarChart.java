/*
 * Null-object form of the bar-chart comparisons: both getters return empty immutable lists and
 * isEmpty answers true without consulting them. The shared NULL_INSTANCE can stand in wherever a
 * value is required but there is nothing to compare.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot.statcomp;

import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser;

import java.util.Collections;
import java.util.List;

public class NullStatisticalComparisonsForBarChart implements StatisticalComparisonsForBarChart {

    public static final StatisticalComparisonsForBarChart NULL_INSTANCE = new NullStatisticalComparisonsForBarChart();

    @Override
    public List<? extends ExpressionBrowser.StatisticalComparisonInfo> getStatisticalComparisons() {
        return Collections.emptyList();
    }

    @Override
    public List<? extends StatisticalComparisonCriterion> getCriteria() {
        return Collections.emptyList();
    }

    @Override
    public boolean isEmpty() {
        return true;
    }
}
