/*
 * Holds a fixed pair of lists for a bar chart, the statistical comparisons and their criteria,
 * exactly as given to the constructor. The getters return those same lists. Neither list is copied
 * or checked for null. Emptiness comes from the interface default, which is true when either list
 * is empty.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot.statcomp;

import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser;

import java.util.List;

public class DefaultStatisticalComparisonsForBarChart implements StatisticalComparisonsForBarChart {

    private final List<? extends ExpressionBrowser.StatisticalComparisonInfo> statisticalComparisons;
    private final List<? extends StatisticalComparisonCriterion> criteria;

    public DefaultStatisticalComparisonsForBarChart(List<? extends ExpressionBrowser.StatisticalComparisonInfo> statisticalComparisons, List<? extends StatisticalComparisonCriterion> criteria) {
        this.statisticalComparisons = statisticalComparisons;
        this.criteria = criteria;
    }

    @Override
    public List<? extends ExpressionBrowser.StatisticalComparisonInfo> getStatisticalComparisons() {
        return statisticalComparisons;
    }

    @Override
    public List<? extends StatisticalComparisonCriterion> getCriteria() {
        return criteria;
    }
}
