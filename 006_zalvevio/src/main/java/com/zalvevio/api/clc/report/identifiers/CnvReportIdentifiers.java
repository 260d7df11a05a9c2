/*
 * Fixed identifiers, each wrapping a "cnv." key string, for two reports and the elements, table
 * columns and table rows used inside them. Code that builds or reads those reports refers to these
 * shared constants.
 */
package com.zalvevio.api.clc.report.identifiers;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

public class CnvReportIdentifiers {

  /**
   * Report identifier for the results report. The element, column and row identifiers below it are
   * grouped beneath it in this listing.
   */
  public static final ReportIdentifier REPORT_RESULTS = new ReportIdentifier("cnv.report.results");

  /**
   * Two element identifiers followed by the column and row identifiers grouped with them in this
   * listing.
   */
  public static final ReportElementIdentifier SAMPLE_COVERAGE = new ReportElementIdentifier("cnv.sample.coverage");
  public static final ReportElementIdentifier CHR_COVERAGE = new ReportElementIdentifier("cnv.chromosome.coverage");
  public static final ReportTableColumnIdentifier SAMPLE_NAME = new ReportTableColumnIdentifier("cnv.sample.name");
  public static final ReportTableColumnIdentifier SAMPLE_TYPE= new ReportTableColumnIdentifier("cnv.sample.type");
  public static final ReportTableColumnIdentifier LIBRARY_SIZE= new ReportTableColumnIdentifier("cnv.library.size");
  public static final ReportTableColumnIdentifier COVERAGE_TYPE = new ReportTableColumnIdentifier("cnv.coverage.type");
  public static final ReportTableColumnIdentifier CHR = new ReportTableColumnIdentifier("cnv.chromosome");
  /**
   * Row identifiers, of a different type from the column identifiers above.
   */
  public static final ReportTableRowIdentifier NORMAL = new ReportTableRowIdentifier("cnv.coverage.normal");
  public static final ReportTableRowIdentifier NO_TARGET = new ReportTableRowIdentifier("cnv.no.target");
  public static final ReportTableRowIdentifier DISPROPORTIONATE = new ReportTableRowIdentifier("cnv.disproportionate");

  /**
   * Element identifiers for the calls tables. The column identifiers that follow are grouped with
   * them.
   */
  public static final ReportElementIdentifier CNV_CALLS = new ReportElementIdentifier("cnv.calls");
  public static final ReportElementIdentifier CNV_GENE_CALLS = new ReportElementIdentifier("cnv.gene.calls");

  public static final ReportTableColumnIdentifier LOSS = new ReportTableColumnIdentifier("cnv.loss");
  public static final ReportTableColumnIdentifier GAIN = new ReportTableColumnIdentifier("cnv.gain");
  public static final ReportTableColumnIdentifier UNKNOWN = new ReportTableColumnIdentifier("cnv.unknown");
  public static final ReportTableColumnIdentifier TOTAL = new ReportTableColumnIdentifier("cnv.total");

  /**
   * Single row identifier in this group.
   */
  public static final ReportTableRowIdentifier CNV_COUNT = new ReportTableRowIdentifier("cnv.count");

  /**
   * Row identifier paired with the gene calls element by its name.
   */
  public static final ReportTableRowIdentifier CNV_GENE_COUNT = new ReportTableRowIdentifier("cnv.gene.count");

  /**
   * Report identifier for the second report, listed before its element and column identifiers.
   */
  public static final ReportIdentifier REPORT_ALGO = new ReportIdentifier("cnv.report.algo");

  /**
   * Element identifier followed by six column identifiers grouped with it.
   */
  public static final ReportElementIdentifier BIC_OPTIM = new ReportElementIdentifier("cnv.bic.optim");
  public static final ReportTableColumnIdentifier START_BIC = new ReportTableColumnIdentifier("cnv.start.bic");
  public static final ReportTableColumnIdentifier END_BIC = new ReportTableColumnIdentifier("cnv.end.bic");
  public static final ReportTableColumnIdentifier START_MAX = new ReportTableColumnIdentifier("cnv.start.max");
  public static final ReportTableColumnIdentifier END_MAX = new ReportTableColumnIdentifier("cnv.end.max");
  public static final ReportTableColumnIdentifier TARGETS = new ReportTableColumnIdentifier("cnv.targets");
  public static final ReportTableColumnIdentifier POSITIONS = new ReportTableColumnIdentifier("cnv.positions");

  /**
   * Three more column identifiers. Two of their key strings start with "cnv.end.", which differs
   * from their field names, so the key text must be used exactly as written.
   */
  public static final ReportTableColumnIdentifier BASELINE = new ReportTableColumnIdentifier("cnv.baseline.coverage");
  public static final ReportTableColumnIdentifier CASE = new ReportTableColumnIdentifier("cnv.end.case.coverage");
  public static final ReportTableColumnIdentifier COMMENT = new ReportTableColumnIdentifier("cnv.end.case.comment");

}
