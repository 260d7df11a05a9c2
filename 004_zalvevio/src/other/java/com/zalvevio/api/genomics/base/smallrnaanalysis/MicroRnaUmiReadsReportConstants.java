/*
 * Holds report tags, table captions and column names for miRNA UMI reads reports, plus factories
 * for the number formats used with them. Each factory call returns a new NumberFormat for the
 * default locale, and java.text formats are not thread-safe.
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
	
	/**
	 * Formats and parses whole numbers, rounding any fraction when formatting.
	 */
	public static NumberFormat getIntFormatter() {
		return NumberFormat.getIntegerInstance();
	}

	public static NumberFormat getPercentageFormatter() {
		// The percent instance multiplies by 100; with two fixed fraction digits 0.5 formats as
		// "50.00%" in an English locale.
		NumberFormat format = NumberFormat.getPercentInstance();
		format.setMinimumFractionDigits(2);
		format.setMaximumFractionDigits(2);
		return format;
	}
	
	public static NumberFormat getDoubleFormatter() {
		// Always shows exactly two fraction digits, so 2 formats as "2.00" in an English locale.
		NumberFormat format = NumberFormat.getInstance();
		format.setMinimumFractionDigits(2);
		format.setMaximumFractionDigits(2);
		return format;
	}
}
