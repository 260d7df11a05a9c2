/*
 * Holds a number tagged as LONG or DECIMAL. A missing value shares one instance per type, with a
 * null number, so the type survives even when no number does.
 */
package com.zalvevio.api.clc.report.summary;

public class SampleReportSummaryValue {

    /**
     * Shared placeholders; their getNumber returns null.
     */
    private static final SampleReportSummaryValue MISSING_LONG = new SampleReportSummaryValue(null, NumberType.LONG);
    private static final SampleReportSummaryValue MISSING_DECIMAL = new SampleReportSummaryValue(null, NumberType.DECIMAL);

    public enum NumberType {
        DECIMAL, LONG;
    }

    private final Number number;
    private final NumberType numberType;

    private SampleReportSummaryValue(Number number, NumberType numberType) {
        this.number = number;
        this.numberType = numberType;
    }

    public Number getNumber() {
        return number;
    }

    @Override
    public String toString() {
        // Uses the wrapped number's own text: ofLong(5) gives "5" and ofDecimal(5) gives "5.0".
        // Missing values hold null here.
        return number.toString();
    }
    public NumberType getNumberType() {
        return numberType;
    }

    /**
     * The long is boxed to Long, so getNumber returns a Long for this factory and a Double for
     * ofDecimal.
     */
    public static SampleReportSummaryValue ofLong(long l) {
        return new SampleReportSummaryValue(l, NumberType.LONG);
    }

    public static SampleReportSummaryValue missingLong() {
        return MISSING_LONG;
    }

    /**
     * A null argument maps to the shared missing LONG instance rather than to a new object.
     */
    public static SampleReportSummaryValue ofNullableLong(Long l) {
        return l != null ? ofLong(l) :  missingLong();
    }

    public static SampleReportSummaryValue ofDecimal(double d) {
        return new SampleReportSummaryValue(d, NumberType.DECIMAL);
    }
    public static SampleReportSummaryValue missingDecimal() {
        return MISSING_DECIMAL;
    }
    public static SampleReportSummaryValue ofNullableDecimal(Double d) {
        return d != null ? ofDecimal(d) :  missingDecimal();
    }

}
