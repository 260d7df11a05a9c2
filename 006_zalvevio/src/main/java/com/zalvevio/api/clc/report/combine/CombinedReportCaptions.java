/*
 * Holds the caption strings shared by combined reports for the report, report type and sample name
 * labels.
 */
package com.zalvevio.api.clc.report.combine;

public class CombinedReportCaptions
{
    public static final String REPORT_CAPTION = "Report";

    public static final String REPORT_TYPE_CAPTION = "Report type";

    public static final String SAMPLE_CAPTION = "Sample name";
}
