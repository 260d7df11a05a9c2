/*
 * Defines the keys for RNA-Seq values in a sample report summary. Each key comes from
 * SummaryClassKeys.getSummaryRegistrantClassKey, which combines the RNA-Seq command key with a
 * fixed suffix. All keys therefore share one command namespace and differ only by suffix, and the
 * joining itself is done inside that helper.
 */
package com.zalvevio.api.genomics.base.rnaseq;

import com.zalvevio.api.clc.report.summary.support.SummaryClassKeys;
import com.zalvevio.api.server.command.client.PublicCommandKeys;

public class RnaSeqSampleReportSummaryIdentifiers {
	/**
	 * Must stay above the other fields: Java rejects a simple-name read of a static field in an
	 * initializer placed before that field's declaration.
	 */
	private static final String ALGO_CLASS_KEY = PublicCommandKeys.RNA_SEQ_COMMAND_KEY;
	public static final String SPIKE_INS_DETECTED = SummaryClassKeys.getSummaryRegistrantClassKey(ALGO_CLASS_KEY, "spike_ins_detected");
	/**
	 * The key uses the suffix "reads_mapping_to_spike_ins", not the field name, so search by the
	 * suffix.
	 */
	public static final String READS_MAPPNG_TO_SPIKE_INS = SummaryClassKeys.getSummaryRegistrantClassKey(ALGO_CLASS_KEY, "reads_mapping_to_spike_ins");
	public static final String SPIKE_IN_CORRELATION = SummaryClassKeys.getSummaryRegistrantClassKey(ALGO_CLASS_KEY, "spike_in_correlation");
	public static final String PERCENTAGE_MAPPED_FORWARD = SummaryClassKeys.getSummaryRegistrantClassKey(ALGO_CLASS_KEY, "percentage_mapped_forward");
	public static final String PERCENTAGE_MAPPED_REVERSE = SummaryClassKeys.getSummaryRegistrantClassKey(ALGO_CLASS_KEY, "percentage_mapped_reverse");
	/**
	 * The suffix here is "wrong_strand", without the "percentage_" prefix that the neighbouring
	 * keys use.
	 */
	public static final String PERCENTAGE_WRONG_STRAND = SummaryClassKeys.getSummaryRegistrantClassKey(ALGO_CLASS_KEY, "wrong_strand");
	public static final String PERCENTAGE_MAPPED_SINGLE = SummaryClassKeys.getSummaryRegistrantClassKey(ALGO_CLASS_KEY, "percentage_mapped_single");
	public static final String PERCENTAGE_MAPPED_PAIRED = SummaryClassKeys.getSummaryRegistrantClassKey(ALGO_CLASS_KEY, "percentage_mapped_paired");
	public static final String PERCENTAGE_MAPPED_BROKEN_PAIRS = SummaryClassKeys.getSummaryRegistrantClassKey(ALGO_CLASS_KEY, "percentage_mapped_broken_pairs");
	public static final String READ_THROUGH_ADAPTERS = SummaryClassKeys.getSummaryRegistrantClassKey(ALGO_CLASS_KEY, "read_through_adapters");
	public static final String RRNA_CONTENTS = SummaryClassKeys.getSummaryRegistrantClassKey(ALGO_CLASS_KEY, "rrna_contents");
	public static final String TRANSCRIPT_COVERAGE_BIAS = SummaryClassKeys.getSummaryRegistrantClassKey(ALGO_CLASS_KEY, "transcript_coverage_bias");
	public static final String TRANSCRIPT_COVERAGE_VERY_LONG = SummaryClassKeys.getSummaryRegistrantClassKey(ALGO_CLASS_KEY, "transcript_coverage_very_long");
}
