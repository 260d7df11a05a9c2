/*
 * Holds the shared identifier constants for one report: the report itself, its elements, its table
 * columns and its table rows, each built once from a fixed dotted key string. Callers refer to
 * these static instances rather than repeating the key strings, so changing a string here changes
 * it everywhere the constant is used. The one method builds numbered column identifiers on demand.
 */
package com.zalvevio.plugins;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

public class TrsReportIdentifiers {
    /**
     * Identifies the report as a whole, while the constants below identify the report's elements,
     * columns and rows.
     */
    public static final ReportIdentifier report = new ReportIdentifier("trs.report");
    public static final ReportElementIdentifier summary = new ReportElementIdentifier("trs.summary");
    public static final ReportElementIdentifier coverageInfo = new ReportElementIdentifier("trs.coverage.info");
    public static final ReportElementIdentifier coverageMinimum = new ReportElementIdentifier("trs.coverage.minimum");
    public static final ReportElementIdentifier coverageBase = new ReportElementIdentifier("trs.coverage.base");
    public static final ReportElementIdentifier regionOverviewRead = new ReportElementIdentifier("trs.region.overview.read");
    public static final ReportElementIdentifier regionOverviewBase = new ReportElementIdentifier("trs.region.overview.base");
    /**
     * Uses the same key string as meanCoverageRow, but it is an element identifier rather than a
     * row identifier, so the two are different types.
     */
    public static final ReportElementIdentifier meanCoverageReport = new ReportElementIdentifier("trs.mean.coverage");

    /**
     * Identifiers for the table columns; every key starts with the same prefix as the report key.
     */
    public static final ReportTableColumnIdentifier nameColumn = new ReportTableColumnIdentifier("trs.name");
    public static final ReportTableColumnIdentifier countColumn = new ReportTableColumnIdentifier("trs.count");
    public static final ReportTableColumnIdentifier percentageColumn = new ReportTableColumnIdentifier("trs.percentage");
    public static final ReportTableColumnIdentifier coverageColumn = new ReportTableColumnIdentifier("trs.coverage");
    public static final ReportTableColumnIdentifier referenceColumn = new ReportTableColumnIdentifier("trs.reference");

    /**
     * Columns for mapped totals and specificity, each kept in a plain form and in a form with the
     * suffix excl.ignored.
     */
    public static final ReportTableColumnIdentifier totalMappedColumn = new ReportTableColumnIdentifier("trs.total.mapped");
    public static final ReportTableColumnIdentifier totalMappedInTargetedRegionColumn = new ReportTableColumnIdentifier("trs.total.mapped.in.targeted.region");
    public static final ReportTableColumnIdentifier specificityReadsColumn = new ReportTableColumnIdentifier("trs.specificity.reads");
    public static final ReportTableColumnIdentifier specificityReadsExclIgnoredColumn = new ReportTableColumnIdentifier("trs.specificity.reads.excl.ignored");
    public static final ReportTableColumnIdentifier specificityBasesColumn = new ReportTableColumnIdentifier("trs.specificity.bases");
    public static final ReportTableColumnIdentifier specificityBasesExclIgnoredColumn = new ReportTableColumnIdentifier("trs.specificity.bases.excl.ignored");
    public static final ReportTableColumnIdentifier totalMappedExclIgnoredColumn = new ReportTableColumnIdentifier("trs.total.mapped.excl.ignored");
    public static final ReportTableColumnIdentifier totalMappedInTargetedRegionExclIgnoredColumn = new ReportTableColumnIdentifier("trs.total.mapped.in.targeted.region.excl.ignored");

    /**
     * Row identifiers come in groups for targets, coverage and low coverage, followed by a total
     * row.
     */
    public static final ReportTableRowIdentifier numberOfTargetRegionsRow = new ReportTableRowIdentifier("trs.number.target.regions");
    public static final ReportTableRowIdentifier allAmpliconsLengthRow = new ReportTableRowIdentifier("trs.all.amplicons.length");

    public static final ReportTableRowIdentifier meanCoverageRow = new ReportTableRowIdentifier("trs.mean.coverage");
    public static final ReportTableRowIdentifier medianCoverageRow = new ReportTableRowIdentifier("trs.median.coverage");

    public static final ReportTableRowIdentifier lowCoverageAmpliconsRow = new ReportTableRowIdentifier("trs.low.coverage.amplicons");
    public static final ReportTableRowIdentifier lowCoverageAmpliconsLengthRow = new ReportTableRowIdentifier("trs.low.coverage.amplicons.length");
    public static final ReportTableRowIdentifier lowCoveragePositionsLengthRow = new ReportTableRowIdentifier("trs.low.coverage.positions.length");
    public static final ReportTableRowIdentifier totalRow = new ReportTableRowIdentifier("trs.total");

    /**
     * Builds a new identifier on every call by appending the index to a fixed prefix, so i = 3
     * gives the key trs.coverage.info.3. The index is not range-checked, so i = -1 gives
     * trs.coverage.info.-1.
     */
    public static final com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier coverageInfoColumn(int i) {
        return new ReportTableColumnIdentifier("trs.coverage.info." + i);
    }
}
