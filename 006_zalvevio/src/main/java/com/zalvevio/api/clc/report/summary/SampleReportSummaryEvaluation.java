/*
 * Pairs a summary value with a NO_THRESHOLD, PASSED or FAILED status. Instances come only from the
 * static factories, because the constructor is private.
 */
package com.zalvevio.api.clc.report.summary;

public class SampleReportSummaryEvaluation {

    public enum EvaluationStatus {
        NO_THRESHOLD, PASSED, FAILED;
    }

    /**
     * One shared instance whose value and status are both null. Callers should check
     * getEvaluationStatus for null before switching on it, because a switch on a null enum throws
     * NullPointerException.
     */
    private static final SampleReportSummaryEvaluation UNAVAILABLE = new SampleReportSummaryEvaluation(null, null);
    private final SampleReportSummaryValue value;
    private final EvaluationStatus evaluationStatus;

    private SampleReportSummaryEvaluation(SampleReportSummaryValue value, EvaluationStatus evaluationStatus) {
        this.value = value;
        this.evaluationStatus = evaluationStatus;
    }

    public SampleReportSummaryValue getValue() {
        return value;
    }
    public EvaluationStatus getEvaluationStatus() {
        return evaluationStatus;
    }


    public static SampleReportSummaryEvaluation unavailable() {
        return UNAVAILABLE;
    }
    /**
     * Returns the same shared instance as unavailable(), so the two results can't be told apart.
     */
    public static SampleReportSummaryEvaluation unavailableAllowable() {
        return unavailable();
    }
    /**
     * Builds exactly what failed(value) builds, a FAILED status carrying the given value.
     */
    public static SampleReportSummaryEvaluation unavailableFail(SampleReportSummaryValue value) {
        return new SampleReportSummaryEvaluation(value, EvaluationStatus.FAILED);
    }
    public static SampleReportSummaryEvaluation noThreshold(SampleReportSummaryValue value) {
        return new SampleReportSummaryEvaluation(value, EvaluationStatus.NO_THRESHOLD);
    }
    public static SampleReportSummaryEvaluation passed(SampleReportSummaryValue value) {
        return new SampleReportSummaryEvaluation(value, EvaluationStatus.PASSED);
    }
    public static SampleReportSummaryEvaluation failed(SampleReportSummaryValue value) {
        return new SampleReportSummaryEvaluation(value, EvaluationStatus.FAILED);
    }


}
