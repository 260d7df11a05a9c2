/*
 * Collects the column titles of a summary table as public string constants, one per statistic:
 * contig and reference identity, read counts by strand and pairing state, pair distance, match
 * quality, coverage, GC and consensus figures, and zero-coverage region sizes. There is no logic
 * here, and each value is the literal title text, so any code that builds or matches the table
 * through these constants sees exactly the text set here.
 */
package com.zalvevio.api.genomics.base.algo.mappingreport;

public class SummaryTableColumns
{
    public static final String CONTIG = "Contig";
    public static final String REFERENCE_NAME = "Reference name";
    public static final String REFERENCE_LATIN_NAME = "Reference Latin name";
    public static final String REFERENCE_DESCRIPTION = "Reference description";
    public static final String REFERENCE_LENGTH = "Reference length";
    public static final String MAPPED_READS = "Mapped reads";
    public static final String FORWARD_READS = "Forward reads";
    public static final String REVERSED_READS = "Reversed reads";
    public static final String READS_IN_ALIGNED_PAIRS = "Reads in aligned pairs";
    /**
     * The three broken-pair columns split broken pairs by cause: wrong distance or inverted mate,
     * mate on another contig, and mate not mapped.
     */
    public static final String READS_IN_BROKEN_PAIRS_WRONG_DISTANCE_OR_MATE_INVERTED = "Reads in broken pairs: wrong distance or mate inverted";
    public static final String READS_IN_BROKEN_PAIRS_MATE_ON_OTHER_CONTIG = "Reads in broken pairs: mate on other contig";
    public static final String READS_IN_BROKEN_PAIRS_MATE_NOT_MAPPED = "Reads in broken pairs: mate not mapped";
    public static final String AVERAGE_DISTANCE = "Average distance";
    public static final String STANDARD_DEVIATION_DISTANCE = "Standard deviation distance";
    public static final String NON_SPECIFIC_MATCHES = "Non-specific matches";
    public static final String NON_PERFECT_MATCHES = "Non-perfect matches";
    public static final String MINIMUM_COVERAGE = "Minimum coverage";
    public static final String MAXIMUM_COVERAGE = "Maximum coverage";
    public static final String AVERAGE_COVERAGE = "Average coverage";
    public static final String STANDARD_DEVIATION_COVERAGE = "Standard deviation coverage";
    /**
     * These three repeat the minimum, average and standard deviation coverage columns above but
     * leave out zero-coverage regions; no maximum variant of this kind is defined.
     */
    public static final String MINIMUM_COVERAGE_EXCL_ZERO_COVERAGE_REGIONS = "Minimum coverage excl. zero coverage regions";
    public static final String AVERAGE_COVERAGE_EXCL_ZERO_COVERAGE_REGIONS = "Average coverage excl. zero coverage regions";
    public static final String STANDARD_DEVIATION_COVERAGE_EXCL_ZERO_COVERAGE_REGIONS = "Standard deviation coverage excl. zero coverage regions";
    public static final String PCT_GC = "% GC";
    public static final String CONSENSUS_LENGTH = "Consensus length";
    public static final String FRACTION_OF_REFERENCE_COVERED = "Fraction of reference covered";
    /**
     * The six columns from here to the end describe zero-coverage regions: their count, then the
     * minimum, maximum, average, standard deviation and total of their lengths.
     */
    public static final String COUNT_ZERO_COVERAGE_REGIONS = "Count (zero coverage regions)";
    public static final String MINIMUM_LENGTH_ZERO_COVERAGE_REGIONS = "Minimum length (zero coverage regions)";
    public static final String MAXIMUM_LENGTH_ZERO_COVERAGE_REGIONS = "Maximum length (zero coverage regions)";
    public static final String AVERAGE_LENGTH_ZERO_COVERAGE_REGIONS = "Average length (zero coverage regions)";
    public static final String STANDARD_DEVIATION_LENGTH_ZERO_COVERAGE_REGIONS = "Standard deviation length (zero coverage regions)";
    public static final String TOTAL_LENGTH_ZERO_COVERAGE_REGIONS = "Total length (zero coverage regions)";

}
// SummaryTableColumns
