/*
 * Gives evaluate its report querying access, the chosen operator, and a QC flag and QC value.
 */
package com.zalvevio.api.clc.report.summary;

import com.zalvevio.api.clc.report.query.ReportQuerying;

public interface SummaryElementCalculatorInput {
    ReportQuerying getReportQuerying();
    SampleReportSummaryOperator getOperator();

    boolean isQcEnabled();
    String getQcValue();

}
