/*
 * Fixed captions and number formats used for miRNA UMI read reports. The tag constants name whole
 * report sections, and the TABLE_ constants name table captions and columns. Each formatter method
 * builds a new NumberFormat on every call, so a caller can change or use its copy without
 * affecting others.
 */
package com.zalvevio.api.genomics.base.smallrnaanalysis;

import java.text.NumberFormat;

public class MicroRnaUmiReadsReportConstants {

    public static final String SUMMARY_TAG = "miRNA UMI Reads Summmary";
    public static final String GROUP_SUMMARY_TAG = "miRNA UMI Reads Group Summmary";
    public static final String READ_QUALITY_TAG = "miRNA UMI Reads Read Quality";

    public static final String TABLE_CAPTION_UMI_GROUPS = "UMI groups";
    public static final String TABLE_CAPTION_MAXIMUM_UMI_GROUP_SIZE = "Maximum UMI group size";
    public static final String TABLE_CAPTION_MINIMUM_UMI_GROUP_SIZE = "Minimum UMI group size";
    public static final String TABLE_CAPTION_MEDIAN_UMI_GROUP_SIZE = "Median UMI group size";
    public static final String TABLE_CAPTION_AVERAGE_UMI_GROUP_SIZE = "Average UMI group size";

    public static final String TABLE_CAPTION_MERGED_UMI_GROUPS = "Merged UMI groups";
    public static final String TABLE_COLUMN_PCT_SINGLETON_GROUPS = "% of groups that are singletons";
    public static final String TABLE_COLUMN_AVG_Q_UMI_READS = "Average Q score for UMI reads";


    public static NumberFormat getIntFormatter() {
	// Uses the default locale, so grouping separators in output and in accepted input follow that
	// locale.
	return NumberFormat.getIntegerInstance();
    }

    /**
     * Fixed at two decimals and scaled by 100, so 0.1234 formats as "12.34%" in an English locale.
     */
    public static NumberFormat getPercentageFormatter() {
	final NumberFormat percFormatter = NumberFormat.getPercentInstance();
	percFormatter.setMinimumFractionDigits(2);
	percFormatter.setMaximumFractionDigits(2);
	return percFormatter;
    }

    /**
     * Always shows exactly two decimals, so 3.14159 becomes "3.14" and 2 becomes "2.00".
     */
    public static NumberFormat getDoubleFormatter() {
	final NumberFormat doubleFormatter = NumberFormat.getInstance();
	doubleFormatter.setMinimumFractionDigits(2);
	doubleFormatter.setMaximumFractionDigits(2);
	return doubleFormatter;
    }




}
