/*
 * Holds the fixed help texts shown with the QC plots and tables as string constants, with no
 * logic. Most measures have three texts: a DESCRIPTION for the x/y chart, a SUMMARY_DESCRIPTION
 * for the per-value table and a TABLE_DESCRIPTION for the table grouped by ranges. Sequence length
 * has no range-table text, and duplicated sequences have a single text. Each text starts with a
 * sentence defining the measure, followed by newline-separated lines that each name an axis or
 * column and what it holds.
 */
package com.zalvevio.genomics.base.algo.qc;

/**
 * Contains only constants. The private constructor below prevents instances.
 */
public final class ReportDescriptions {

	/**
	 * For sequence length, both the chart's y value and the summary's % column are divided by the
	 * total number of sequences, while abs is the raw count at that length.
	 */
	public static final String LENGTH_DISTRIBUTION_DESCRIPTION = "Distribution of sequence lengths. In cases of untrimmed Illumina reads it will just contain a single peak.\nx: sequence length in base-pairs\ny: number of sequences featuring a particular length normalized to the total number of sequences";
	public static final String LENGTH_SUMMARY_DESCRIPTION = "Summarizes the frequencies of observed sequence lengths.\nsequence length: number of bases that make up the sequence\nabs: number of sequences observed at that sequence length\n%: number of sequences observed at that sequence length normalized to the total number sequences";
	/**
	 * The three base-coverage texts describe per-position counts of covering sequences, divided by
	 * the total number of sequences. The table text averages these over a position range written p
	 * - r.
	 */
	public static final String BASE_COVERAGE_DESCRIPTION = "The number of sequences that support (cover) the individual base positions. In cases of untrimmed Illumina reads it will just contain a rectangle.\nx: base position\ny: number of sequences covering individual base positions normalized to the total number of sequences";
	public static final String BASE_COVERAGE_SUMMARY_DESCRIPTION = "Summarizes the number of sequences that support (cover) the individual base positions.\nabs: number of sequences covering individual base positions\n%: number of sequences covering individual base positions normalized to the total number of sequences";
	public static final String BASE_COVERAGE_TABLE_DESCRIPTION = "Summarizes the number of sequences that support (cover) the individual base positions.\np - r: The base positions in the read\nThe columns contain the mean number of sequences covering the respective base positions normalized to the total number of sequences";
	/**
	 * GC-content counts ambiguous bases in the denominator. For example, a 100-base read with 40 G
	 * or C bases and 5 ambiguous bases has a GC-content of 40 percent, because the 5 ambiguous
	 * bases stay among the 100. The table groups sequences by percentage ranges written p% - r%.
	 */
	public static final String GC_CONTENT_DISTRIBUTION_DESCRIPTION = "Distribution of GC-contents. The GC-content of a sequence is calculated as the number of GC-bases compared to all bases (including ambiguous bases).\nx: relative GC-content of a sequence in percent\ny: number of sequences featuring particular GC-percentages normalized to the total number of sequences";
	public static final String GC_CONTENT_SUMMARY_DESCRIPTION = "Summarizes the distribution of GC-contents. The GC-content of a sequence is calculated as the number of GC-bases compared to all bases (including ambiguous bases).\n% GC-content: relative GC-content of a sequence in percent\nabs: number of sequences featuring particular GC-percentages\n%: number of sequences featuring particular GC-percentages normalized to the total number of sequences";
	public static final String GC_CONTENT_TABLE_DESCRIPTION = "Summarizes the distribution of GC-contents. The GC-content of a sequence is calculated as the number of GC-bases compared to all bases (including ambiguous bases).\np% - r%: percentage range\nThe columns contain the number of sequences featuring the particular GC-percentage range normalized to the total number of sequences";
	/**
	 * N-content uses the same all-bases denominator. The 100-base read with 5 ambiguous bases from
	 * the GC example has an N-content of 5 percent.
	 */
	public static final String N_CONTENT_DISTRIBUTION_DESCRIPTION = "Distribution of N-contents. The N-content of a sequence is calculated as the number of ambiguous bases compared to all bases.\nx: relative N-content of a sequence in percent\ny: number of sequences featuring particular N-percentages normalized to the total number of sequences";
	public static final String N_CONTENT_SUMMARY_DESCRIPTION = "Summarizes the distribution of N-contents. The N-content of a sequence is calculated as the number of ambiguous bases compared to all bases.\n% ambiguous bases: relative N-content of a sequence in percent\nabs: number of sequences featuring particular N-percentages\n%: number of sequences featuring particular N-percentages normalized to the total number of sequences";
	public static final String N_CONTENT_TABLE_DESCRIPTION = "Summarizes the distribution of N-contents. The N-content of a sequence is calculated as the number of ambiguous bases compared to all bases.\np% - r%: percentage range\nThe columns contain the number of sequences featuring particular N-percentages normalized to the total number of sequences";
	/**
	 * Unlike the per-sequence measures, the nucleotide coverage texts divide by the number of
	 * bases observed at each position, not by the number of sequences. The chart and summary texts
	 * cover A, C, G, T and ambiguous bases, while the table text names only the four nucleotides.
	 */
	public static final String NUCLEOTIDE_COVERAGE_DESCRIPTION = "Coverages for the four DNA nucleotides and ambiguous bases.\nx: base position\ny: number of nucleotides observed per type normalized to the total number of nucleotides observed at that position";
	public static final String NUCLEOTIDE_COVERAGE_SUMMARY_DESCRIPTION = "Summarizes the coverages for the four DNA nucleotides and ambiguous bases.\ncoverage: total number of bases observed at that base position\n% ACTGN: number of nucleotides observed per type and base position normalized to the total number of nucleotides observed at that position";
	public static final String NUCLEOTIDE_COVERAGE_TABLE_DESCRIPTION = "Summarizes the coverages for the four DNA nucleotides.\np - r: The base positions in the read\nThe columns contain the mean number of nucleotides observed per type normalized to the total number of nucleotides observed at those positions";
	/**
	 * G and C are combined into one per-position fraction. For example, a position with 200 bases
	 * observed, 90 of them G or C, has a y value of 45 percent. The summary also lists the 200 as
	 * coverage and the 90 as abs.
	 */
	public static final String GC_COVERAGE_DESCRIPTION = "Combined coverage of G- and C-bases.\nx: base position\ny: number of G- and C-bases observed at current position normalized to the total number of bases observed at that position";
	public static final String GC_COVERAGE_SUMMARY_DESCRIPTION = "Summarizes the cumulative coverage of G- and C-bases.\ncoverage: total number of bases observed at that base position\nabs: number of G- and C-bases observed at current position\n%: number of G- and C-bases observed at current position normalized to the total number of bases observed at that position";
	public static final String GC_COVERAGE_TABLE_DESCRIPTION = "Summarizes the cumulative coverage of G- and C-bases.\np - r: The base positions in the read\nThe columns contain the mean number of G- and C-bases observed at the base positions normalized to the total number of bases observed at those positions";
	/**
	 * Same per-position scheme as GC coverage, but counting ambiguous bases. For example, 4
	 * ambiguous bases out of 200 observed at a position gives 2 percent.
	 */
	public static final String AMBIGUOUS_COVERAGE_DESCRIPTION = "Combined coverage of ambiguous bases.\nx: base position\ny: number of ambiguous bases observed at current position normalized to the total number of bases observed at that position";
	public static final String AMBIGUOUS_COVERAGE_SUMMARY_DESCRIPTION = "Summarizes the cumulative coverage of ambiguous bases.\ncoverage: total number of bases observed at that base position\nabs: number of ambiguous bases observed at current position\n%: number of ambiguous bases observed at current position normalized to the total number of bases observed at that position";
	public static final String AMBIGUOUS_COVERAGE_TABLE_DESCRIPTION = "Summarizes the cumulative coverage of ambiguous bases.\np - r: The base positions in the read\nThe columns contain the mean number of ambiguous bases observed at the base positions normalized to the total number of bases observed at those positions";
	/**
	 * Each sequence is reduced to the arithmetic mean of its base qualities on the PHRED scale.
	 * For example, a three-base read with qualities 30, 30 and 20 scores 80/3, about 26.7. The
	 * range table groups these means into PHRED ranges written x - y.
	 */
	public static final String QUALITY_DISTRIBUTION_DESCRIPTION = "Distribution of average sequence quality scores. The quality of a sequence is calculated as the arithmetic mean of its base qualities.\nx: PHRED-score\ny: number of sequences observed at that qual. score normalized to the total number of sequences";
	public static final String QUALITY_SUMMARY_DESCRIPTION = "Summarizes the distribution of average sequence quality scores. The quality of a sequence is calculated as the arithmetic mean of its base qualities.\naverage quality: PHRED-score\nabs: number of sequences observed at that qual. score\n%: number of sequences observed at that qual. score normalized to  the total number of sequences";
	public static final String QUALITY_TABLE_DESCRIPTION = "Summarizes the distribution of average sequence quality scores. The quality of a sequence is calculated as the arithmetic mean of its base qualities.\nx - y: PHRED range\nThe columns contain the number of sequences observed at that qual. score normalized to the total number of sequences";
	/**
	 * The base-wise quality texts describe the distribution of quality scores at each position
	 * through the median and percentiles. The summary adds how many quality values were seen
	 * there, and the table averages the medians over a position range.
	 */
	public static final String BASEWISE_QUALITY_DESCRIPTION = "Base-quality distribution along the base positions.\nx: base position\ny: median & percentiles of quality scores observed at that base position";
	public static final String BASEWISE_QUALITY_SUMMARY_DESCRIPTION = "Summarizes the base-quality distribution along the base positions.\ncoverage: total number of quality values observed at that base position\nmedian & percentiles: median & percentiles of quality scores observed at that base position";
	public static final String BASEWISE_QUALITY_TABLE_DESCRIPTION = "Summarizes the base-quality distribution along the base positions.\np - r: The base positions in the read\nThe columns contain the mean of the median of quality scores observed at the base positions";
	/**
	 * The k-mer texts use a fixed k-mer length of 5 and skip 5mers containing ambiguous bases. The
	 * expected frequency is the product of the five nucleotide probabilities. For example, with an
	 * empirical probability for A of 0.3, AAAAA is expected at 0.3^5 = 0.00243, so an observed
	 * frequency of 0.0243 gives a ratio of 10. The chart and summary cover the top five 5mers,
	 * while the table text covers only the single most enriched one.
	 */
	public static final String KMER_DESCRIPTION = "The five most-overrepresented 5mers. The over-representation of a 5mer is calculated as the ratio of the observed and expected 5mer frequency. The expected frequency is calculated as product of the empirical nucleotide probabilities that make up the 5mer. (5mers that contain ambiguous bases are ignored)\nx: base position\ny: number of times a 5mer has been observed normalized to all 5mers observed at that position";
	public static final String KMER_SUMMARY_DESCRIPTION = "Summarizes the five most-overrepresented 5mers. The over-representation of a 5mer is calculated as the ratio of the expected and observed 5mer frequency. The expected frequency is calculated as product of the empirical nucleotide probabilities that make up the k-mer. (5mers that contain ambiguous bases are ignored)\ncoverage: number of 5mers observed at that position\n%: number of times a 5mer has been observed at that position normalized to all 5mers observed at that position";
	public static final String KMER_TABLE_DESCRIPTION = "Summarizes the most-overrepresented 5mer. The over-representation of a 5mer is calculated as the ratio of the expected and observed 5mer frequency. The expected frequency is calculated as product of the empirical nucleotide probabilities that make up the k-mer. (5mers that contain ambiguous bases are ignored)\np - r: The base positions in the read\nThe columns contain the mean number of times the most enriched 5mer has been observed at the base positions normalized to all 5mers observed at those positions";
	/**
	 * Duplication levels are divided by the number of unique sequences, not by the total. For
	 * example, reads X, X, X, Y give two unique sequences: one at level 3 and one at level 1, each
	 * shown as 50 percent.
	 */
	public static final String DUPLICATION_LEVEL_DESCRIPTION = "Duplication level distribution. Duplication levels are simply the count of how often a particular sequence has been found.\nx: duplicate count\ny: number of sequences that have been found that many times normalized to the number of unique sequences";
	public static final String DUPLICATION_LEVEL_SUMMARY_DESCRIPTION = "Summarizes the duplication level distribution. Duplication levels are simply the count of how often a particular sequence has been found.\nduplicate count: number of times a sequence has been seen\nabs: number of sequences that have been found that many times\n%: number of sequences that have been found that many times normalized to the number of unique sequences";
	public static final String DUPLICATION_LEVEL_TABLE_DESCRIPTION = "Summarizes the duplication level distribution. Duplication levels are simply the count of how often a particular sequence has been found.\nx - y: sequence duplication range\nThe columns contain the number of sequences that have been found that many times normalized to the number of unique sequences";
	public static final String NOT_IMPLEMENTED_DESCRIPTION = "not implemented";
	/**
	 * The sequence column shows only the 5'-end of each repeated sequence. Its % value is the
	 * repeat count divided by the number of unique sequences. For example, a sequence seen 3 times
	 * among 4 unique sequences shows abs 3 and 75 percent.
	 */
	public static final String DUPLICATED_SEQUENCES_DESCRIPTION = "Reports sequences that have been observed more than once.\nsequence: the 5'-end of the sequence that has been found multiple times\nabs: number of times this sequence has been observed\n%: number of times this sequence has been observed normalized to the number of unique sequences";

	private ReportDescriptions() {
	}
}
