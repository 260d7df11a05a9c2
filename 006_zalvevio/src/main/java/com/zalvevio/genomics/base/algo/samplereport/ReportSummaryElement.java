/*
 * Holds one sample-report summary setting as a fixed record of class key, operator, QC value and
 * severity, and converts it to and from a four-part semicolon-separated string. The with-methods
 * return modified copies instead of changing the instance, and createNew builds defaults whose QC
 * value is empty, which means QC is off. Content equality is checked field by field, and for lists
 * position by position.
 */
package com.zalvevio.genomics.base.algo.samplereport;

import com.zalvevio.api.clc.report.summary.SampleReportSummaryOperator;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryRegistrant;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class ReportSummaryElement {

    /**
     * An empty QC value marks QC as disabled; isQcEnabled treats any blank value the same way.
     */
    private static final String QC_VALUE_UNSET = "";

    /**
     * Orders by class key only, so two elements with the same key compare as equal whatever their
     * other fields are.
     */
    public static final Comparator<ReportSummaryElement> COMPARATOR = Comparator.comparing(ReportSummaryElement::getClassKey);

    private final String classKey;
    private final SampleReportSummaryOperator operator;
    private final String qcValue;
    private final SampleReportSummarySeverity severity;

    public ReportSummaryElement(String classKey, SampleReportSummaryOperator operator, String qcValue, SampleReportSummarySeverity severity) {
        this.classKey = classKey;
        this.operator = operator;
        this.qcValue = qcValue;
        this.severity = severity;
    }

    /**
     * Preserving all tokens keeps empty parts, so "k;op;;sev" gives four parts with an empty QC
     * value, while "k;op;sev" gives three and is rejected.
     */
    public static ReportSummaryElement fromString(String value) throws IllegalArgumentException {
        String[] values = StringUtils.splitByWholeSeparatorPreserveAllTokens(value, ";");
        if (values.length != 4) {
            throw new IllegalArgumentException("Invalid value: '" + value + "' - should consist of 4 parts");
        }
        String classKey = values[0];
        String operatorString = values[1];
        SampleReportSummaryOperator operator = SampleReportSummaryOperator.getFromString(operatorString);
        String qcValue = values[2];
        String severityString = values[3];
        SampleReportSummarySeverity severity = SampleReportSummarySeverity.getFromString(severityString);
        return new ReportSummaryElement(classKey, operator, qcValue, severity);
    }

    /**
     * trimToEmpty writes a null QC value as an empty part, for example "k;op;;sev", and strips
     * surrounding whitespace, so " 5 " is written as "5".
     */
    public String asString() {
        return classKey + ";"
                + operator.getAsString() + ";"
                + StringUtils.trimToEmpty(qcValue) + ";"
                + severity.getAsString();
    }

    public String getClassKey() {
        return classKey;
    }

    public SampleReportSummaryOperator getOperator() {
        return operator;
    }

    /**
     * A null, empty or whitespace-only QC value counts as disabled.
     */
    public boolean isQcEnabled() {
        return StringUtils.isNotBlank(qcValue);
    }

    public String getQcValue() {
        return qcValue;
    }

    public SampleReportSummarySeverity getSeverity() {
        return severity;
    }

    public ReportSummaryElement withClassKey(String newClassKey) {
        return new ReportSummaryElement(newClassKey, operator, qcValue, severity);
    }

    public ReportSummaryElement withQcValue(String newQcValue) {
        return new ReportSummaryElement(classKey, operator, newQcValue, severity);
    }

    public ReportSummaryElement withOperator(SampleReportSummaryOperator newOperator) {
        return new ReportSummaryElement(classKey, newOperator, qcValue, severity);
    }

    public ReportSummaryElement withSeverity(SampleReportSummarySeverity newSeverity) {
        return new ReportSummaryElement(classKey, operator, qcValue, newSeverity);
    }

    public static ReportSummaryElement createNew(String classKey) {
        return new ReportSummaryElement(classKey, SampleReportSummaryOperator.getDefault(), QC_VALUE_UNSET, SampleReportSummarySeverity.getDefault());
    }

    /**
     * The operator comes from the registrant's own default, but the severity is still the global
     * default.
     */
    public static ReportSummaryElement createNew(SampleReportSummaryRegistrant registrant) {
        return new ReportSummaryElement(registrant.getClassKey(), registrant.getDefaultOperator(), QC_VALUE_UNSET, SampleReportSummarySeverity.getDefault());
    }

    /**
     * The argument must be non-null. The QC value is compared exactly, so " 5" and "5" differ here
     * even though asString writes both as "5".
     */
    public boolean sameContentsAs(ReportSummaryElement that) {
        if (!Objects.equals(this.classKey, that.classKey)) {
            return false;
        }
        // Operators and severities are compared by reference, not with equals.
        if (this.operator != that.operator) {
            return false;
        }
        if (!Objects.equals(this.qcValue, that.qcValue)) {
            return false;
        }
        if (this.severity != that.severity) {
            return false;
        }
        return true;
    }

    /**
     * Order matters, so lists holding the same elements in a different order are reported as
     * different. Two empty lists are equal.
     */
    public static boolean areSameContents(List<? extends ReportSummaryElement> lhs, List<? extends ReportSummaryElement> rhs) {
        if (lhs.size() != rhs.size()) {
            return false;
        }
        for (int i = 0; i < lhs.size(); i++) {
            if (!lhs.get(i).sameContentsAs(rhs.get(i))) {
                return false;
            }
        }
        return true;
    }
}
