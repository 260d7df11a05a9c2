/*
 * Answers every SampleReportSummaryRegistrant method by calling the same method on the registrant
 * from getDelegate. A subclass supplies only that delegate and overrides just the methods whose
 * answer it wants to change.
 */
package com.zalvevio.api.clc.report.summary;

import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

import java.util.List;

public abstract class DelegatingSampleReportSummaryRegistrant implements SampleReportSummaryRegistrant {
    @Override
    public String getClassKey() { return getDelegate().getClassKey(); }

    @Override
    public String getNameForReport() {
        return getDelegate().getNameForReport();
    }

    /**
     * Forwarded explicitly rather than left to the interface default, so a delegate that overrides
     * its own wizard name is honoured instead of falling back to getNameForReport.
     */
    @Override
    public String getNameForWizard() {
        return getDelegate().getNameForWizard();
    }

    @Override
    public String getReportTypeName() {
        return getDelegate().getReportTypeName();
    }

    @Override public SampleReportSummaryOperator getDefaultOperator() {
        return getDelegate().getDefaultOperator();
    }

    @Override public List<? extends ReportIdentifier> getReportIdentifiers() {
        return getDelegate().getReportIdentifiers();
    }

    @Override public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {
        return getDelegate().evaluate(input);
    }

    /**
     * Called afresh on every forwarded call and never cached here. A null result makes each
     * forwarding method throw NullPointerException.
     */
    protected abstract SampleReportSummaryRegistrant getDelegate();
}
