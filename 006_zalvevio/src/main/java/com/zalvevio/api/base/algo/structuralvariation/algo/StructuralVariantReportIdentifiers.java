/*
 * Collects the fixed identifiers used in the structural-variant report: the report itself, its
 * tables, its columns and the total row. The section builder queries the report with these same
 * objects, so tables written under them can be read back into combined sections. Changing an
 * identifier's string therefore changes which report elements those queries find.
 */
package com.zalvevio.api.base.algo.structuralvariation.algo;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

public class StructuralVariantReportIdentifiers {
  
  /**
   * The section builder is registered under this identifier.
   */
  public static final ReportIdentifier REPORT = new ReportIdentifier("structuralvariation.report");
  public static final ReportElementIdentifier SUMMARY_TABLE = new ReportElementIdentifier("structuralvariation.summary");
  public static final ReportElementIdentifier SIGNATURES_TABLE = new ReportElementIdentifier("structuralvariation.signatures");
  
  /**
   * The table for the summary subsection. The section builder counts its rows and reads TOTAL
   * cells from it.
   */
  public static final ReportElementIdentifier INPUT = new ReportElementIdentifier("structuralvariation.input");
  public static final ReportElementIdentifier VARIANT = new ReportElementIdentifier("structuralvariation.variant");

  /**
   * Column identifiers. REFERENCE, READS, LENGTH, SIGNATURES and VARIANTS define or look up
   * summary columns, and VARIANTS is also the column read in each per-type row of the variant
   * table.
   */
  public static final ReportTableColumnIdentifier HEADER = new ReportTableColumnIdentifier("structuralvariation.header");
  public static final ReportTableColumnIdentifier TOTAL_READ_COUNTS = new ReportTableColumnIdentifier("structuralvariation.total.read.count");
  public static final ReportTableColumnIdentifier PERCENTAGE_OF_TOTAL_COUNTS = new ReportTableColumnIdentifier("structuralvariation.percentage.of.total.counts");
  public static final ReportTableColumnIdentifier REFERENCE = new ReportTableColumnIdentifier("structuralvariation.reference");
  public static final ReportTableColumnIdentifier READS = new ReportTableColumnIdentifier("structuralvariation.reads");
  public static final ReportTableColumnIdentifier LENGTH = new ReportTableColumnIdentifier("structuralvariation.length");
  public static final ReportTableColumnIdentifier SIGNATURES = new ReportTableColumnIdentifier("structuralvariation.signatures");
  public static final ReportTableColumnIdentifier VARIANTS = new ReportTableColumnIdentifier("structuralvariation.variants");
  public static final ReportTableColumnIdentifier SIGNATURE = new ReportTableColumnIdentifier("structuralvariation.signature");
  public static final ReportTableColumnIdentifier VARIANT_TYPE = new ReportTableColumnIdentifier("structuralvariation.variant.type");
  public static final ReportTableColumnIdentifier VARIANT_SUBTYPE = new ReportTableColumnIdentifier("structuralvariation.variant.subtype");

  /**
   * The row that the summary reads its totals from.
   */
  public static final ReportTableRowIdentifier TOTAL = new ReportTableRowIdentifier("structuralvariation.total");

}
