/*
 * Holds the parameter keys, labels, descriptions, defaults and allowed ranges for merging
 * clonotypes, grouped by setting: merging on similar CDR3, the count ratio, error limits, low
 * quality handling, merging clonotypes without a C segment, and reporting. The _MIN, _MAX and
 * _DEFAULT constants give each numeric setting its range and starting value, while the KEY, LABEL
 * and DESCRIPTION strings name and explain it.
 */
package com.zalvevio.api.genomics.base.immune.merge;

public class ImmuneRepertoireMergeParameterConstants {
    public static final String CDR3_MERGING_GROUP_LABEL = "CDR3 merging";
    
    public static final String MERGE_CDR3_KEY = "merge-similar-cdr3";
    public static final String MERGE_CDR3_LABEL = "Merge clonotypes with similar CDR3";
    public static final String MERGE_CDR3_DESCRIPTION = "Merge clonotypes with slightly varying CDR3 into otherwise "
            + "equal clonotypes. Note that clontypes with different CDR3s can have different Ds.";
    public static final boolean MERGE_CDR3_DEFAULT = true;
    
    /**
     * The count ratio bounds work like this: at the minimum of 1.0 a clonotype may qualify against
     * one of equal count, and with the default 4.0 a clonotype of count 10 only qualifies against
     * one of count 40 or more.
     */
    public static final double MIN_COUNT_RATIO_MIN = 1.0;
    public static final double MIN_COUNT_RATIO_MAX = Double.MAX_VALUE;
    public static final double MIN_COUNT_RATIO_DEFAULT = 4.0;
    public static final String MIN_CLUSTER_RATIO_KEY = "min-cluster-ratio";
    public static final String MIN_WEIGHT_RATIO_KEY = "min-ratio";
    public static final String MIN_WEIGHT_RATIO_LABEL = "Minimum count ratio";
    public static final String MIN_WEIGHT_RATIO_DESCRIPTION = "Two clonotypes will be considered for merging only if "
            + "the larger clonotype has a count of at least this value times the count of the smaller clonotype.";
    
    /**
     * The CDR3 error limit may range from 0 to 3 and starts at 1.
     */
    public static final int MAX_ERRORS_MIN = 0;
    public static final int MAX_ERRORS_MAX = 3;
    public static final int MAX_ERRORS_DEFAULT = 1;
    public static final String MAX_ERRORS_CLUSTERING_KEY = "max-errors-clustering";
    public static final String MAX_ERRORS_KEY = "max-errors";
    public static final String MAX_ERRORS_LABEL = "Maximum errors";
    public static final String MAX_ERRORS_DESCRIPTION = "Maximum number of errors allowed in the CDR3.";
    
    public static final double LOW_QUAL_DIFFERENCE_THRESHOLD_MIN = 0.0;
    /**
     * This is a boxed Double so that it can hold null, unlike the primitive bounds of the other
     * settings.
     */
    public static final Double LOW_QUAL_DIFFERENCE_THRESHOLD_MAX = null;
    public static final double LOW_QUAL_DIFFERENCE_THRESHOLD_DEFAULT = 1.0;
    public static final String LOW_QUAL_DIFFERENCE_THRESHOLD_LABEL = "Low quality difference threshold";
    public static final String LOW_QUAL_DIFFERENCE_THRESHOLD_DESCRIPTION = "Positions where the average quality is "
            + "this number of standard deviations below the mean are considered low quality when merging.";

    /**
     * The extra low quality error limit ranges from 0 to 5 and starts at 3, counted on top of the
     * CDR3 error limit above.
     */
    public static final int MAX_LOW_QUAL_ERRORS_MIN = 0;
    public static final int MAX_LOW_QUAL_ERRORS_MAX = 5;
    public static final int MAX_LOW_QUAL_ERRORS_DEFAULT = 3;
    public static final String MAX_LOW_QUAL_ERRORS_LABEL = "Maximum additional low quality errors";
    public static final String MAX_LOW_QUAL_ERRORS_DESCRIPTION = "Maximum additional errors allowed in low quality "
            + "positions when merging.";
    
    public static final String MERGE_MISSING_C_KEY = "merge-missing-c";
    public static final String MERGE_MISSING_C_LABEL = "Merge clonotypes without C segment";
    public static final String MERGE_MISSING_C_DESCRIPTION = "Merge clonotypes missing C segments into otherwise equal "
            + "clonotypes with C segments.";
    public static final boolean MERGE_MISSING_C_DEFAULT = true;
    
    public static final String MIN_WEIGHT_C_KEY = "min-weight-c";
    public static final String MIN_WEIGHT_C_LABEL = "Minimum count for clonotypes with C segment";
    public static final String MIN_WEIGHT_C_DESCRIPTION = "Only clonotypes with C segments and a count larger than "
            + "or equal to this can merge with clonotypes with a higher count";
    /**
     * With the default 10, a clonotype with a C segment and a count of 9 may not merge with a
     * higher-count clonotype, while one with a count of 10 may.
     */
    public static final int MIN_WEIGHT_C_DEFAULT = 10;
    
    public static final String CREATE_REPORT_KEY = "report";
    public static final String CREATE_REPORT_LABEL = "Create report";
    public static final String CREATE_REPORT_DESCRIPTION = "Create a report summarizing the clonotypes collapsed";
    public static final boolean CREATE_REPORT_DEFAULT = true;
}
