package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot.statcomp;

/**
 * The p-value of a statistical comparison that a criterion compares with its threshold.
 */
public enum StatisticalComparisonCriterionMetric {
    /** The p-value as computed. */
    P_VALUE("P-value"),
    /** The p-value corrected for the false discovery rate. */
    FDR_P_VALUE("FDR p-value"),
    /** The Bonferroni corrected p-value. */
    BONFERRONI("Bonferroni");

    private final String caption;

    StatisticalComparisonCriterionMetric(String caption) {
        this.caption = caption;
    }

    /**
     * @return the name shown for the metric, the same as the name of its column in statistical
     *         comparison tables
     */
    public String getCaption() {
        return caption;
    }
}
