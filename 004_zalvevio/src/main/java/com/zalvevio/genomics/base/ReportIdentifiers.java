/*
 * Holds fixed identifiers for the combined variant caller report, for its average-error table
 * element, and for that table's columns and rows. ErrorModelReports passes them to the table
 * factory so that each column and row is named by an identifier alongside its header text.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

/** Identifiers for the combined variant caller report and the columns and rows of its tables. */
public class ReportIdentifiers
{
  /**
   * Identifies the report as a whole, as opposed to the element, column and row identifiers below.
   */
  public static final ReportIdentifier COMBINED_REPORT = new ReportIdentifier("qiagen.combinedvariantcaller.report");

  /**
   * ErrorModelReports passes this to createTable for every rate table, so the tables of all
   * quality intervals share this one element identifier.
   */
  public static final ReportElementIdentifier AVERAGE_ERROR = new ReportElementIdentifier("qiagen.combined.variant.average.error");

  /**
   * Column identifiers follow the header order legend, A, C, G, T, N, '-'; reordering them would
   * pair identifiers with the wrong header names.
   */
  public static final ReportTableColumnIdentifier LEGEND_COLUMN = new ReportTableColumnIdentifier("qiagen.combined.variant.legend");
  public static final ReportTableColumnIdentifier COLUMN_A = new ReportTableColumnIdentifier("qiagen.combined.variant.column.a");
  public static final ReportTableColumnIdentifier COLUMN_C = new ReportTableColumnIdentifier("qiagen.combined.variant.column.c");
  public static final ReportTableColumnIdentifier COLUMN_G = new ReportTableColumnIdentifier("qiagen.combined.variant.column.g");
  public static final ReportTableColumnIdentifier COLUMN_T = new ReportTableColumnIdentifier("qiagen.combined.variant.column.t");
  public static final ReportTableColumnIdentifier COLUMN_N = new ReportTableColumnIdentifier("qiagen.combined.variant.column.n");
  public static final ReportTableColumnIdentifier COLUMN_DASH = new ReportTableColumnIdentifier("qiagen.combined.variant.column.dash");

  /**
   * Row identifiers follow the row order A, C, G, T, '-', where '-' is the row filled from
   * reference index -1.
   */
  public static final ReportTableRowIdentifier ROW_A = new ReportTableRowIdentifier("qiagen.combined.variant.row.a");
  public static final ReportTableRowIdentifier ROW_C = new ReportTableRowIdentifier("qiagen.combined.variant.row.c");
  public static final ReportTableRowIdentifier ROW_G = new ReportTableRowIdentifier("qiagen.combined.variant.row.g");
  public static final ReportTableRowIdentifier ROW_T = new ReportTableRowIdentifier("qiagen.combined.variant.row.t");
  public static final ReportTableRowIdentifier ROW_DASH = new ReportTableRowIdentifier("qiagen.combined.variant.row.dash");
}
