/*
 * Holds the fixed string identifiers for RNA-seq reports, along with the table elements, rows and
 * columns inside them. It also has helpers that build per-biotype identifiers and cut an
 * identifier back to the text after its last dot. Most constants are grouped by the report element
 * they belong to: an element identifier comes first, then its row and column identifiers. All
 * names except RNA_SEQ_COMBINED start with the "rna_seq" prefix. The helpers work only on the
 * strings that getAsString returns, so a row and a column built from the same text can be matched
 * by name.
 */
package com.zalvevio.genomics.base.algo.rnaseq;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

public class RnaSeqReportIdentifiers {

  /**
   * Its string is also the prefix that biotypeName puts in front of every biotype identifier.
   */
  public static final ReportIdentifier RNA_SEQ = new ReportIdentifier("rna_seq");

  /**
   * These generic value, count and percentage columns are shared by tables that are keyed by the
   * row identifiers below.
   */
  public static final ReportTableColumnIdentifier VALUE_COLUMN = new ReportTableColumnIdentifier("rna_seq.value");
  public static final ReportTableColumnIdentifier COUNT_COLUMN = new ReportTableColumnIdentifier("rna_seq.count");
  public static final ReportTableColumnIdentifier PERCENTAGE_COLUMN = new ReportTableColumnIdentifier(
      "rna_seq.percentage");

  /**
   * The paired and single read elements both use the mapped, broken and not-mapped rows that
   * follow.
   */
  public static final ReportElementIdentifier PAIRED_READS = new ReportElementIdentifier("rna_seq.paired_reads");
  public static final ReportElementIdentifier SINGLE_READS = new ReportElementIdentifier("rna_seq.single_reads");
  public static final ReportTableRowIdentifier MAPPED_ROW = new ReportTableRowIdentifier("rna_seq.mapped");
  public static final ReportTableRowIdentifier BROKEN_ROW = new ReportTableRowIdentifier("rna_seq.broken");
  public static final ReportTableRowIdentifier NOT_MAPPED_ROW = new ReportTableRowIdentifier("rna_seq.not_mapped");

  public static final ReportElementIdentifier FRAGMENT_STATISTICS = new ReportElementIdentifier(
      "rna_seq.fragment_statistics");
  public static final ReportTableRowIdentifier GENE_ROW = new ReportTableRowIdentifier("rna_seq.gene");
  public static final ReportTableRowIdentifier INTERGENIC_ROW = new ReportTableRowIdentifier("rna_seq.intergenic");

  public static final ReportElementIdentifier COUNTING_SCHEME = new ReportElementIdentifier("rna_seq.counting_scheme");

  public static final ReportElementIdentifier SPIKE_IN = new ReportElementIdentifier("rna_seq.spike_in");
  public static final ReportTableRowIdentifier SPIKE_IN_EVALUATION = new ReportTableRowIdentifier(
      "rna_seq.spike_in_evaluation");
  public static final ReportTableRowIdentifier NUMBER_DETECTED = new ReportTableRowIdentifier(
      "rna_seq.number_detected");
  public static final ReportTableRowIdentifier COEFFICIENT_OF_CORRELATION = new ReportTableRowIdentifier(
      "rna_seq.coefficient_of_correlation");
  public static final ReportTableRowIdentifier READS_MAPPED = new ReportTableRowIdentifier("rna_seq.reads_mapped");
  public static final ReportTableRowIdentifier PERCENT_READS_MAPPED = new ReportTableRowIdentifier(
      "rna_seq.percent_reads_mapped");
  public static final ReportTableRowIdentifier LOWER_LIMIT_OF_DETECTION = new ReportTableRowIdentifier(
      "rna_seq.lower_limit_of_detection");

  public static final ReportElementIdentifier STRANDEDNESS = new ReportElementIdentifier("rna_seq.strandedness");
  public static final ReportTableRowIdentifier SETTING = new ReportTableRowIdentifier("rna_seq.setting");
  public static final ReportTableRowIdentifier FORWARD = new ReportTableRowIdentifier("rna_seq.forward");
  public static final ReportTableRowIdentifier REVERSE = new ReportTableRowIdentifier("rna_seq.reverse");
  /**
   * Unlike its neighbours, the last segment here is upper case, so shortNameOfRow returns
   * "IGNORED" rather than a lower-case word.
   */
  public static final ReportTableRowIdentifier IGNORED = new ReportTableRowIdentifier("rna_seq.IGNORED");

  public static final ReportElementIdentifier ADAPTER = new ReportElementIdentifier("rna_seq.adapter");
  public static final ReportTableRowIdentifier READ_THROUGH_ADAPTERS = new ReportTableRowIdentifier(
      "rna_seq.read_through_adapters");

  public static final ReportElementIdentifier BIOTYPES_DISTRIBUTION = new ReportElementIdentifier(
      "rna_seq.biotypes_distribution");
  public static final ReportTableColumnIdentifier BIOTYPE_COLUMN = new ReportTableColumnIdentifier("rna_seq.biotype");

  public static final ReportElementIdentifier LENGTH_COVERAGE = new ReportElementIdentifier("rna_seq.length_coverage");
  public static final ReportTableRowIdentifier EXPECTED_BIAS = new ReportTableRowIdentifier("rna_seq.expected_bias");
  public static final ReportTableRowIdentifier BIAS = new ReportTableRowIdentifier("rna_seq.bias");
  public static final ReportTableRowIdentifier VERY_LONG = new ReportTableRowIdentifier("rna_seq.very_long");

  /**
   * This uses its own prefix "rna_seq_combined", which is separate from RNA_SEQ, so identifiers
   * built by biotypeName never start with it.
   */
  public static final ReportIdentifier RNA_SEQ_COMBINED = new ReportIdentifier("rna_seq_combined");

  /**
   * These section names add dots inside the phrase, for example "rna_seq.adapter.section".
   * Splitting them on dots therefore gives more segments than the flat element names above.
   */
  public static final ReportElementIdentifier ADAPTER_SECTION = new ReportElementIdentifier("rna_seq.adapter.section");
  public static final ReportElementIdentifier BIOTYPES_SECTION = new ReportElementIdentifier(
      "rna_seq.biotypes.section");
  public static final ReportElementIdentifier FRAGMENT_COUNT_SECTION = new ReportElementIdentifier(
      "rna_seq.fragment.count.section");
  public static final ReportElementIdentifier TRANSCRIPT_LENGTH_SECTION = new ReportElementIdentifier(
      "rna_seq.transcript.length.section");
  public static final ReportElementIdentifier READ_COUNT_SECTION = new ReportElementIdentifier(
      "rna_seq.read.count.section");
  public static final ReportElementIdentifier SPIKE_IN_SECTION = new ReportElementIdentifier(
      "rna_seq.spike.in.section");
  public static final ReportElementIdentifier STRANDEDNESS_SECTION = new ReportElementIdentifier(
      "rna_seq.strandedness.section");

  /* RNA-SEQ */
  public static final ReportElementIdentifier READ_COUNT = new ReportElementIdentifier("rna_seq.read_count");

  /**
   * These column identifiers use different strings from MAPPED_ROW, BROKEN_ROW and NOT_MAPPED_ROW.
   * Converting one of those rows with columnIdFromRow therefore never yields these columns.
   */
  public static final ReportTableColumnIdentifier TOTAL_READ_COUNT =
      new ReportTableColumnIdentifier("rna_seq.total_read_count");
  public static final ReportTableColumnIdentifier PAIR_MAPPED =
      new ReportTableColumnIdentifier("rna_seq.pair_mapped");
  public static final ReportTableColumnIdentifier PAIR_BROKEN =
      new ReportTableColumnIdentifier("rna_seq.pair_broken");
  public static final ReportTableColumnIdentifier PAIR_NOT_MAPPED =
      new ReportTableColumnIdentifier("rna_seq.pair_not_mapped");
  public static final ReportTableColumnIdentifier SINGLE_MAPPED =
      new ReportTableColumnIdentifier("rna_seq.single_mapped");
  public static final ReportTableColumnIdentifier SINGLE_NOT_MAPPED =
      new ReportTableColumnIdentifier("rna_seq.single_not_mapped");

  /**
   * Reuses the row's exact string as a column identifier, so GENE_ROW becomes a column named
   * "rna_seq.gene" and its short name stays the same either way.
   */
  public static ReportTableColumnIdentifier columnIdFromRow(ReportTableRowIdentifier id) {
    return new ReportTableColumnIdentifier(id.getAsString());
  }

  /**
   * Builds "rna_seq.biotype." plus the given text, so "rRNA" gives "rna_seq.biotype.rRNA". If the
   * biotype itself contains a dot, only the part after that dot survives lastSegment.
   */
  private static String biotypeName(String biotype) {
    return RNA_SEQ.getAsString() + ".biotype." + biotype;
  }

  /**
   * Returns the same string as biotypeRow for the same biotype, which lets a biotype's row and
   * column be matched by name.
   */
  public static ReportTableColumnIdentifier biotypeColumn(String biotype) {
    return new ReportTableColumnIdentifier(biotypeName(biotype));
  }

  public static ReportTableRowIdentifier biotypeRow(String biotype) {
    return new ReportTableRowIdentifier(biotypeName(biotype));
  }

  /**
   * For example, COUNT_COLUMN gives "count".
   */
  public static String shortNameOfColumn(ReportTableColumnIdentifier id) {
    return lastSegment(id.getAsString());
  }

  public static String shortNameOfRow(ReportTableRowIdentifier id) {
    return lastSegment(id.getAsString());
  }

  /**
   * lastIndexOf returns -1 when the name has no dot, so substring(0) keeps the whole name. A name
   * that ends in a dot yields an empty string. Whitespace around the tail is trimmed.
   */
  private static String lastSegment(String name) {
    int index = name.lastIndexOf(".");
    return name.substring(index + 1).trim();
  }
}
