/*
 * Caption and registry key for the quality control summary section.
 */
package com.zalvevio.genomics.base.algo.samplereport;

public class SampleSummarySectionConstants {

    public static final String QC_CAPTION = "Quality control";
    public static final String QC_SUMMARY_KEY = "sample.report.qc.summary.section";
}
