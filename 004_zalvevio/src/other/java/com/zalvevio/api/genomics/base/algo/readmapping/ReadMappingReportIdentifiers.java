/*
 * Defines identifier constants for a read mapping report: the report itself, its elements, and the
 * column and row keys of the summary table. Each identifier wraps a fixed string key, and one
 * element identifier is marked as internal. There is no behavior, only constants that report
 * producers and readers share.
 */
package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

public class ReadMappingReportIdentifiers {
  // Report elements
  public static final ReportIdentifier REPORT = new ReportIdentifier( "readmapping");
  /**
   * These are the report's elements: a summary plus read length, mapped length, unmapped length
   * and paired distance distributions.
   */
  public static final ReportElementIdentifier SUMMARY = new ReportElementIdentifier( "readmapping.summary");
  public static final ReportElementIdentifier LENGTH_DISTR = new ReportElementIdentifier( "readmapping.read.length.distibution");
  public static final ReportElementIdentifier MAPPED_LENGTH_DISTR = new ReportElementIdentifier( "readmapping.mapped.reads.distribution");
  public static final ReportElementIdentifier UNMAPPED_LENGTH_DISTR = new ReportElementIdentifier( "readmapping.not.mapped.reads.distribution");
  public static final ReportElementIdentifier PAIRED_DISTANCE_DISTR = new ReportElementIdentifier( "readmapping.paired.distance.distibution");

  // Summary column identifiers
  public static final ReportTableColumnIdentifier NAME = new ReportTableColumnIdentifier( "readmapping.name");
  /**
   * These are the summary table's columns: name, length, count, read and base percentages, average
   * length and bases.
   */
  public static final ReportTableColumnIdentifier LENGTH = new ReportTableColumnIdentifier( "readmapping.length");
  public static final ReportTableColumnIdentifier COUNT = new ReportTableColumnIdentifier( "readmapping.count");
  public static final ReportTableColumnIdentifier READS_PERCENTAGE = new ReportTableColumnIdentifier( "readmapping.reads.percentage");
  public static final ReportTableColumnIdentifier BASES_PERCENTAGE = new ReportTableColumnIdentifier( "readmapping.bases.percentage");
  public static final ReportTableColumnIdentifier AVERAGE_LENGTH = new ReportTableColumnIdentifier( "readmapping.average.length");
  public static final ReportTableColumnIdentifier BASES = new ReportTableColumnIdentifier( "readmapping.base");

  // Summary row identifier
  public static final ReportTableRowIdentifier REFERENCE = new ReportTableRowIdentifier( "readmapping.reference");
  /**
   * These are the summary table's rows for mapped and unmapped reads, reads in pairs, broken pairs
   * and the total.
   */
  public static final ReportTableRowIdentifier MAPPED_READS = new ReportTableRowIdentifier( "readmapping.mapped.reads");
  public static final ReportTableRowIdentifier NOT_MAPPED_READS = new ReportTableRowIdentifier( "readmapping.not.mapped.reads");
  public static final ReportTableRowIdentifier READS_IN_PAIRS = new ReportTableRowIdentifier( "readmapping.reads.in.pairs");
  public static final ReportTableRowIdentifier BROKEN_PAIRED_READS = new ReportTableRowIdentifier( "readmapping.broken.paired.reads");
  public static final ReportTableRowIdentifier TOTAL_READS = new ReportTableRowIdentifier( "readmapping.broken.total.reads");

  // Internal identifier
  public static final ReportElementIdentifier UNMAPPED_SUMMARY = new ReportElementIdentifier( "readmapping.unmapped.summary");


}
