/*
 * Collects the fixed identifiers used to assemble the QC mapping report: two report identifiers,
 * element identifiers for the report's sections and distributions, and column and row identifiers
 * for its tables. Every constant wraps a dotted string key that begins with "mapping.qc". Because
 * the fields are static final, one identifier object is shared by all code that reads it. The
 * single method turns a row identifier into a column identifier with the same string, so a label
 * that serves as a row in one table can head a column in another.
 */
package com.zalvevio.api.genomics.base.algo.mappingreport;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

/**
 * Identifiers used when building the QC mapping report.
 */
public class QCMappingReportIdentifiers {

    /**
     * The two report identifiers differ only in their last key segment, reseq or denovo. Nothing
     * in this class picks between them, so the code that builds a report chooses which one it runs
     * under.
     */
    public static final ReportIdentifier REPORT_RESEQ = new ReportIdentifier("mapping.qc.report.reseq");
    public static final ReportIdentifier REPORT_DENOVO = new ReportIdentifier("mapping.qc.report.denovo");

    /**
     * Element identifiers stand for whole parts of the report, such as summaries, tables and
     * distributions. The row and column identifiers further down stand for positions inside a
     * table.
     */
    public static final ReportElementIdentifier ALL_MAPPED_READS = new ReportElementIdentifier(
            "mapping.qc.allmappedreads");

    public static final ReportElementIdentifier CONTIGS = new ReportElementIdentifier("mapping.qc.contigs");
    public static final ReportElementIdentifier NON_PERFECT_MATCHES = new ReportElementIdentifier(
            "mapping.qc.nonperfectmatches");
    public static final ReportElementIdentifier REFERENCE_COVERAGE = new ReportElementIdentifier(
            "mapping.qc.referencecoverage");
    public static final ReportElementIdentifier PAIRED_END_SUMMARY = new ReportElementIdentifier(
            "mapping.qc.pairedend");
    public static final ReportElementIdentifier COVERAGE_STATISTICS = new ReportElementIdentifier(
            "mapping.qc.coverage.statistics");
    public static final ReportElementIdentifier ZERO_COVERAGE_REGIONS = new ReportElementIdentifier(
            "mapping.qc.zerocoverage.regions");

    /**
     * Non-specific matches and unaligned ends have separate element keys, so each can be added to
     * or left out of the report on its own.
     */
    public static final ReportElementIdentifier NON_SPECIFIC_MATCHES = new ReportElementIdentifier(
            "mapping.qc.nonspecificmatches");
    public static final ReportElementIdentifier UNALIGNED_ENDS = new ReportElementIdentifier(
            "mapping.qc.unalignedends");

    public static final ReportElementIdentifier SUMMARY = new ReportElementIdentifier("mapping.qc.");
    public static final ReportElementIdentifier NUCLEOTIDE_DIFFERENCES = new ReportElementIdentifier(
            "mapping.qc.nucleotide.differences");
    public static final ReportElementIdentifier MAPPING_PERCENTAGES = new ReportElementIdentifier(
            "mapping.qc.mapping.percentages");
    public static final ReportElementIdentifier COUNTS = new ReportElementIdentifier("mapping.qc.counts");
    public static final ReportElementIdentifier LENGTH_DISTRIBUTION = new ReportElementIdentifier(
            "mapping.qc.read.length.distribution");
    /*
     * Insertion and deletion length distributions and quality distributions.
     */
    public static final ReportElementIdentifier INSERTION_DISTRIBUTION = new ReportElementIdentifier(
            "mapping.qc.insertion.length.distribution");
    public static final ReportElementIdentifier DELETION_DISTRIBUTION = new ReportElementIdentifier(
            "mapping.qc.deletion.length.distribution");
    public static final ReportElementIdentifier QUALITY_MATCH = new ReportElementIdentifier(
            "mapping.qc.quality.match.distribution");
    public static final ReportElementIdentifier QUALITY_MISMATCH = new ReportElementIdentifier(
            "mapping.qc.quality.mismatch.distribution");

    /**
     * The mismatch fraction has an element of its own, apart from NUCLEOTIDE_DIFFERENCES, so the
     * fraction and the per-nucleotide table are addressed separately.
     */
    public static final ReportElementIdentifier MISMATCH_FRACTION = new ReportElementIdentifier(
            "mapping.qc.mismatch.fraction");

    /*
     * Table columns.
     */
    public static final ReportTableColumnIdentifier NAME = new ReportTableColumnIdentifier("mapping.qc.name");
    public static final ReportTableColumnIdentifier VALUE = new ReportTableColumnIdentifier("mapping.qc.value");

    /*
     * Columns for mismatch table.
     */
    public static final ReportTableColumnIdentifier NUCLEOTIDE_IN_REFERENCE = new ReportTableColumnIdentifier(
            "mapping.qc.nucleotide.in.reference");
    public static final ReportTableColumnIdentifier DIFFERING_READBASES = new ReportTableColumnIdentifier(
            "mapping.qc.differing.readbases");
    /**
     * EMPTY is a column identifier with a key of its own, so even an unlabelled header position is
     * still addressed by a distinct identifier.
     */
    public static final ReportTableColumnIdentifier EMPTY = new ReportTableColumnIdentifier("mapping.qc.empty");
    public static final ReportTableColumnIdentifier READ_A = new ReportTableColumnIdentifier("mapping.qc.a");
    public static final ReportTableColumnIdentifier READ_C = new ReportTableColumnIdentifier("mapping.qc.c");
    public static final ReportTableColumnIdentifier READ_G = new ReportTableColumnIdentifier("mapping.qc.g");
    public static final ReportTableColumnIdentifier READ_T = new ReportTableColumnIdentifier("mapping.qc.t");
    public static final ReportTableColumnIdentifier READ_DASH = new ReportTableColumnIdentifier("mapping.qc.-");
    public static final ReportTableColumnIdentifier TOTAL = new ReportTableColumnIdentifier("mapping.qc.total");

    /*
     * Table rows.
     */
    public static final ReportTableRowIdentifier READS_IN_ALIGNED = new ReportTableRowIdentifier(
            "mapping.qc.reads.in.aligned");
    public static final ReportTableRowIdentifier READS_IN_BROKEN_PAIRS_WRONG_DIST_OR_MATE_INV = new ReportTableRowIdentifier(
            "mapping.qc.wrong.dist.or.mate.inv");
    public static final ReportTableRowIdentifier READS_IN_BROKEN_PAIRS_MATE_ON_OTHER_CONTIG = new ReportTableRowIdentifier(
            "mapping.qc.mate.on.other.config");
    public static final ReportTableRowIdentifier READS_IN_BROKEN_PAIRS_MATE_NOT_MAPPED = new ReportTableRowIdentifier(
            "mapping.qc.mate.not.mapped");
    public static final ReportTableRowIdentifier MEAN_DISTANCE = new ReportTableRowIdentifier(
            "mapping.qc.mean.distance");
    /**
     * COUNT and READ_COUNT have separate keys, so a table can show a count of items and a count of
     * reads side by side without a clash.
     */
    public static final ReportTableRowIdentifier COUNT = new ReportTableRowIdentifier("mapping.qc.count");
    public static final ReportTableRowIdentifier READ_COUNT = new ReportTableRowIdentifier("mapping.qc.read.count");
    public static final ReportTableRowIdentifier TYPE = new ReportTableRowIdentifier("mapping.qc.type");
    public static final ReportTableRowIdentifier MIN_LENGTH = new ReportTableRowIdentifier("mapping.qc.min.length");
    public static final ReportTableRowIdentifier MAX_LENGTH = new ReportTableRowIdentifier("mapping.qc.max.length");
    public static final ReportTableRowIdentifier MEAN_LENGTH = new ReportTableRowIdentifier("mapping.qc.mean.length");
    /**
     * Minimum, average, median and standard deviation of coverage each come as a pair of rows: one
     * over all positions, and one whose key adds "excl.zero" for the variant that leaves out
     * zero-coverage positions. Maximum coverage has no such pair.
     */
    public static final ReportTableRowIdentifier MIN_COVERAGE = new ReportTableRowIdentifier("mapping.qc.min.coverage");
    public static final ReportTableRowIdentifier MIN_EXCL_ZERO_COVERAGE = new ReportTableRowIdentifier(
            "mapping.qc.min.excl.zero.coverage");
    public static final ReportTableRowIdentifier MAX_COVERAGE = new ReportTableRowIdentifier("mapping.qc.max.coverage");
    public static final ReportTableRowIdentifier AVERAGE_COVERAGE = new ReportTableRowIdentifier(
            "mapping.qc.average.coverage");
    public static final ReportTableRowIdentifier MEDIAN_COVERAGE = new ReportTableRowIdentifier(
            "mapping.qc.median.coverage");
    public static final ReportTableRowIdentifier AVERAGE_EXCL_ZERO_COVERAGE = new ReportTableRowIdentifier(
            "mapping.qc.average.excl.zero.coverage");
    public static final ReportTableRowIdentifier MEDIAN_EXCL_ZERO_COVERAGE = new ReportTableRowIdentifier(
            "mapping.qc.median.excl.zero.coverage");

    /**
     * There are three separate total-length rows (generic, reference and consensus), so one table
     * can list the reference and consensus lengths together.
     */
    public static final ReportTableRowIdentifier TOTAL_LENGTH = new ReportTableRowIdentifier(
            "mapping.qc.total.length");
    public static final ReportTableRowIdentifier TOTAL_REFERENCE_LENGTH = new ReportTableRowIdentifier(
            "mapping.qc.total.reference.length");
    public static final ReportTableRowIdentifier TOTAL_CONSENSUS_LENGTH = new ReportTableRowIdentifier(
            "mapping.qc.total.consensus.length");
    public static final ReportTableRowIdentifier FRACTION_COVERED = new ReportTableRowIdentifier(
            "mapping.qc.fraction.covered");
    public static final ReportTableRowIdentifier PERCENTAGE_READS = new ReportTableRowIdentifier(
            "mapping.qc.percentage.reads");
    public static final ReportTableRowIdentifier PERCENTAGE_GC = new ReportTableRowIdentifier(
            "mapping.qc.percentage.gc");
    public static final ReportTableRowIdentifier STD_DEVIATION = new ReportTableRowIdentifier(
            "mapping.qc.std.deviation");
    public static final ReportTableRowIdentifier STD_DEVIATION_EXCL_ZERO_COVERAGE = new ReportTableRowIdentifier(
            "mapping.qc.std.deviation.excl.zero.coverage");
    public static final ReportTableRowIdentifier CONTIG_SET = new ReportTableRowIdentifier("mapping.qc.contig.set");
    /**
     * Covered positions appear as an absolute count and as two percentages. One percentage is
     * taken against the reference and the other against the bases, and their keys differ only in
     * the last segment.
     */
    public static final ReportTableRowIdentifier POSITIONS_COVERED = new ReportTableRowIdentifier(
            "mapping.qc.positions.covered");
    public static final ReportTableRowIdentifier POSITIONS_COVERED_PERCENTAGE_OF_REFERENCE = new ReportTableRowIdentifier(
            "mapping.qc.positions.covered.percentage.of.reference");
    public static final ReportTableRowIdentifier POSITIONS_COVERED_PERCENTAGE_OF_BASES = new ReportTableRowIdentifier(
            "mapping.qc.positions.covered.percentage.of.bases");

    /**
     * Create a column from a row.
     * 
     * @param row
     *            A row identifier
     * @return Returns the column representing the row.
     */
    public static final ReportTableColumnIdentifier of(final ReportTableRowIdentifier row) {
        // A fresh column object is built on each call, from whatever string the row's getAsString
        // returns. For example, of(MEAN_LENGTH) gives a column carrying MEAN_LENGTH's string. A
        // null row throws NullPointerException when it is dereferenced.
        return new ReportTableColumnIdentifier(row.getAsString());

    }
}
