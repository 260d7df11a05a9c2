package com.zalvevio.genomics.base.algo.qc.report;

/**
 * Holds only fixed, user-facing explanation texts for the QC report, so it is final and never
 * instantiated. Most measures come in three variants: PLOT describes a chart, TABLE describes a
 * table's columns, and SUMMARY describes a condensed table over ranges. Each text starts with a
 * one-line description. Every following line, separated by "\n", is a legend entry: an axis or
 * column label, a colon, then its meaning. Editing a string changes the report text shown to
 * users. Keep the "\n" breaks and the "label: meaning" layout, since each line is one legend
 * entry. Summary legends use "p - r" for a range of base positions and "p% - r%" for a range of
 * percentages. The sequence-quality and duplication summaries use "x - y" for PHRED and
 * duplicate-count ranges instead.
 */
public final class Explanations {

	/**
	 * Blocks instantiation; together with final, the class can be neither created nor subclassed,
	 * so it is used only through its static constants.
	 */
	private Explanations(){}

	/**
	 * Shared legend prefix for per-sequence summaries whose rows are percentage ranges. It has no
	 * leading "\n" and ends with "the " and a trailing space, so the quantity the columns hold
	 * must be appended to finish the sentence. For example, appending "number of sequences
	 * featuring the particular GC-percentage range normalized to the total number of sequences"
	 * gives exactly the two legend lines of SEQUENCE_WISE_GC_CONTENT_SUMMARY. Without the appended
	 * text, the last line stops mid-sentence. The columns here are fractions of sequences falling
	 * into each range, so no "mean" is in the prefix. The sequence-quality and duplication
	 * summaries label their ranges "x - y", so this prefix does not match their legends.
	 */
	private static final String HEADER_SEQ_SUMMARY = "p% - r%: percentage range\nThe columns contain the ";
	/**
	 * Shared legend prefix for per-base summaries whose rows are ranges of base positions. The "%"
	 * signs are absent because p and r are positions in the read, not percentages. The prefix
	 * already ends with "mean " and a trailing space, because each per-base summary column
	 * averages a per-position value over the positions in the range. The appended text must
	 * therefore continue directly after "mean". For example, appending "number of sequences
	 * covering the respective base positions normalized to the total number of sequences"
	 * reproduces the legend of BASE_WISE_COVERAGE_SUMMARY. Appending "of the median of quality
	 * scores observed at the base positions" reproduces BASE_WISE_QUALITY_SUMMARY. A continuation
	 * that already starts with "mean" would repeat the word.
	 */
	private static final String HEADER_BASE_SUMMARY = "p - r: The base positions in the read\nThe columns contain the mean ";

	//##########################################################################
	// constants per sequence summaries

	/**
	 * The number of reads that have a particular read length. In cases of untrimmed Illumina reads it will just contain a single peak.
	 * <br>x: sequence length
	 * <br>y: number of reads featuring a particular length normalized to the total number of reads
	 */
	public static final String	SEQUENCE_WISE_LENGTH_DISTRIBUTION_PLOT = "Distribution of sequence lengths. In cases of untrimmed Illumina reads it will just contain a single peak." +
			"\nx: sequence length in base-pairs" +
			"\ny: number of sequences featuring a particular length normalized to the total number of sequences";

	/**
	 * The number of reads that have a particular read length.
	 * <br>sequence length: number of bases that make up the read
	 * <br>abs: number of reads featuring a particular length
	 * <br>%: number of reads featuring a particular length normalized to the total number of reads
	 */
	public static final String	SEQUENCE_WISE_LENGTH_DISTRIBUTION_TABLE = "Summarizes the frequencies of observed sequence lengths." +
			"\nsequence length: number of bases that make up the sequence" +
			"\nabs: number of sequences observed at that sequence length" +
			"\n%: number of sequences observed at that sequence length normalized to the total number sequences";

	//##########################################################################
	// constants per base summaries

	/**
	 * Summarizes the number of reads that support (cover) the individual base positions. In cases of untrimmed Illumina reads it will just contain a line.
	 * <br>x: base position
	 * <br>y: number of reads covering individual base positions normalized to the total number of reads
	 */
	public static final String	BASE_WISE_COVERAGE_PLOT = "The number of sequences that support (cover) the individual base positions. In cases of untrimmed Illumina reads it will just contain a line." +
			"\nx: base position" +
			"\ny: number of sequences covering individual base positions normalized to the total number of sequences";

	/**
	 * <br>abs: number of reads covering individual base positions
	 * <br>%: number of reads covering individual base positions normalized to the total number of reads
	 */
	public static final String	BASE_WISE_COVERAGE_TABLE = "Summarizes the number of sequences that support (cover) the individual base positions." +
			"\nabs: number of sequences covering individual base positions" +
			"\n%: number of sequences covering individual base positions normalized to the total number of sequences";

	/**
	 * Summarizes the number of reads that support (cover) the individual base positions.
	 * <br>p - r: The base positions in the read
	 * <br>The columns contain the mean number of reads covering the respective base positions normalized to the total number of reads
	 */
	public static final String	BASE_WISE_COVERAGE_SUMMARY = "Summarizes the number of sequences that support (cover) the individual base positions." +
			"\np - r: The base positions in the read" +
			"\nThe columns contain the mean number of sequences covering the respective base positions normalized to the total number of sequences";

	//##########################################################################
	// constants per sequence summaries

	/**
	 * The GC-content of a read is calculated as the number of GC-bases compared to all bases (including ambiguous bases).
	 * <br>x: relative GC-content of a read in percent
	 * <br>y: number of reads featuring particular GC-percentages normalized to the total number of reads
	 *
	 */
	public static final String	SEQUENCE_WISE_GC_CONTENT_PLOT = "Distribution of GC-contents. The GC-content of a sequence is calculated as the number of GC-bases compared to all bases (including ambiguous bases)." +
			"\nx: relative GC-content of a sequence in percent" +
			"\ny: number of sequences featuring particular GC-percentages normalized to the total number of sequences";

	/**
	 * The GC-content of a read is calculated as the number of GC-bases compared to all bases (including ambiguous bases).
	 * <br>% GC-content: relative GC-content of a read in percent
	 * <br>abs: number of reads featuring particular GC-percentages
	 * <br>%: number of reads featuring particular GC-percentages normalized to the total number of reads
	 *
	 */
	public static final String	SEQUENCE_WISE_GC_CONTENT_TABLE = "Summarizes the distribution of GC-contents. The GC-content of a sequence is calculated as the number of GC-bases compared to all bases (including ambiguous bases)." +
			"\n% GC-content: relative GC-content of a sequence in percent" +
			"\nabs: number of sequences featuring particular GC-percentages" +
			"\n%: number of sequences featuring particular GC-percentages normalized to the total number of sequences";

	/**
	 * The GC-content of a sequence is calculated as the number of GC-bases compared to all bases (including ambiguous bases).
	 * <br>p% - r%: percentage range
	 * <br>The columns contain the number of reads featuring the particular GC-percentage range normalized to the total number of reads
	 */
	public static final String	SEQUENCE_WISE_GC_CONTENT_SUMMARY = "Summarizes the distribution of GC-contents. The GC-content of a sequence is calculated as the number of GC-bases compared to all bases (including ambiguous bases)." +
			"\np% - r%: percentage range" +
			"\nThe columns contain the number of sequences featuring the particular GC-percentage range normalized to the total number of sequences";

	/**
	 * The N-content of a read is calculated as the number of ambiguous bases compared to all bases.
	 * <br>x: relative N-content of a read in percent
	 * <br>y: number of reads featuring particular N-percentages normalized to the total number of reads
	 *
	 */
	public static final String	SEQUENCE_WISE_N_CONTENT_PLOT = "Distribution of N-contents. The N-content of a sequence is calculated as the number of ambiguous bases compared to all bases." +
			"\nx: relative N-content of a sequence in percent" +
			"\ny: number of sequences featuring particular N-percentages normalized to the total number of sequences";

	/**
	 * The N-content of a read is calculated as the number of ambiguous bases compared to all bases.
	 * <br>% ambiguous bases: relative N-content of a read in percent
	 * <br>abs: number of reads featuring particular N-percentages
	 * <br>%: number of reads featuring particular N-percentages normalized to the total number of reads
	 *
	 */
	public static final String	SEQUENCE_WISE_N_CONTENT_TABLE = "Summarizes the distribution of N-contents. The N-content of a sequence is calculated as the number of ambiguous bases compared to all bases." +
			"\n% ambiguous bases: relative N-content of a sequence in percent" +
			"\nabs: number of sequences featuring particular N-percentages" +
			"\n%: number of sequences featuring particular N-percentages normalized to the total number of sequences";

	/**
	 * The N-content of a sequence is calculated as the number of ambiguous bases compared to all bases.
	 * <br>p% - r%: percentage range
	 * <br>The columns contain the number of reads featuring particular N-percentages normalized to the total number of reads
	 */
	public static final String	SEQUENCE_WISE_N_CONTENT_SUMMARY = "Summarizes the distribution of N-contents. The N-content of a sequence is calculated as the number of ambiguous bases compared to all bases." +
			"\np% - r%: percentage range" +
			"\nThe columns contain the number of sequences featuring particular N-percentages normalized to the total number of sequences";

	//##########################################################################
	// constants per base summaries

	/**
	 * Coverages for the four DNA nucleotides and ambiguous bases.
	 * <br>x: base position
	 * <br>y: number of nucleotides observed per type normalized to the total number of nucleotides observed at that position
	 *
	 */
	public static final String BASE_WISE_BASE_TYPE_PLOT = "Coverages for the four DNA nucleotides and ambiguous bases." +
			"\nx: base position" +
			"\ny: number of nucleotides observed per type normalized to the total number of nucleotides observed at that position";

	/**
	 * Summarizes the coverages for the four DNA nucleotides and ambiguous bases.
	 * <br>coverage: total number of bases observed at that base position
	 * <br>% ACTGN: number of nucleotides observed per type and base position normalized to the total number of nucleotides observed at that position
	 *
	 */
	public static final String BASE_WISE_BASE_TYPE_TABLE = "Summarizes the coverages for the four DNA nucleotides and ambiguous bases." +
			"\ncoverage: total number of bases observed at that base position" +
			"\n% ACTGN: number of nucleotides observed per type and base position normalized to the total number of nucleotides observed at that position";

	/**
	 * Summarizes the coverages for the four DNA nucleotides.
	 * <br>p - r: The base positions in the read
	 * <br>The columns contain the mean number of nucleotides observed per type normalized to the total number of nucleotides observed at those positions
	 */
	public static final String BASE_WISE_BASE_TYPE_SUMMARY = "Summarizes the coverages for the four DNA nucleotides." +
			"\np - r: The base positions in the read" +
			"\nThe columns contain the mean number of nucleotides observed per type normalized to the total number of nucleotides observed at those positions";

	/**
	 * Combined coverage of G- and C-bases.
	 * <br>x: base position
	 * <br>y: number of G- and C-bases observed at current position normalized to the total number of bases observed at that position
	 *
	 */
	public static final String BASE_WISE_GC_CONTENT_PLOT = "Combined coverage of G- and C-bases." +
			"\nx: base position" +
			"\ny: number of G- and C-bases observed at current position normalized to the total number of bases observed at that position";
	/**
	 * Summarizes the cumulative coverage of G- and C-bases.
	 * <br>coverage: total number of bases observed at that base position
	 * <br>abs: number of G- and C-bases observed at current position
	 * <br>%: number of G- and C-bases observed at current position normalized to the total number of bases observed at that position
	 *
	 */
	public static final String BASE_WISE_GC_CONTENT_TABLE = "Summarizes the cumulative coverage of G- and C-bases." +
			"\ncoverage: total number of bases observed at that base position" +
			"\nabs: number of G- and C-bases observed at current position" +
			"\n%: number of G- and C-bases observed at current position normalized to the total number of bases observed at that position";
	/**
	 * Summarizes the cumulative coverage of G- and C-bases.
	 * <br>p - r: The base positions in the read
	 * <br>The columns contain the mean number of G- and C-bases observed at the base positions normalized to the total number of bases observed at those positions
	 */
	public static final String BASE_WISE_GC_CONTENT_SUMMARY = "Summarizes the cumulative coverage of G- and C-bases." +
			"\np - r: The base positions in the read" +
			"\nThe columns contain the mean number of G- and C-bases observed at the base positions normalized to the total number of bases observed at those positions";

	/**
	 * plot of the combined coverage of ambiguous bases.
	 * <br>x: base position
	 * <br>y: number of ambigruous bases observed at current position normalized to the total number of bases observed at that position
	 *
	 */
	public static final String BASE_WISE_N_CONTENT_PLOT = "Combined coverage of ambiguous bases." +
			"\nx: base position" +
			"\ny: number of ambiguous bases observed at current position normalized to the total number of bases observed at that position";

	/**
	 * Summarizes the cumulative coverage of ambiguous bases.
	 * <br>coverage: total number of bases observed at that base position
	 * <br>abs: number of ambigruous bases observed at current position
	 * <br>%: number of ambigruous bases observed at current position normalized to the total number of bases observed at that position
	 *
	 */
	public static final String BASE_WISE_N_CONTENT_TABLE = "Summarizes the cumulative coverage of ambiguous bases." +
			"\ncoverage: total number of bases observed at that base position" +
			"\nabs: number of ambiguous bases observed at current position" +
			"\n%: number of ambiguous bases observed at current position normalized to the total number of bases observed at that position";

	/**
	 * Summarizes the cumulative coverage of ambiguous bases.
	 * <br>p - r: The base positions in the read
	 * <br>The columns contain the mean number of ambigruous bases observed at the base positions normalized to the total number of bases observed at those positions
	 */
	public static final String BASE_WISE_N_CONTENT_SUMMARY = "Summarizes the cumulative coverage of ambiguous bases." +
			"\np - r: The base positions in the read" +
			"\nThe columns contain the mean number of ambiguous bases observed at the base positions normalized to the total number of bases observed at those positions";

	//##########################################################################
	// constants per sequence summaries

	/**
	 * The quality of a sequence is calculated as the arithmetic mean of its base qualities.
	 * <br>x: PHRED-score
	 * <br>y: number of reads observed at that qual. score normalized to the total number of reads
	 */
	public static final String	SEQUENCE_WISE_QUALITY_PLOT = "Distribution of average sequence quality scores. The quality of a sequence is calculated as the arithmetic mean of its base qualities." +
			"\nx: PHRED-score" +
			"\ny: number of sequences observed at that qual. score normalized to the total number of sequences";

	/**
	 * The quality of a sequence is calculated as the arithmetic mean of its base qualities.
	 * <br>average quality: PHRED-score
	 * <br>abs: number of reads observed at that qual. score
	 * <br>%: number of reads observed at that qual. score normalized to  the total number of reads
	 */
	public static final String	SEQUENCE_WISE_QUALITY_TABLE = "Summarizes the distribution of average sequence quality scores. The quality of a sequence is calculated as the arithmetic mean of its base qualities." +
			"\naverage quality: PHRED-score" +
			"\nabs: number of sequences observed at that qual. score" +
			"\n%: number of sequences observed at that qual. score normalized to  the total number of sequences";

	/**
	 * The quality of a sequence is calculated as the arithmetic mean of its base qualities.
	 * <br>x - y: PHRED range
	 * <br>The columns contain the number of reads observed at that qual. score normalized to the total number of reads
	 */
	public static final String	SEQUENCE_WISE_QUALITY_SUMMARY = "Summarizes the distribution of average sequence quality scores. The quality of a sequence is calculated as the arithmetic mean of its base qualities." +
			"\nx - y: PHRED range" +
			"\nThe columns contain the number of sequences observed at that qual. score normalized to the total number of sequences";

	//##########################################################################
	// constants per base summaries

	/**
	 * Base-quality distribution along the base positions.
	 * <br>x: base position
	 * <br>y: Median & percentiles of quality scores observed at that base position
	 */
	public static final String	BASE_WISE_QUALITY_PLOT = "Base-quality distribution along the base positions." +
			"\nx: base position" +
			"\ny: median & percentiles of quality scores observed at that base position";

	/**
	 * Summarizes the base-quality distribution along the base positions.
	 * <br>coverage: total number of quality values observed at that base position
	 * <br>median & percentiles: median & percentiles of quality scores observed at that base position
	 */
	public static final String	BASE_WISE_QUALITY_TABLE = "Summarizes the base-quality distribution along the base positions." +
			"\ncoverage: total number of quality values observed at that base position" +
			"\nmedian & percentiles: median & percentiles of quality scores observed at that base position";

	/**
	 * Summarizes the base-quality distribution along the base positions.
	 * <br>p - r: The base positions in the read
	 * <br>The columns contain the mean of the median of quality scores observed at the base positions
	 */
	public static final String	BASE_WISE_QUALITY_SUMMARY = "Summarizes the base-quality distribution along the base positions." +
			"\np - r: The base positions in the read" +
			"\nThe columns contain the mean of the median of quality scores observed at the base positions";

	//##########################################################################
	// less generic explanations

	/**
	 * The five most-overrepresented 5-mers. The over-representation of a 5-mer is calculated as the ratio of the observed and expected 5-mer frequency. The expected frequency is calculated as product of the empirical nucleotide probabilities that make up the 5-mer. (5-mers that contain ambiguous bases are ignored)
	 * <br>x: base position
	 * <br>y: number of times a 5-mer has been observed normalized to all 5-mers observed at that position
	 */
	public static final String KMER_PLOT = "The five most-overrepresented 5-mers. " +
			"The over-representation of a 5-mer is calculated as the ratio of the observed and expected 5-mer frequency. " +
			"The expected frequency is calculated as product of the empirical nucleotide probabilities that make up the 5-mer. " +
			"(5-mers that contain ambiguous bases are ignored)" +
			"\nx: base position" +
			"\ny: number of times a 5-mer has been observed normalized to all 5-mers observed at that position";

	/**
	 * Summarizes the five most-overrepresented 5-mers. The over-representation of a 5-mer is calculated as the ratio of the expected and observed 5-mer frequency. The expected frequency is calculated as product of the empirical nucleotide probabilities that make up the k-mer. (5-mers that contain ambiguous bases are ignored)
	 * <br>coverage: number of 5-mers observed at that position
	 * <br>%: number of times a 5-mer has been observed at that position normalized to all 5-mers observed at that position
	 */
	public static final String KMER_TABLE = "Summarizes the five most-overrepresented 5-mers. " +
			"The over-representation of a 5-mer is calculated as the ratio of the expected and observed 5-mer frequency. " +
			"The expected frequency is calculated as product of the empirical nucleotide probabilities that make up the k-mer. " +
			"(5-mers that contain ambiguous bases are ignored)" +
			"\ncoverage: number of 5-mers observed at that position" +
			"\n%: number of times a 5-mer has been observed at that position normalized to all 5-mers observed at that position";

	/**
	 * Summarizes the most-overrepresented 5-mer. The over-representation of a 5-mer is calculated as the ratio of the expected and observed 5-mer frequency. The expected frequency is calculated as product of the empirical nucleotide probabilities that make up the k-mer. (5-mers that contain ambiguous bases are ignored)
	 * <br>p - r: The base positions in the read
	 * <br>The columns contain the mean number of times the most enriched 5-mer has been observed at the base positions normalized to all 5-mers observed at those positions
	 */
	public static final String KMER_SUMMARY = "Summarizes the most-overrepresented 5-mer. " +
			"The over-representation of a 5-mer is calculated as the ratio of the expected and observed 5-mer frequency. " +
			"The expected frequency is calculated as product of the empirical nucleotide probabilities that make up the k-mer. " +
			"(5-mers that contain ambiguous bases are ignored)" +
			"\np - r: The base positions in the read" +
			"\nThe columns contain the mean number of times the most enriched 5-mer has been observed at the base positions normalized to all 5-mers observed at those positions";

	/**
	 * Duplication level distribution. Duplication levels are simply the count of how often a particular sequence has been found.
	 * <br>x: duplicate count
	 * <br>y: number of reads that have been found that many times normalized to the number of unique reads
	 */
	public static final String DUPLICATION_DISTRIBUTION_PLOT = "Duplication level distribution. Duplication levels are simply the count of how often a particular sequence has been found." +
			"\nx: duplicate count" +
			"\ny: number of sequences that have been found that many times normalized to the number of unique sequences";

	/**
	 * Summaries the duplication level distribution. Duplication levels are simply the count of how often a particular sequence has been found.
	 * <br>duplicate count: number of times a sequence has been seen
	 * <br>abs: number of reads that have been found that many times
	 * <br>%: number of reads that have been found that many times normalized to the number of unique reads
	 */
	public static final String DUPLICATION_DISTRIBUTION_TABLE = "Summarizes the duplication level distribution. Duplication levels are simply the count of how often a particular sequence has been found." +
			"\nduplicate count: number of times a sequence has been seen" +
			"\nabs: number of sequences that have been found that many times" +
			"\n%: number of sequences that have been found that many times normalized to the number of unique sequences";

	/**
	 * Summaries the duplication level distribution. Duplication levels are simply the count of how often a particular sequence has been found.
	 * <br>x - y: sequence duplication range
	 * <br>The columns contain the number of reads that have been found that many times normalized to the number of unique reads
	 */
	public static final String DUPLICATION_DISTRIBUTION_SUMMARY = "Summarizes the duplication level distribution. Duplication levels are simply the count of how often a particular sequence has been found." +
			"\nx - y: sequence duplication range" +
			"\nThe columns contain the number of sequences that have been found that many times normalized to the number of unique sequences";

	/**
	 * Placeholder text; there is no plot for duplicated sequences.
	 */
	public static final String DUPLICATED_SEQUENCES_PLOT = "not implemented";


	/**
	 * Reports sequences that have been observed more than once.
	 * <br>sequence: the 5'-end of the sequence that has been found multiple times
	 * <br>abs: number of times this sequence has been observed
	 * <br>%: number of times this sequence has been observed normalized to the number of unique reads
	 */
	public static final String DUPLICATED_SEQUENCES_TABLE = "Reports sequences that have been observed more than once." +
			"\nsequence: the 5'-end of the sequence that has been found multiple times" +
			"\nabs: number of times this sequence has been observed" +
			"\n%: number of times this sequence has been observed normalized to the number of unique sequences";


}
