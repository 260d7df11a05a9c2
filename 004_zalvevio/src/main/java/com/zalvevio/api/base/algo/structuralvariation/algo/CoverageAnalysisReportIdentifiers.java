/*
 * Holds the fixed keys that name a coverage report, its elements, its table columns and its totals
 * row. Each key is prefixed with "coverage." so it stays apart from the structural-variation keys.
 * They are public static final constants built once at class load, so report-building and
 * report-reading code refer to the same instances.
 */
package com.zalvevio.api.base.algo.structuralvariation.algo;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

public class CoverageAnalysisReportIdentifiers {
    public static final ReportIdentifier REPORT = new ReportIdentifier("coverage.report");
    /**
     * The signatures table element and the SIGNATURES column below use the same string, but as
     * different identifier types.
     */
    public static final ReportElementIdentifier SIGNATURES_TABLE = new ReportElementIdentifier(
            "coverage.signatures");
    public static final ReportElementIdentifier INPUT = new ReportElementIdentifier(
            "coverage.input");

    public static final ReportTableColumnIdentifier REFERENCE = new ReportTableColumnIdentifier(
            "coverage.reference");
    public static final ReportTableColumnIdentifier READS = new ReportTableColumnIdentifier(
            "coverage.reads");
    public static final ReportTableColumnIdentifier LENGTH = new ReportTableColumnIdentifier(
            "coverage.length");
    public static final ReportTableColumnIdentifier SIGNATURES = new ReportTableColumnIdentifier(
            "coverage.signatures");
    public static final ReportTableColumnIdentifier SIGNATURE = new ReportTableColumnIdentifier(
            "coverage.signature");

    public static final ReportTableRowIdentifier TOTAL = new ReportTableRowIdentifier("coverage.total");
}
