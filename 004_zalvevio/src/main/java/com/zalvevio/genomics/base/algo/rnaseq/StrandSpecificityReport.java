/*
 * Gathers each sample's strandedness setting, forward and reverse mapping percentages and
 * ignored-read percentage from sample report data, then builds a captioned four-row table with a
 * quality check per cell. collect is called per sample to fill the maps. createElement then joins
 * each percentage with that sample's strand setting into small holder objects, so the checks can
 * see both the number and the setting. Checks are assigned by comparing each row against the
 * joined maps by reference, so createElement must build those maps before createEvaluators runs.
 */
package com.zalvevio.genomics.base.algo.rnaseq;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.ReportItemTypeRegistry;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.report.EvaluationResult;
import com.zalvevio.genomics.base.algo.rnaseq.rna.RnaQualityChecks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects RNA sample report values for strand specificity.
 */
final class StrandSpecificityReport implements SampleReportCollector {

	/**
	 * Keyed by sample; the key set of this map decides which samples get joined rows in
	 * createElement.
	 */
	private Map<SampleKey, String> strandOptions = new HashMap<>();
	private Map<SampleKey, Double> forwardPercentages = new HashMap<>();
	private Map<SampleKey, Double> reversePercentages = new HashMap<>();
	private Map<SampleKey, Long> readCounts = new HashMap<>();
	private Map<SampleKey, Double> ignoredPercentages = new HashMap<>();
	/**
	 * Rebuilt on each createElement call, and also serves as a reference marker in
	 * createEvaluators to pick this row's check.
	 */
	private Map<SampleKey, StrandMappingStats> mappingStats;
	private Map<SampleKey, StrandedNumber> ignoredStats;

	/**
	 * Hands the value of each of the four report item types for this sample to SampleReportTables,
	 * together with the map that should receive it.
	 */
	@Override
	public void collect(SampleReportTypedData data, SampleKey sampleKey, Set<SampleKey> sampleKeys) {
		SampleReportTables.collectSampleValue(data, sampleKey, ReportItemTypeRegistry.RNA_SEQ_STRANDEDNESS_OPTION, String.class, sampleKeys, strandOptions);
		SampleReportTables.collectSampleValue(data, sampleKey, ReportItemTypeRegistry.RNA_SEQ_FORWARD_MAPPING_PERCENTAGE, Double.class, sampleKeys, forwardPercentages);
		SampleReportTables.collectSampleValue(data, sampleKey, ReportItemTypeRegistry.RNA_SEQ_REVERSE_MAPPING_PERCENTAGE, Double.class, sampleKeys, reversePercentages);
		SampleReportTables.collectSampleValue(data, sampleKey, ReportItemTypeRegistry.RNA_SEQ_STRANDEDNESS_IGNORED_READS_PERCENTAGE, Double.class, sampleKeys, ignoredPercentages);
	}

	@Override
	public ReportElement createElement(Set<SampleKey> sampleKeys) {
		// Returns null instead of an empty table when no sample contributed any value.
		if (hasNoData()) {return null;}

		mappingStats = combineMappingStats(forwardPercentages, reversePercentages, strandOptions);
		ignoredStats = combineIgnoredStats(ignoredPercentages, strandOptions);
		// Row i is labelled by entry i of the caption array and checked by evaluator i, so the
		// order here must match both.
		List<Map<SampleKey, ?>> rows =
				CreateList.of(
						mappingStats,
						forwardPercentages,
						reversePercentages,
						ignoredStats
				);
		ReportCompositeElement table =
				SampleReportTables.buildTable(
						sampleKeys,
						rows,
				new String[]{
						"Strand specific setting",
						"Forward % of reads mapped",
						"Reverse % of reads mapped",
						"Ignored reads % (wrong strand)"
				},
				createEvaluators(rows)
		);
		table.setCaption("Strand specificity");
		return table;
	}

	/**
	 * True only when every collected map is empty.
	 */
	private boolean hasNoData () {
		if (
						!strandOptions.isEmpty()
						|| !forwardPercentages.isEmpty()
						|| !reversePercentages.isEmpty()
						|| !readCounts.isEmpty()
						|| !ignoredPercentages.isEmpty()
		) {
			return false;
		} else {
			return true;
		}
	}

	private Map<SampleKey, StrandMappingStats> combineMappingStats(
			Map<SampleKey, Double> forward,
			Map<SampleKey, Double> reverse,
			Map<SampleKey, String> strandOptions) {
		Map<SampleKey, StrandMappingStats> combined = new HashMap<SampleKey, StrandMappingStats>();
		// Iterates the strand settings, so a sample with percentages but no setting gets no joined
		// entry, and a sample with a setting but a missing percentage gets a null field.
		for (SampleKey sampleKey : strandOptions.keySet()) {
			Double f = forward.get(sampleKey);
			Double r = reverse.get(sampleKey);
			String s = strandOptions.get(sampleKey);
			combined.put(sampleKey, new StrandMappingStats(f, r, s));
		}
		return combined;
	}

	private Map<SampleKey, StrandedNumber> combineIgnoredStats(
			Map<SampleKey, ? extends Number> values,
			Map<SampleKey, String> strandOptions) {
		Map<SampleKey, StrandedNumber> combined = new HashMap<SampleKey, StrandedNumber>();
		for (SampleKey sampleKey : strandOptions.keySet()) {
			Number value = values.get(sampleKey);
			String s = strandOptions.get(sampleKey);
			combined.put(sampleKey, new StrandedNumber(value, s));
		}
		return combined;
	}

	/**
	 * Builds one evaluator per row at the same index; reference equality means only the exact map
	 * objects held in mappingStats and ignoredStats get the strand checks.
	 */
	private ValueEvaluator[] createEvaluators(List<Map<SampleKey, ?>> rows) {
		ValueEvaluator[] evaluators = new ValueEvaluator[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			Map<SampleKey, ?> row = rows.get(i);
			if (row == mappingStats) {
				evaluators[i] = new ValueEvaluator() {
					@Override
					public EvaluationResult evaluate(Object value) {
						StrandMappingStats stats = (StrandMappingStats) value;
						Number forward = stats.getForward();
						Number reverse = stats.getReverse();
 						// Both percentages are checked against the same parsed setting; if the
 						// forward result is a problem it is returned even when reverse is also
 						// flagged, otherwise the reverse result is returned, problem or not.
 						EvaluationResult forwardBias = RnaQualityChecks.checkOrientationBias(forward.doubleValue(), parseStrandOption(stats.getStrandOption()));
						EvaluationResult reverseBias = RnaQualityChecks.checkOrientationBias(reverse.doubleValue(), parseStrandOption(stats.getStrandOption()));
						if (forwardBias.isProblem()) {
							return forwardBias;
						} else {
							return reverseBias;
						}
					}
				};
			} else if (row == ignoredStats) {
				evaluators[i] = new ValueEvaluator() {
					@Override
					public EvaluationResult evaluate(Object value) {
						StrandedNumber stats = (StrandedNumber) value;
						Number ignored = stats.getValue();
						// Checks the ignored-read percentage against the setting parsed from the
						// sample's own strand string.
						return RnaQualityChecks.checkStrandFilteredReads(ignored.doubleValue(), parseStrandOption(stats.getStrandOption()));
					}
				};
			} else {
				// The plain forward and reverse percentage rows get PASS_THROUGH.
				evaluators[i] = ValueEvaluator.PASS_THROUGH;
			}
		}
		return evaluators;
	}

	/**
	 * Pairs a number with the sample's strand setting string so the ignored-reads check can parse
	 * the setting.
	 */
	static final class StrandedNumber {

		private final Number value;
		private final String strandOption;

		StrandedNumber(
				final Number value,
				final String strandOption) {
			this.value = value;
			this.strandOption = strandOption;
		}

		Number getValue() {
			return value;
		}

		String getStrandOption () {
			return strandOption;
		}
	}

	/**
	 * Holds one sample's forward and reverse percentages plus its setting; either percentage is
	 * null when the sample did not report it.
	 */
	static final class StrandMappingStats {

		private final Double forward;
		private final Double reverse;
		private final String strandOption;

		StrandMappingStats(
				final Double forward,
				final Double reverse,
				final String strandOption) {
			this.forward = forward;
			this.reverse = reverse;
			this.strandOption = strandOption;
		}

		Number getForward() {
			return forward;
		}

		Number getReverse() {
			return reverse;
		}

		String getStrandOption () {
			return strandOption;
		}
	}

	/**
	 * Linear search over the StrandSpecific values by exact, case-sensitive name match; an
	 * unmatched string throws IllegalArgumentException, which propagates out of the evaluator that
	 * called it.
	 */
	private static RnaSeqInterpreter.StrandSpecific parseStrandOption (String strandSpecificString) {
		for (RnaSeqInterpreter.StrandSpecific strandSpecific : RnaSeqInterpreter.StrandSpecific.values()) {
			if (strandSpecific.getName().equals(strandSpecificString)) {
				return strandSpecific;
			}
		}
		throw new IllegalArgumentException("No equivalent found for strandedness option: " + strandSpecificString);
	}
}
