/*
 * Fixed identifiers for the combined variant caller report and for the actual-versus-called
 * frequency tables inside it. CombinedVariantAlgoReportTools passes the column identifiers and row
 * identifiers to ReportTools.createTable in the same order as its column and row titles. Each
 * identifier must therefore stay in the same position as its title, or cells will be labelled with
 * the wrong base.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.algo;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

public class CombinedVariantAlgoReportIdentifiers {

    public static final ReportIdentifier VARIANTS_REPORT = new ReportIdentifier("qiagen.combinedvariantcaller.report");
    /**
     * Used as the identifier of every frequency table, so the unknown-quality table and each
     * quality-range table all share it.
     */
    public static final ReportElementIdentifier AVERAGE_ERROR = new ReportElementIdentifier("qiagen.combined.variant.average.error");
    public static final ReportTableColumnIdentifier LEGEND = new ReportTableColumnIdentifier("qiagen.combined.variant.legend");
    public static final ReportTableColumnIdentifier A_COLUMN = new ReportTableColumnIdentifier("qiagen.combined.variant.column.a");
    public static final ReportTableColumnIdentifier C_COLUMN = new ReportTableColumnIdentifier("qiagen.combined.variant.column.c");
    public static final ReportTableColumnIdentifier G_COLUMN = new ReportTableColumnIdentifier("qiagen.combined.variant.column.g");
    public static final ReportTableColumnIdentifier T_COLUMN = new ReportTableColumnIdentifier("qiagen.combined.variant.column.t");
    /**
     * N exists only as a column: a called base can be N, but the actual-base rows stop at A, C, G,
     * T and the gap.
     */
    public static final ReportTableColumnIdentifier N_COLUMN = new ReportTableColumnIdentifier("qiagen.combined.variant.column.n");
    public static final ReportTableColumnIdentifier DASH_COLUMN = new ReportTableColumnIdentifier("qiagen.combined.variant.column.dash");
    public static final ReportTableRowIdentifier A_ROW = new ReportTableRowIdentifier("qiagen.combined.variant.row.a");
    public static final ReportTableRowIdentifier C_ROW = new ReportTableRowIdentifier("qiagen.combined.variant.row.c");
    public static final ReportTableRowIdentifier G_ROW = new ReportTableRowIdentifier("qiagen.combined.variant.row.g");
    public static final ReportTableRowIdentifier T_ROW = new ReportTableRowIdentifier("qiagen.combined.variant.row.t");
    /**
     * Row order A, C, G, T, dash matches the table rows 0 to 3 for actual symbols 0 to 3, with the
     * gap row last at index 4.
     */
    public static final ReportTableRowIdentifier DASH_ROW = new ReportTableRowIdentifier("qiagen.combined.variant.row.dash");    
}
