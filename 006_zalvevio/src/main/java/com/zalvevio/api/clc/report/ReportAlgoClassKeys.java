package com.zalvevio.api.clc.report;

/**
 * Algorithms related to report types
 */
public class ReportAlgoClassKeys {

    /** The algorithm to set the report type */
    public static final String SET_REPORT_TYPE = "set_report_type";

    /** The algorithm to create a sample report */
    public static final String SAMPLE_REPORT = "create_sample_report";

    /** The algorithm to combine reports */
    public static final String COMBINE_REPORTS = "combine_reports";
}
