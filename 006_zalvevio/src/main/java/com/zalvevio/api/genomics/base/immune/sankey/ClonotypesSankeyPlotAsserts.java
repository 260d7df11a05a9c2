package com.zalvevio.api.genomics.base.immune.sankey;

/**
 * Each method stands for one rule of the Sankey plot setup, and its documentation states that
 * rule.
 */
public class ClonotypesSankeyPlotAsserts {
    /**
     * Stacking should only be allowed if the mode is {@link ClonotypesSankeyPlotElementMode#GROUP_VALUE}
     * and the dimension is {@link ClonotypesSankeyPlotDimension#SAMPLES}
     */
    public static void assertCanOnlyDoStacksForGroupValueBySample() {
    }

    /**
     * The {@link ClonotypesSankeyPlotSortOrder} order should be automatically changed if the group value caption
     * is changed (i.e. the set of group values may change).
     */
    public static void assertSortStacksForGroupValue() {
    }
}
