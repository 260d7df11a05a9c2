/*
 * Holds shared identifiers for the combined report: one report identifier, column identifiers for
 * the summary statistics, plain id and value columns, and two converters that turn a row
 * identifier into a column identifier and back by reusing its string unchanged.
 */
package com.zalvevio.api.genomics.base.report;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

/**
 * this class provides identifiers for the columns and row in the
 * rolled up report (and other related classes)
 */
public class CombinedReportIdentifiers {

    public static final ReportIdentifier COMBINED_REPORT = new ReportIdentifier("combined.report");

    /** column identifiers for the summary statistics of the combined report */
    public static final ReportTableColumnIdentifier MIN = new ReportTableColumnIdentifier("combined.min");
    public static final ReportTableColumnIdentifier PERCENTILE_25 = new ReportTableColumnIdentifier("combined.percentile.25");
    public static final ReportTableColumnIdentifier MEDIAN = new ReportTableColumnIdentifier("combined.median");
    public static final ReportTableColumnIdentifier MEAN = new ReportTableColumnIdentifier("combined.mean");
    public static final ReportTableColumnIdentifier PERCENTILE_75 = new ReportTableColumnIdentifier("combined.percentile.75");
    public static final ReportTableColumnIdentifier MAX = new ReportTableColumnIdentifier("combined.max");
    public static final ReportTableColumnIdentifier STD = new ReportTableColumnIdentifier("combined.standard.deviation");

    /**
     * Builds a column identifier from the row identifier's string, so the same key can name a row
     * in one table and a column in another.
     */
    public static final ReportTableColumnIdentifier of(ReportTableRowIdentifier rowIdentifier) {
        return new ReportTableColumnIdentifier(rowIdentifier.getAsString());
    }

    /**
     * Reverse of the overload above: the parameter holds a column identifier, and its string
     * becomes the new row identifier.
     */
    public static final ReportTableRowIdentifier of(ReportTableColumnIdentifier rowIdentifier) {
        return new ReportTableRowIdentifier(rowIdentifier.getAsString());
    }

    public static final ReportTableColumnIdentifier ID  = new ReportTableColumnIdentifier("id");
    public static final ReportTableColumnIdentifier VALUE = new ReportTableColumnIdentifier("value");
}
