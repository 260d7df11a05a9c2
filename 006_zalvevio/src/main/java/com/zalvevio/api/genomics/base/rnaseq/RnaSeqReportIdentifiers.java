/*
 * Holds the fixed string identifiers for the RNA-Seq report: one report identifier, plus element,
 * table row and table column identifiers whose keys all start with "rna_seq.". Each constant is
 * created once when the class loads and shared as a static instance. Biotype names vary, so they
 * cannot be constants. Instead the static helpers build their identifiers under "rna_seq.biotype."
 * from a name and recover the name from an identifier's string. of turns a row key into a column
 * key with the same string.
 */
package com.zalvevio.api.genomics.base.rnaseq;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

public class RnaSeqReportIdentifiers {

	/**
	 * Its string "rna_seq" is also the prefix that getBiotypeIdentifier reads back through
	 * getAsString, so changing it changes every biotype key.
	 */
	public static final ReportIdentifier REPORT = new ReportIdentifier("rna_seq");

	/**
	 * Generic column identifiers shared by several tables; the static of method gives a second way
	 * to get a column, by reusing a row identifier's string.
	 */
	public static final ReportTableColumnIdentifier VALUE = new ReportTableColumnIdentifier("rna_seq.value");
	public static final ReportTableColumnIdentifier COUNT = new ReportTableColumnIdentifier("rna_seq.count");
	public static final ReportTableColumnIdentifier PERCENTAGE = new ReportTableColumnIdentifier("rna_seq.percentage");

	public static final ReportElementIdentifier PAIRED_READS = new ReportElementIdentifier("rna_seq.paired_reads");
	public static final ReportElementIdentifier SINGLE_READS = new ReportElementIdentifier("rna_seq.single_reads");

	/**
	 * Row keys do not always match the constant names: MAPPED_BROKEN uses "rna_seq.broken", so
	 * search by the string when tracing a key.
	 */
	public static final ReportTableRowIdentifier MAPPED = new ReportTableRowIdentifier("rna_seq.mapped");
	public static final ReportTableRowIdentifier MAPPED_BROKEN = new ReportTableRowIdentifier("rna_seq.broken");
	public static final ReportTableRowIdentifier NOT_MAPPED = new ReportTableRowIdentifier("rna_seq.not_mapped");
	public static final ReportTableRowIdentifier NOT_MAPPED_BROKEN = new ReportTableRowIdentifier("rna_seq.not_mapped_broken");
	public static final ReportTableRowIdentifier NOT_MAPPED_BOTH = new ReportTableRowIdentifier("rna_seq.not_mapped_both");

	/**
	 * The UMI variants have their own element keys beside the plain fragment counting and
	 * statistics elements; GENE, EXON and INTERGENIC are rows, while FRAGMENTS is a column.
	 */
	public static final ReportElementIdentifier FRAGMENT_COUNTING = new ReportElementIdentifier("rna_seq.fragment_counting");
	public static final ReportElementIdentifier UMI_FRAGMENT_COUNTING = new ReportElementIdentifier("rna_seq.umi_fragment_counting");
	public static final ReportTableColumnIdentifier FRAGMENTS = new ReportTableColumnIdentifier("rna_seq.fragments");
	public static final ReportElementIdentifier FRAGMENT_STATISTICS = new ReportElementIdentifier("rna_seq.fragment_statistics");
	public static final ReportElementIdentifier UMI_FRAGMENT_STATISTICS = new ReportElementIdentifier("rna_seq.umi_fragment_statistics");
	public static final ReportTableRowIdentifier GENE = new ReportTableRowIdentifier("rna_seq.gene");
	public static final ReportTableRowIdentifier EXON = new ReportTableRowIdentifier("rna_seq.exon");
	public static final ReportTableRowIdentifier INTERGENIC = new ReportTableRowIdentifier("rna_seq.intergenic");

	/**
	 * The key is "rna_seq.counting_scheme", without the word fragment that the constant name
	 * carries.
	 */
	public static final ReportElementIdentifier FRAGMENT_COUNTING_SCHEME = new ReportElementIdentifier("rna_seq.counting_scheme");

	/**
	 * Spike-in element with its rows; CORRELATION maps to "rna_seq.coefficient_of_correlation" and
	 * LIMIT_OF_DETECTION to "rna_seq.lower_limit_of_detection".
	 */
	public static final ReportElementIdentifier SPIKE_IN = new ReportElementIdentifier("rna_seq.spike_in");
	public static final ReportTableRowIdentifier SPIKE_IN_EVALUATION_METHOD = new ReportTableRowIdentifier("rna_seq.spike_in_evaluation"); // SpikeInEvaluationMethod value
	public static final ReportTableRowIdentifier NUMBER_DETECTED = new ReportTableRowIdentifier("rna_seq.number_detected");
	public static final ReportTableRowIdentifier CORRELATION = new ReportTableRowIdentifier("rna_seq.coefficient_of_correlation");
	public static final ReportTableRowIdentifier READS_MAPPED= new ReportTableRowIdentifier("rna_seq.reads_mapped");
	public static final ReportTableRowIdentifier PERCENT_READS_MAPPED= new ReportTableRowIdentifier("rna_seq.percent_reads_mapped");
	public static final ReportTableRowIdentifier LIMIT_OF_DETECTION = new ReportTableRowIdentifier("rna_seq.lower_limit_of_detection");

	/**
	 * Strandedness element; SETTING, FORWARD, REVERSE and IGNORED that follow are row identifiers,
	 * not columns.
	 */
	public static final ReportElementIdentifier STRANDEDNESS = new ReportElementIdentifier("rna_seq.strandedness");
	public static final ReportTableRowIdentifier SETTING = new ReportTableRowIdentifier("rna_seq.setting");
	public static final ReportTableRowIdentifier FORWARD = new ReportTableRowIdentifier("rna_seq.forward");
	public static final ReportTableRowIdentifier REVERSE = new ReportTableRowIdentifier("rna_seq.reverse");
	public static final ReportTableRowIdentifier IGNORED = new ReportTableRowIdentifier("rna_seq.IGNORED");

	/**
	 * The reads table column keys use the short "rna_seq.rt_" prefix, not the element's
	 * "reads_table" name.
	 */
	public static final ReportElementIdentifier READS_TABLE = new ReportElementIdentifier("rna_seq.reads_table");
	public static final ReportTableColumnIdentifier READS_TABLE_COLUMN_NAME = new ReportTableColumnIdentifier("rna_seq.rt_name");
	public static final ReportTableColumnIdentifier READS_TABLE_COLUMN_NUMBER_OF_READS = new ReportTableColumnIdentifier("rna_seq.rt_number_of_reads");
	public static final ReportTableColumnIdentifier READS_TABLE_COLUMN_LONGEST_READ = new ReportTableColumnIdentifier("rna_seq.rt_longest_read");
	public static final ReportTableColumnIdentifier READS_TABLE_COLUMN_PAIRED = new ReportTableColumnIdentifier("rna_seq.rt_paired");

	public static final ReportElementIdentifier ADAPTER = new ReportElementIdentifier("rna_seq.adapter");

	public static final ReportTableRowIdentifier READ_THROUGH_ADAPTERS = new ReportTableRowIdentifier("rna_seq.read_through_adapters");

	/**
	 * BIOTYPE is a single fixed column; rows and columns for individual biotypes are built at run
	 * time by the helpers below.
	 */
	public static final ReportElementIdentifier BIOTYPES_DISTRIBUTION = new ReportElementIdentifier("rna_seq.biotypes_distribution");
	public static final ReportTableColumnIdentifier BIOTYPE = new ReportTableColumnIdentifier("rna_seq.biotype");

	/**
	 * BIAS_TYPE is keyed "rna_seq.expected_bias" and is a separate row from BIAS.
	 */
	public static final ReportElementIdentifier LENGTH_COVERAGE = new ReportElementIdentifier("rna_seq.length_coverage");
	public static final ReportTableRowIdentifier BIAS_TYPE = new ReportTableRowIdentifier("rna_seq.expected_bias");
	public static final ReportTableRowIdentifier BIAS = new ReportTableRowIdentifier("rna_seq.bias");
	public static final ReportTableRowIdentifier VERY_LONG = new ReportTableRowIdentifier("rna_seq.very_long");

	public static final ReportElementIdentifier READ_COUNT = new ReportElementIdentifier("rna_seq.read_count");
	
	/**
	 * Read count columns split the total by pair outcome (mapped, broken, not mapped) and by
	 * single-read outcome (mapped, not mapped).
	 */
	public static final ReportTableColumnIdentifier TOTAL_READ_COUNT = new ReportTableColumnIdentifier("rna_seq.total_read_count");
	public static final ReportTableColumnIdentifier PAIR_MAPPED = new ReportTableColumnIdentifier("rna_seq.pair_mapped");
	public static final ReportTableColumnIdentifier PAIR_BROKEN = new ReportTableColumnIdentifier("rna_seq.pair_broken");
	public static final ReportTableColumnIdentifier PAIR_NOT_MAPPED = new ReportTableColumnIdentifier("rna_seq.pair_not_mapped");
	public static final ReportTableColumnIdentifier SINGLE_MAPPED = new ReportTableColumnIdentifier("rna_seq.single_mapped");
	public static final ReportTableColumnIdentifier SINGLE_NOT_MAPPED = new ReportTableColumnIdentifier("rna_seq.single_not_mapped");
	
	public static final ReportElementIdentifier TRANSCRIPTS_PER_GENE_HISTOGRAM = new ReportElementIdentifier("rna_seq.transcripts_per_gene_histogram");
	public static final ReportElementIdentifier EXONS_PER_TRANSCRIPT_HISTOGRAM = new ReportElementIdentifier("rna_seq.exons_per_transcript_histogram");
	public static final ReportElementIdentifier LENGTH_OF_TRANSCRIPTS_HISTOGRAM= new ReportElementIdentifier("rna_seq.length_of_transcripts_histogram");
	public static final ReportElementIdentifier PAIRED_DISTANCE_HISTOGRAM= new ReportElementIdentifier("rna_seq.paired_distance_histogram");
	public static final ReportElementIdentifier MATCH_SPECIFICITY_HISTOGRAM_SINGLE= new ReportElementIdentifier("rna_seq.match_specificity_histogram_single");
	public static final ReportElementIdentifier MATCH_SPECIFICITY_HISTOGRAM_PAIRED= new ReportElementIdentifier("rna_seq.match_specificity_histogram_paired");

	/**
	 * Builds a column identifier carrying the same string as the given row, so a row key can also
	 * label a column; of(MAPPED) yields a column with "rna_seq.mapped". A null argument throws on
	 * getAsString.
	 */
	public static ReportTableColumnIdentifier of(ReportTableRowIdentifier identifier) {
		return new ReportTableColumnIdentifier(identifier.getAsString());
	}

	// Methods for dealing with Biotype row/column identifiers based on strings

	private static String getBiotypeIdentifier(String biotype) {
		// For biotype "rRNA" this gives "rna_seq.biotype.rRNA"; the name is appended as given,
		// with no trimming or escaping.
		return REPORT.getAsString() + ".biotype." + biotype;
	}

	/**
	 * Row and column forms share one string builder, so the same biotype name always gives
	 * matching row and column keys.
	 */
	public static ReportTableColumnIdentifier getBiotypeColumnIdentifier(String biotype) {
		return new ReportTableColumnIdentifier(getBiotypeIdentifier(biotype));
	}

	public static ReportTableRowIdentifier getBiotypeRowIdentifier(String biotype) {
		return new ReportTableRowIdentifier(getBiotypeIdentifier(biotype));
	}

	/**
	 * Both overloads delegate to the private string version, so rows and columns are parsed the
	 * same way.
	 */
	public static String extractBiotype(ReportTableColumnIdentifier identifier) {
		return extractBiotype(identifier.getAsString());
	}

	public static String extractBiotype(ReportTableRowIdentifier identifier) {
		return extractBiotype(identifier.getAsString());
	}

	/**
	 * Keeps the text after the last dot and trims it: "rna_seq.biotype.rRNA" gives "rRNA". A name
	 * that itself contains a dot yields only its last part. A string with no dot is returned
	 * whole, since lastIndexOf gives -1 and substring(0) takes everything.
	 */
	private static String extractBiotype(String biotype) {
		return biotype.substring(biotype.lastIndexOf(".")+1).trim();
	}
}
