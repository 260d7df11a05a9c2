/*
 * Adds user-adjustable parameters to a given-elements tweak set, together with element tweaks that
 * push the chosen values back into matching workflow elements. Each add method builds a typed key
 * in a named group and seeds its default, either from an override or from the workflow element's
 * own parameters. It then registers the key with that default and registers a tweak bound to the
 * same key object. A tweak's apply reads the key's current value and writes it into the element
 * picked by appliesTo, so the key is the only state the two share.
 */
package com.zalvevio.api.genomics.workflow.guide;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.guide.parametertweak.GivenElementsParameterUserTweaks;
import com.zalvevio.api.clc.workflow.guide.parametertweak.ParameterTweakGroups;
import com.zalvevio.api.clc.workflow.guide.parametertweak.ParameterUserTweaksContext;
import com.zalvevio.api.genomics.actions.GenomicsActionKeys;
import com.zalvevio.api.genomics.base.gis.parameter.MarginalCallsFilterParameters;
import com.zalvevio.api.genomics.base.gis.parameter.TargetRegionsStatisticsParameters;

public class GenomicsParameterUserTweaks {

	/**
	 * Passes a null override, so the default is taken from the workflow's filter element when one
	 * exists.
	 */
	public static void addMarginalCallsFrequencyThreshold(GivenElementsParameterUserTweaks targetTweaks, AlgoParameters tweakAlgoParameters, ParameterUserTweaksContext context) {
		addMarginalCallsFrequencyThreshold(targetTweaks, tweakAlgoParameters, context, null);
	}

	public static void addMarginalCallsFrequencyThreshold(GivenElementsParameterUserTweaks targetTweaks, AlgoParameters tweakAlgoParameters, ParameterUserTweaksContext context, Double overrideDefaultFrequencyThreshold) {
		MarginalCallsFilterParameters filterParameters = new MarginalCallsFilterParameters(tweakAlgoParameters);
		// The tweak key is built from the filter parameter's own key and placed in the "Reported
		// variants" group.
		DoubleKeyBuilder frequencyThresholdBuilder = Keys.newDoubleKey(filterParameters.frequencyThreshold)
				.inGroup(ParameterTweakGroups.withName("Reported variants"));

		// Without an explicit override, the default is taken from the workflow's filter element, if present
		if (overrideDefaultFrequencyThreshold != null) {
			// An override always wins: for example, an override of 5.0 becomes the default even if
			// the workflow's filter element holds 10.0.
			frequencyThresholdBuilder.defaultsTo(overrideDefaultFrequencyThreshold);
		} else {
			AlgoParameters filterElementAlgoParameters = context.getAlgoParametersForElementByUniqueId(GenomicsActionKeys.MARGINAL_CALLS_FILTER_ACTION_KEY);
			// With neither an override nor a filter element, defaultsTo is never called and the
			// key keeps the builder's own default.
			if (filterElementAlgoParameters != null) {
				MarginalCallsFilterParameters filterElementParameters = new MarginalCallsFilterParameters(filterElementAlgoParameters);
				frequencyThresholdBuilder.defaultsTo(filterElementParameters.frequencyThreshold.get());
			}
		}

		DoubleKey frequencyThresholdKey = frequencyThresholdBuilder.done();
		// The same key object goes to both calls, so the value the key holds when apply runs is
		// the value that reaches the element.
		targetTweaks.addKeyAndPutDefault(frequencyThresholdKey);
		targetTweaks.addGivenElementTweak(new MarginalCallsFrequencyThresholdElementTweak(frequencyThresholdKey));
	}

	private static class MarginalCallsFrequencyThresholdElementTweak implements GivenElementsParameterUserTweaks.GivenElementTweak {

		/**
		 * Shared with the key registered in the tweak set; apply reads whatever value that key
		 * currently holds.
		 */
		private final DoubleKey frequencyThresholdKey;

		public MarginalCallsFrequencyThresholdElementTweak(DoubleKey frequencyThresholdKey) {
			this.frequencyThresholdKey = frequencyThresholdKey;
		}

		@Override
		public boolean appliesTo(WorkflowElement element) {
			return GenomicsActionKeys.MARGINAL_CALLS_FILTER_ACTION_KEY.equals(element.getUniqueId());
		}

		@Override
		public void apply(WorkflowElement element, AlgoParameters elementParameters) {
			MarginalCallsFilterParameters filterElementParameters = new MarginalCallsFilterParameters(elementParameters);
			// Overwrites the element's threshold with the tweak value, replacing whatever the
			// workflow element held.
			filterElementParameters.frequencyThreshold.put(frequencyThresholdKey.get());
		}
	}

	/**
	 * Follows the same pattern as the frequency threshold but takes no override; the default comes
	 * only from the targeted-region statistics element, when the workflow has one.
	 */
	public static void addTargetRegionStatisticsCoverageThreshold(GivenElementsParameterUserTweaks targetTweaks, AlgoParameters tweakAlgoParameters, ParameterUserTweaksContext context) {
		TargetRegionsStatisticsParameters qcParameters = new TargetRegionsStatisticsParameters(tweakAlgoParameters);
		IntegerKeyBuilder minCoverageBuilder = Keys.newIntegerKey(qcParameters.minCoverage)
				.inGroup(ParameterTweakGroups.withName("QC for targeted sequencing"));

		// This id must match the one checked in appliesTo below, or the default would be read from
		// a different element than the one the tweak writes to.
		AlgoParameters qcElementAlgoParameters = context.getAlgoParametersForElementByUniqueId("TrackedTargetRegionsStatisticsAction");
		if (qcElementAlgoParameters != null) {
			TargetRegionsStatisticsParameters qcElementParameters = new TargetRegionsStatisticsParameters(qcElementAlgoParameters);
			minCoverageBuilder.defaultsTo(qcElementParameters.minCoverage.get());
		}

		IntegerKey minCoverageKey = minCoverageBuilder.done();
		targetTweaks.addKeyAndPutDefault(minCoverageKey);
		targetTweaks.addGivenElementTweak(new TargetRegionStatisticsMinCoverageElementTweak(minCoverageKey));
	}

	private static class TargetRegionStatisticsMinCoverageElementTweak implements GivenElementsParameterUserTweaks.GivenElementTweak {

		private final IntegerKey minCoverageKey;

		public TargetRegionStatisticsMinCoverageElementTweak(IntegerKey minCoverageKey) {
			this.minCoverageKey = minCoverageKey;
		}

		@Override
		public boolean appliesTo(WorkflowElement element) {
			return "TrackedTargetRegionsStatisticsAction".equals(element.getUniqueId());
		}

		@Override
		public void apply(WorkflowElement element, AlgoParameters elementParameters) {
			TargetRegionsStatisticsParameters qcElementParameters = new TargetRegionsStatisticsParameters(elementParameters);
			// Copies the integer minimum coverage from the tweak key into the matching element,
			// replacing its previous value.
			qcElementParameters.minCoverage.put(minCoverageKey.get());
		}
	}

}
