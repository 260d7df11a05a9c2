/*
 * Declares fixed identifier constants for the combined read-mapping QC report, each built from a
 * dotted string key. There are three groups, in order: report element identifiers for the report's
 * sections, table column identifiers, and table row identifiers. The class has no state or
 * behaviour beyond these static final fields, which are created once when the class is loaded.
 * Code that builds or reads report tables names its elements, columns and rows by these shared
 * constants, so both sides get the same identifier objects.
 */
package com.zalvevio.genomics.base.algo.mappingreport;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

/**
 * Holds only public static final constants, so it is never instantiated for its own sake;
 * referencing any field initializes them all.
 */
public class QCReadMappingCombinedReportIdentifiers
{
    /**
     * Element identifiers name whole report sections; their keys share the "mapping.qc.combined."
     * prefix, except the two distribution keys below.
     */
    public static final ReportElementIdentifier REFERENCE_SUMMARY = new ReportElementIdentifier("mapping.qc.combined.reference.summary");
    public static final ReportElementIdentifier COVERAGE_STATISTICS = new ReportElementIdentifier("mapping.qc.combined.coverage.statistics");
    public static final ReportElementIdentifier READS_SUMMARY = new ReportElementIdentifier("mapping.qc.combined.reads.summary");
    public static final ReportElementIdentifier MAPPED_LENGTH_DISTRIBUTION = new ReportElementIdentifier("mapping.qc.combined.mapped.length.distribution");
    public static final ReportElementIdentifier MAPPED_PAIRS = new ReportElementIdentifier("mapping.qc.combined.mapped.pairs");
    public static final ReportElementIdentifier NON_SPECIFIC_MATCHES = new ReportElementIdentifier("mapping.qc.combined.nonspecificmatches");
    public static final ReportElementIdentifier NON_PERFECT_MATCHES = new ReportElementIdentifier("mapping.qc.combined.nonperfectmatches");
    /**
     * These two keys use the prefix "mapping.qc." without the "combined" segment, unlike the other
     * element keys in this class.
     */
    public static final ReportElementIdentifier INSERTION_DISTRIBUTION = new ReportElementIdentifier("mapping.qc.insertion.length.distribution");
    public static final ReportElementIdentifier DELETION_DISTRIBUTION = new ReportElementIdentifier("mapping.qc.deletion.length.distribution");
    public static final ReportElementIdentifier NUCLEOTIDE_DIFFERENCES = new ReportElementIdentifier("mapping.qc.combined.nucleotide.differences");
    public static final ReportElementIdentifier QUALITY_MATCH = new ReportElementIdentifier("mapping.qc.combined.quality.match.distribution");
    public static final ReportElementIdentifier QUALITY_MISMATCH = new ReportElementIdentifier("mapping.qc.combined.quality.mismatch.distribution");
    public static final ReportElementIdentifier MISMATCH_FRACTION = new ReportElementIdentifier("mapping.qc.combined.mismatch.fraction");
    public static final ReportElementIdentifier UNALIGNED_ENDS = new ReportElementIdentifier("mapping.qc.combined.unalignedends");
    /**
     * Column identifiers name table columns. COUNT through STD_DEV_DISTANCE cover counts, lengths,
     * percentages and pair distance statistics.
     */
    public static final ReportTableColumnIdentifier COUNT = new ReportTableColumnIdentifier("mapping.qc.combined.count");
    public static final ReportTableColumnIdentifier TOTAL_LENGTH = new ReportTableColumnIdentifier("mapping.qc.combined.total.length");
    public static final ReportTableColumnIdentifier AVERAGE_LENGTH = new ReportTableColumnIdentifier("mapping.qc.combined.average.length");
    /**
     * The key string is kept exactly as written here; changing its spelling changes the identifier
     * it produces.
     */
    public static final ReportTableColumnIdentifier TOTAL_CONSENSUS_LENGTH = new ReportTableColumnIdentifier("mapping.qc.combined.total.concensus.length");
    public static final ReportTableColumnIdentifier GC_PERCENTAGE = new ReportTableColumnIdentifier("mapping.qc.combined.gc.percentage");
    public static final ReportTableColumnIdentifier PAIRED_PERCENTAGE = new ReportTableColumnIdentifier("mapping.qc.combined.paired.percentage");
    public static final ReportTableColumnIdentifier BROKEN_PERCENTAGE = new ReportTableColumnIdentifier("mapping.qc.combined.paired.broken.percentage");
    public static final ReportTableColumnIdentifier MEAN_DISTANCE = new ReportTableColumnIdentifier("mapping.qc.combined.paired.distance.mean");
    public static final ReportTableColumnIdentifier STD_DEV_DISTANCE = new ReportTableColumnIdentifier("mapping.qc.combined.paired.distance.stddev");
    /**
     * A column whose key is "mapping.qc.combined.empty", separate from every other column key.
     */
    public static final ReportTableColumnIdentifier EMPTY = new ReportTableColumnIdentifier("mapping.qc.combined.empty");
    /**
     * One column per read symbol A, C, G, T and "-". Each key ends in that symbol, and the dash
     * key ends in "-".
     */
    public static final ReportTableColumnIdentifier READ_A = new ReportTableColumnIdentifier("mapping.qc.combined.a");
    public static final ReportTableColumnIdentifier READ_C = new ReportTableColumnIdentifier("mapping.qc.combined.c");
    public static final ReportTableColumnIdentifier READ_G = new ReportTableColumnIdentifier("mapping.qc.combined.g");
    public static final ReportTableColumnIdentifier READ_T = new ReportTableColumnIdentifier("mapping.qc.combined.t");
    public static final ReportTableColumnIdentifier READ_DASH = new ReportTableColumnIdentifier("mapping.qc.combined.-");
    /**
     * TOTAL is a column of its own; its key differs from the TOTAL_LENGTH and
     * TOTAL_CONSENSUS_LENGTH keys.
     */
    public static final ReportTableColumnIdentifier TOTAL = new ReportTableColumnIdentifier("mapping.qc.combined.total");
    /**
     * Row identifiers name table rows. The first six cover the fraction covered, minimum, median,
     * average, standard deviation and maximum coverage.
     */
    public static final ReportTableRowIdentifier FRACTION_COVERED = new ReportTableRowIdentifier("mapping.qc.combined.fraction.covered");
    public static final ReportTableRowIdentifier MIN_COVERAGE = new ReportTableRowIdentifier("mapping.qc.combined.min.coverage");
    public static final ReportTableRowIdentifier MEDIAN_COVERAGE = new ReportTableRowIdentifier("mapping.qc.combined.median.coverage");
    public static final ReportTableRowIdentifier AVERAGE_COVERAGE = new ReportTableRowIdentifier("mapping.qc.combined.average.coverage");
    public static final ReportTableRowIdentifier STD_DEVIATION = new ReportTableRowIdentifier("mapping.qc.combined.std.deviation");
    public static final ReportTableRowIdentifier MAX_COVERAGE = new ReportTableRowIdentifier("mapping.qc.combined.max.coverage");
    public static final ReportTableRowIdentifier PERCENTAGE_READS = new ReportTableRowIdentifier("mapping.qc.combined.percentage.reads");
    public static final ReportTableRowIdentifier MEAN_LENGTH = new ReportTableRowIdentifier("mapping.qc.combined.mean.length");
    /**
     * These two row keys differ only in their final segment, "of.reference" versus "of.bases", so
     * they remain separate rows.
     */
    public static final ReportTableRowIdentifier POSITIONS_COVERED_PERCENTAGE_OF_REFERENCE = new ReportTableRowIdentifier("mapping.qc.combined.positions.covered.percentage.of.reference");
    public static final ReportTableRowIdentifier POSITIONS_COVERED_PERCENTAGE_OF_BASES = new ReportTableRowIdentifier("mapping.qc.combined.positions.covered.percentage.of.bases");

}
