/*
 * Describes one significance criterion as an indicator, a metric and a threshold, and renders it
 * as text: the indicator, " = ", the metric caption, "<" and the threshold. Criteria are matched
 * with isSameAs rather than equals. isAllSameAs applies that match position by position to two
 * ordered lists.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot.statcomp;

import com.zalvevio.api.clc.util.string.NumberFormatTools;

import java.util.List;

public class StatisticalComparisonCriterion {

    public static final String OPERATOR_STRING = "<";
    public static final int SIGNIFICANT_DIGITS = 2;

    private final String indicator;
    private final StatisticalComparisonCriterionMetric metric;
    private final double threshold;

    public StatisticalComparisonCriterion(String indicator, StatisticalComparisonCriterionMetric metric, double threshold) {
        this.indicator = indicator;
        this.metric = metric;
        this.threshold = threshold;
    }

    public String getIndicator() {
        return indicator;
    }

    public StatisticalComparisonCriterionMetric getMetric() {
        return metric;
    }

    public double getThreshold() {
        return threshold;
    }

    public String getDescription() {
        return metric.getCaption() + " " + OPERATOR_STRING + " " + NumberFormatTools.formatDecimal(threshold, SIGNIFICANT_DIGITS);
    }

    public boolean isSameAs(StatisticalComparisonCriterion that) {
        // The indicator is compared by string content and the metric by reference. The threshold
        // uses exact double equality, so a NaN threshold never matches, not even itself.
        return this.indicator.equals(that.indicator) && this.metric == that.metric && this.threshold == that.threshold;
    }

    @Override
    public String toString() {
        return getIndicator() + " = " + getDescription();
    }

    public static boolean isAllSameAs(List<? extends StatisticalComparisonCriterion> lhsList, List<? extends StatisticalComparisonCriterion> rhsList) {
        // Order matters: [A, B] against [B, A] gives false. Two empty lists give true.
        if(lhsList.size() != rhsList.size()) {
            return false;
        }
        for (int i = 0; i < lhsList.size(); i++) {
            StatisticalComparisonCriterion lhs = lhsList.get(i);
            StatisticalComparisonCriterion rhs = rhsList.get(i);
            if(!lhs.isSameAs(rhs)) {
                return false;
            }
        }
        return true;
    }
}
