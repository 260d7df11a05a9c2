/*
 * Catalogue of identifier constants for combined and per-sample reports. It holds report sub-type
 * strings (a plain one and one per color), the combined and sample report identifiers, summary
 * outlier and problem identifiers, statistic columns and rows, outlier columns and
 * transposed-table identifiers. It also converts between row and column identifiers by reusing the
 * string form, so a row and a column built from the same string map onto each other.
 */
package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

import java.util.Collection;
import java.util.List;

public class CombinedReportIdentifiers
{

    public static final String REPORT_SUB_TYPE = "combined_report";

    /**
     * There is one sub-type per CombinedReportColor value, alongside the plain combined_report
     * sub-type.
     */
    public static final String REPORT_SUB_TYPE_GREEN = "combined_report_green";

    public static final String REPORT_SUB_TYPE_YELLOW = "combined_report_yellow";

    public static final String REPORT_SUB_TYPE_RED = "combined_report_red";

    /**
     * Built with List.of, so the collection is immutable, and adding to it throws
     * UnsupportedOperationException. Its order is plain, green, yellow, red.
     */
    public static final Collection<? extends String> REPORT_SUB_TYPES
        = List.of(REPORT_SUB_TYPE, REPORT_SUB_TYPE_GREEN,
            REPORT_SUB_TYPE_YELLOW, REPORT_SUB_TYPE_RED );

    /**
     * CombinedReportTools compares identifiers against this constant and SAMPLE_REPORT with equals
     * to classify reports.
     */
    public static final ReportIdentifier COMBINED_REPORT
        = new ReportIdentifier( "combined.report" );

    public static final ReportIdentifier SAMPLE_REPORT
        = new ReportIdentifier( "sample.report" );

    public static final ReportTableColumnIdentifier COMBINE_SECTION
        = new ReportTableColumnIdentifier( "combined.summary.section" );

    /**
     * The summary outliers and problems are element identifiers, while their reason fields are
     * table column identifiers.
     */
    public static final ReportElementIdentifier SUMMARY_OUTLIERS
        = new ReportElementIdentifier( "combined.summary.outliers" );

    public static final ReportTableColumnIdentifier SUMMARY_OUTLIER_REASON
        = new ReportTableColumnIdentifier( "combined.summary.outlier.reason" );

    public static final ReportElementIdentifier SUMMARY_PROBLEMS
        = new ReportElementIdentifier( "combined.summary.problems" );

    public static final ReportTableColumnIdentifier SUMMARY_PROBLEM_REASON
        = new ReportTableColumnIdentifier( "combined.summary.problem.reason" );


    /**
     * These are the statistic columns; MIN, MEDIAN, MEAN, MAX and STD have matching rows below
     * with a different string form. For example, rowToColumn(MIN_ROW) gives a column whose string
     * is minimum, not the combined.min of MIN.
     */
    public static final ReportTableColumnIdentifier MIN
        = new ReportTableColumnIdentifier( "combined.min" );

    public static final ReportTableColumnIdentifier PERCENTILE_25
        = new ReportTableColumnIdentifier( "combined.percentile.25" );

    public static final ReportTableColumnIdentifier MEDIAN
        = new ReportTableColumnIdentifier( "combined.median" );

    public static final ReportTableColumnIdentifier MEAN
        = new ReportTableColumnIdentifier( "combined.mean" );

    public static final ReportTableColumnIdentifier PERCENTILE_75
        = new ReportTableColumnIdentifier( "combined.percentile.75" );

    public static final ReportTableColumnIdentifier MAX
        = new ReportTableColumnIdentifier( "combined.max" );

    public static final ReportTableColumnIdentifier STD
        = new ReportTableColumnIdentifier( "combined.standard.deviation" );

    /**
     * These are the row counterparts of the statistic columns, named with short plain strings
     * rather than the combined prefix.
     */
    public static final ReportTableRowIdentifier MIN_ROW
        = new ReportTableRowIdentifier( "minimum" );

    public static final ReportTableRowIdentifier MEDIAN_ROW
        = new ReportTableRowIdentifier( "median" );

    public static final ReportTableRowIdentifier MAX_ROW
        = new ReportTableRowIdentifier( "maximum" );

    public static final ReportTableRowIdentifier MEAN_ROW
        = new ReportTableRowIdentifier( "mean" );

    public static final ReportTableRowIdentifier STD_ROW
        = new ReportTableRowIdentifier( "std" );

    public static final ReportTableColumnIdentifier OUTLIER_REASON
        = new ReportTableColumnIdentifier( "combined.outlier.reason" );

    public static final ReportTableColumnIdentifier OUTLIER_REPORTS
        = new ReportTableColumnIdentifier( "combined.outlier.reports" );

    /**
     * The key and value columns, together with the id row, identify the parts of a transposed
     * table.
     */
    public static final ReportTableColumnIdentifier TRANSPOSED_KEY_COLUMN
        = new ReportTableColumnIdentifier( "transposed.key" );

    public static final ReportTableColumnIdentifier TRANSPOSED_VALUE_COLUMN
        = new ReportTableColumnIdentifier( "transposed.value" );

    public static final ReportTableRowIdentifier TRANSPOSED_REPORT_ID_ROW
        = new ReportTableRowIdentifier( "transposed.id" );

    /**
     * The two of overloads pick the direction by argument type; this one turns a row identifier
     * into a column identifier.
     */
    public static final ReportTableColumnIdentifier of(
        ReportTableRowIdentifier rowId )
    {
        return rowToColumn( rowId );
    }

    /**
     * Builds a new column identifier from the row's string. For example, TRANSPOSED_REPORT_ID_ROW
     * becomes a column with the string transposed.id.
     */
    public static ReportTableColumnIdentifier rowToColumn(
        ReportTableRowIdentifier rowId )
    {
        return new ReportTableColumnIdentifier(
            rowId.getAsString() );
    }

    public static ReportTableRowIdentifier of(
        ReportTableColumnIdentifier colId )
    {
        return columnToRow( colId );
    }

    /**
     * This is the reverse of rowToColumn, and it also creates a new identifier on every call
     * rather than looking up an existing constant.
     */
    public static ReportTableRowIdentifier columnToRow(
        ReportTableColumnIdentifier colId )
    {
        return new ReportTableRowIdentifier(
            colId.getAsString() );
    }

    /**
     * These are generic id and value columns, without the combined prefix that the other columns
     * carry.
     */
    public static final ReportTableColumnIdentifier ID
        = new ReportTableColumnIdentifier( "id" );

    public static final ReportTableColumnIdentifier VALUE
        = new ReportTableColumnIdentifier( "value" );

    /**
     * The summary table columns all share the combined.table.summary prefix.
     */
    public static final ReportTableColumnIdentifier SUMMARY_NAME
        = new ReportTableColumnIdentifier(
            "combined.table.summary.name" );

    public static final ReportTableColumnIdentifier SUMMARY_REPORT_TYPE
        = new ReportTableColumnIdentifier(
            "combined.table.summary.report_type" );

    public static final ReportTableColumnIdentifier SUMMARY_VALUE
        = new ReportTableColumnIdentifier(
            "combined.table.summary.value" );

    public static final ReportTableColumnIdentifier SUMMARY_QC_THRESHOLD
        = new ReportTableColumnIdentifier(
            "combined.table.summary.qc_threshold" );

}
