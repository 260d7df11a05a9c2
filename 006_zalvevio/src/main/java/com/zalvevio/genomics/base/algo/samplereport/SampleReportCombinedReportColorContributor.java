/*
 * Turns the status check of a combined report into a display colour. The report is evaluated by
 * SampleReportStatusChecker with all messages discarded. The GREEN, YELLOW and RED results map to
 * the matching CombinedReportColor. NONE, an unrecognized report, or a failed check yields null,
 * meaning no colour.
 */
package com.zalvevio.genomics.base.algo.samplereport;

import com.zalvevio.api.base.util.NullMessageHandler;
import com.zalvevio.api.clc.report.combine.CombinedReportColor;
import com.zalvevio.api.clc.report.combine.CombinedReportColorContributor;
import com.zalvevio.api.free.datatypes.report.Report;

class SampleReportCombinedReportColorContributor implements CombinedReportColorContributor {
    public static final CombinedReportColorContributor SAMPLE_REPORT_INSTANCE = new SampleReportCombinedReportColorContributor();

    @Override
    public CombinedReportColor getColor(Report combinedReport) {
        SampleReportStatusChecker.CheckResult checkResult;
        try {
            // A checker exception is swallowed and returns null, so a report that cannot be
            // evaluated just gets no colour instead of failing the caller.
            checkResult = SampleReportStatusChecker.evaluate(combinedReport, NullMessageHandler.NULL_INSTANCE);
        } catch (SampleReportStatusCheckerException e) {
            return null;
        }

        return switch (checkResult) {
            case NONE, UNRECOGNIZED_REPORT -> null;
            case GREEN -> CombinedReportColor.GREEN;
            case YELLOW -> CombinedReportColor.YELLOW;
            case RED -> CombinedReportColor.RED;
            // Any other result constant throws IllegalArgumentException rather than silently
            // returning no colour.
            default -> throw new IllegalArgumentException("Unexpected check-result " + checkResult);
        };
    }
}
