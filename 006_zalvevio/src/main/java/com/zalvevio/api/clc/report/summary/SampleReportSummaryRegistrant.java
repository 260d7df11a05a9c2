/*
 * Describes one kind of sample report summary: its key and captions, the report identifiers it
 * covers, its default operator, and how it turns an input into an evaluation.
 */
package com.zalvevio.api.clc.report.summary;

import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

import java.util.List;

public interface SampleReportSummaryRegistrant {
    public String getClassKey();
    String getNameForReport();
    /**
     * With no override, the wizard shows the same name as the report.
     */
    default String getNameForWizard() {
        return getNameForReport();
    }

    String getReportTypeName();
    SampleReportSummaryOperator getDefaultOperator();
    List<? extends ReportIdentifier> getReportIdentifiers();
    SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input);
}
