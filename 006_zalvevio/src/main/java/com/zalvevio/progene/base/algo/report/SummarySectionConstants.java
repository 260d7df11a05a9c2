package com.zalvevio.progene.base.algo.report;

/**
 * Constants for the Summary section and its known subsections.
 *
 */
public class SummarySectionConstants {

    /** Caption of the summary section. */
    public static final String SUMMARY_CAPTION = "Summary";

    /** Identifier for builder for summary section. */
    public static final String SUMMARY_KEY = "combined.summary";

    /** Caption for the outliers section/subsection. */
    public static final String OUTLIERS_CAPTION = "Outliers";

    /** Identifier for builder for outliers summary. */
    public static final String OUTLIERS_KEY = "combined.summary.outliers.section";

    /** Caption for the problem items section/subsection. */
    public static final String PROBLEMS_CAPTION = "Problems";

    /** Identifier for builder for problems summary. */
    public static final String PROBLEMS_KEY = "combined.summary.problems.section";
}
