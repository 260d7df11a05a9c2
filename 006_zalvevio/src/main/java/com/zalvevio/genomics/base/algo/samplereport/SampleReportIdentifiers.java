/*
 * Holds the fixed report sub-type strings and report element identifiers for sample reports. It
 * also has helpers that derive identifiers by appending to fixed prefixes.
 */
package com.zalvevio.genomics.base.algo.samplereport;

import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.util.List;

public final class SampleReportIdentifiers {
    public static final String REPORT_SUB_TYPE_GREEN = "sample_report_green";
    public static final String REPORT_SUB_TYPE_YELLOW = "sample_report_yellow";
    public static final String REPORT_SUB_TYPE_RED = "sample_report_red";
    public static final String REPORT_SUB_TYPE = "sample_report";

    /**
     * The plain sub-type comes first, followed by the green, yellow and red variants. List.of
     * makes the list immutable.
     */
    public static final List<? extends String> REPORT_SUB_TYPES = List.of(REPORT_SUB_TYPE,
            REPORT_SUB_TYPE_GREEN, REPORT_SUB_TYPE_YELLOW, REPORT_SUB_TYPE_RED);

    public static final ReportElementIdentifier SUMMARY_TABLE = new ReportElementIdentifier("sample.report.summary_table");
    public static final ReportElementIdentifier SUMMARY_SECTION = new ReportElementIdentifier("sample.report.summary_section");


    public static ReportElementIdentifier getSummarySectionForReportType(String reportType) {
        // For example, report type "x" yields "sample.report.summary_section.report_type.x". A
        // null argument is appended as the text "null".
        return new ReportElementIdentifier("sample.report.summary_section.report_type." + reportType);
    }

    public static ReportElementIdentifier getSummarySectionForQcCriterion(String registrantClassKey) {
        return new ReportElementIdentifier("sample.report.summary_section.summary_item." + registrantClassKey);
    }

    public static ReportElementIdentifier getSummarySectionTableForQcCriterion(ReportElementIdentifier forSection) {
        // The table identifier is derived from its section: a section "s.t" gives "s.t.table".
        // Both sides must therefore use this helper to stay in step.
        return new ReportElementIdentifier(forSection.getAsString() + ".table");
    }

    /**
     * The private constructor keeps this holder of constants and static helpers from being
     * instantiated.
     */
    private SampleReportIdentifiers() {
    }
}
