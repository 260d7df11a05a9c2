/*
 * Fixed header labels for summary statistic columns: minimum, median, maximum, mean, standard
 * deviation and mode.
 */
package com.zalvevio.api.genomics.base.immune.compare;

public class SummaryStatisticsHeaders {

    public static final String MINIMUM = "Minimum";
    public static final String MEDIAN = "Median";
    public static final String MAXIMUM = "Maximum";
    public static final String MEAN = "Mean";
    public static final String STANDARD_DEVIATION = "Standard deviation";
    public static final String MODE = "Mode";
}
