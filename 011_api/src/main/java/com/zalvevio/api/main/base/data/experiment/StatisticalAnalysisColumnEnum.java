/*
 * Declares the Double-typed result columns that a statistical analysis can produce, as a fixed set
 * of static instances of a CustomColumnEnum subclass. The constructor is private, so no other
 * instances can exist. Each constant passes an id, a display name, a description and Double.class
 * to the superclass. Name and description are the same text for every constant except BONFERRONI,
 * whose description spells out that it is a corrected p-value.
 */
package com.zalvevio.api.main.base.data.experiment;

/**
 * Helper class to avoid lots of static declarations for the statistical columns.
 */
public final class StatisticalAnalysisColumnEnum <T> extends CustomColumnEnum<T> {
    // Statistical columns
    public static final StatisticalAnalysisColumnEnum<Double> GROUP_MEAN_DIFFERENCE =
            new StatisticalAnalysisColumnEnum<Double>("GROUP_MEAN_DIFFERENCE", "Difference", "Difference", Double.class);
    /**
     * Difference and fold change each come in plain, weighted, proportions and weighted
     * proportions forms, and every form is its own constant with its own id.
     */
    public static final StatisticalAnalysisColumnEnum<Double> WEIGHTED_GROUP_MEAN_DIFFERENCE =
            new StatisticalAnalysisColumnEnum<Double>("WEIGHTED_GROUP_MEAN_DIFFERENCE", "Weighted difference",
            "Weighted difference", Double.class);
    public static final StatisticalAnalysisColumnEnum<Double>  PROPORTIONS_GROUP_MEAN_DIFFERENCE = 
            new StatisticalAnalysisColumnEnum<Double>("PROPORTIONS_GROUP_MEAN_DIFFERENCE", "Proportions difference",
            "Proportions difference", Double.class);
    public static final StatisticalAnalysisColumnEnum<Double> WEIGHTED_PROPORTIONS_GROUP_MEAN_DIFFERENCE =
            new StatisticalAnalysisColumnEnum<Double>("WEIGHTED_PROPORTIONS_GROUP_MEAN_DIFFERENCE", "Weighted proportions difference",
            "Weighted proportions difference", Double.class);
    public static final StatisticalAnalysisColumnEnum<Double> GROUP_MEAN_RATIOS =
            new StatisticalAnalysisColumnEnum<Double>("WEIGHTED_GROUP_MEAN_RATIOS", "Ratio",
            "Ratio", Double.class);
    public static final StatisticalAnalysisColumnEnum<Double> WEIGHTED_GROUP_MEAN_RATIOS =
            new StatisticalAnalysisColumnEnum<Double>("GROUP_MEAN_RATIOS", "Weighted ratio", "Weighted ratio",
            Double.class);
    public static final StatisticalAnalysisColumnEnum<Double> MAX_GROUP_MEANS_RATIOS =
            new StatisticalAnalysisColumnEnum<Double>("MAX_GROUP_MEANS_RATIOS", "Max ratio", "Max ratio",
            Double.class);
    public static final StatisticalAnalysisColumnEnum<Double> GROUP_MEAN_FOLD_CHANGE =
            new StatisticalAnalysisColumnEnum<Double>("GROUP_MEAN_FOLD_CHANGE", "Fold change", "Fold change",
            Double.class);
    public static final StatisticalAnalysisColumnEnum<Double> WEIGHTED_GROUP_MEAN_FOLD_CHANGE =
            new StatisticalAnalysisColumnEnum<Double>("WEIGHTED_GROUP_MEAN_FOLD_CHANGE", "Weighted fold change",
            "Weighted fold change", Double.class);
    public static final StatisticalAnalysisColumnEnum<Double> PROPORTIONS_GROUP_MEAN_FOLD_CHANGE = 
            new StatisticalAnalysisColumnEnum<Double>("PROPORTIONS_GROUP_MEAN_FOLD_CHANGE", "Proportions fold change",
            "Proportions fold change", Double.class);
    public static final StatisticalAnalysisColumnEnum<Double> WEIGHTED_PROPORTIONS_GROUP_MEAN_FOLD_CHANGE = 
            new StatisticalAnalysisColumnEnum<Double>("WEIGHTED_PROPORTIONS_GROUP_MEAN_FOLD_CHANGE", "Weighted proportions fold change",
            "Weighted proportions fold change", Double.class);
    public static final StatisticalAnalysisColumnEnum<Double> MAX_GROUP_MEANS_FOLD_CHANGE =
            new StatisticalAnalysisColumnEnum<Double>("MAX_GROUP_MEANS_FOLD_CHANGE", "Max fold change", "Max fold change",
            Double.class);
    /**
     * Users see this column labelled "Max difference".
     */
    public static final StatisticalAnalysisColumnEnum<Double> RANGE_GROUP_MEANS =
            new StatisticalAnalysisColumnEnum<Double>("RANGE_GROUP_MEANS", "Max difference", "Max difference",
            Double.class);
    public static final StatisticalAnalysisColumnEnum<Double> TEST_STATISTICS =
            new StatisticalAnalysisColumnEnum<Double>("TEST_STATISTICS", "Test statistic", "Test statistic",
            Double.class);
    public static final StatisticalAnalysisColumnEnum<Double> P_VALUE =
            new StatisticalAnalysisColumnEnum<Double>("P_VALUE", "P-value", "P-value",
            Double.class);
    public static final StatisticalAnalysisColumnEnum<Double> BONFERRONI =
            new StatisticalAnalysisColumnEnum<Double>("BONFERRONI", "Bonferroni", "Bonferroni corrected p-value",
            Double.class);
    public static final StatisticalAnalysisColumnEnum<Double> FDR  = 
            new StatisticalAnalysisColumnEnum<Double>("FDR", "FDR p-value correction", "FDR p-value correction",
            Double.class);
    // End of Statistical columns
    
     private StatisticalAnalysisColumnEnum(String id, String name, String description, Class<T> type) {
        // The Class<T> argument has to match T, and the compiler enforces this for each constant,
        // so reading through any of these keys gives Double values.
        super(id, name, description, type);
    }
}
