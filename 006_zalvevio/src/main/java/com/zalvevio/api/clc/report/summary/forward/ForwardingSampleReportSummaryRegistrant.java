/*
 * Wraps a base registrant and overrides its class key, report identifiers, report type name,
 * wizard name and report name. For each of these, a value set on the Builder wins, and a null one
 * falls back to the base through the delegating superclass. The default operator and evaluate
 * always come from the base. Builder.finish requires only the base.
 */
package com.zalvevio.api.clc.report.summary.forward;

import com.zalvevio.api.clc.report.summary.DelegatingSampleReportSummaryRegistrant;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryRegistrant;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

import java.util.List;

public class ForwardingSampleReportSummaryRegistrant extends DelegatingSampleReportSummaryRegistrant {
    /**
     * Never null, because finish rejects a missing base. The delegating superclass forwards every
     * call that has no override here to this registrant.
     */
    private final SampleReportSummaryRegistrant baseOn;
    private final String classKey;
    private final ReportIdentifier applyTo;
    private final String reportTypeName;
    private final String nameForWizard;
    private final String nameForReport;

    private ForwardingSampleReportSummaryRegistrant(SampleReportSummaryRegistrant baseOn, String classKey, ReportIdentifier applyTo, String reportTypeName, String nameForWizard, String nameForReport) {
        this.baseOn = baseOn;
        this.classKey = classKey;
        this.applyTo = applyTo;
        this.reportTypeName = reportTypeName;
        this.nameForWizard = nameForWizard;
        this.nameForReport = nameForReport;
    }

    @Override protected SampleReportSummaryRegistrant getDelegate() {
        return baseOn;
    }
    @Override public String getClassKey() {
        return classKey != null ? classKey : super.getClassKey();
    }
    @Override public List<? extends ReportIdentifier> getReportIdentifiers() {
        // When applyTo is set, the base's whole identifier list is replaced by an immutable
        // one-element list.
        return applyTo != null ? List.of(applyTo) : super.getReportIdentifiers();
    }

    @Override
    public String getReportTypeName() {
        return reportTypeName != null ? reportTypeName : super.getReportTypeName();
    }

    @Override
    public String getNameForWizard() {
        // Falls back to the base's wizard name, not to this object's getNameForReport. For
        // example, with nameForReport "A" and no wizard name, the wizard shows the base's wizard
        // name rather than "A".
        return nameForWizard != null ? nameForWizard : super.getNameForWizard();
    }

    @Override
    public String getNameForReport() {
        return nameForReport != null ? nameForReport : super.getNameForReport();
    }
    public static Builder begin() {
        return new Builder();
    }

    /**
     * Every field except baseOn may stay null, and a null field means the forwarding registrant
     * uses the base's answer for it.
     */
    public static class Builder {
        private SampleReportSummaryRegistrant baseOn;
        private String classKey;
        private ReportIdentifier applyTo;
        private String reportTypeName;
        private String nameForWizard;
        private String nameForReport;
        public Builder applyTo(ReportIdentifier applyTo) {
            this.applyTo = applyTo;
            return this;
        }
        public Builder baseOn(SampleReportSummaryRegistrant baseOn) {
            this.baseOn = baseOn;
            return this;
        }
        public Builder classKey(String classKey) {
            this.classKey = classKey;
            return this;
        }

        public Builder reportTypeName(String reportTypeName) {
            this.reportTypeName = reportTypeName;
            return this;
        }

        public Builder nameForWizard(String nameForWizard) {
            this.nameForWizard = nameForWizard;
            return this;
        }

        public Builder nameForReport(String nameForReport) {
            this.nameForReport = nameForReport;
            return this;
        }
        /**
         * Only the base is checked. The other fields are passed through as given, nulls included.
         */
        public ForwardingSampleReportSummaryRegistrant finish() {
            if (baseOn == null) {
                throw new IllegalStateException("A delegate must be supplied");
            }
            return new ForwardingSampleReportSummaryRegistrant(baseOn, classKey, applyTo, reportTypeName, nameForWizard, nameForReport);
        }
    }
}
