/*
 * Builds mutators that a given-elements workflow populator applies to matching workflow elements,
 * each writing one fixed caller-chosen value into their parameters. Each mutator's appliesTo picks
 * its element by unique id. Its modify writes the stored value through a typed parameter
 * interpreter wrapped around the element's AlgoParameters, and getExplanation reports the step
 * name, setting label and value. The genetic-code mutator first resolves the given name against
 * the available translation tables and turns an unknown name into a WorkflowPopulatorException.
 */
package com.zalvevio.api.genomics.workflow.guide;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.GeneticCodeKeyBuilder;
import com.zalvevio.api.base.translation.TranslationTableEntry;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.guide.populate.GivenElementsWorkflowPopulator;
import com.zalvevio.api.clc.workflow.guide.populate.WorkflowPopulatorContext;
import com.zalvevio.api.clc.workflow.guide.populate.WorkflowPopulatorException;
import com.zalvevio.api.clc.workflow.guide.populate.explanation.GivenElementWorkflowPopulatorExplanation;
import com.zalvevio.api.clc.workflow.guide.populate.explanation.WorkflowPopulatorExplanation;
import com.zalvevio.api.genomics.actions.GenomicsActionKeys;
import com.zalvevio.api.genomics.base.gis.parameter.AminoAcidChangeAnnotateParameters;
import com.zalvevio.api.genomics.base.gis.parameter.MarginalCallsFilterParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class GenomicsGivenElementMutators {

	/**
	 * The name is not checked here; an unknown genetic code only fails later, when modify runs.
	 */
	public static GivenElementsWorkflowPopulator.GivenElementMutator setGeneticCodeOnAminoAcidAnnotate(String geneticCode) {
		return new SetGeneticCodeOnAminoAcidAnnotateElementMutator(geneticCode);
	}

	private static class SetGeneticCodeOnAminoAcidAnnotateElementMutator implements GivenElementsWorkflowPopulator.GivenElementMutator {

		private final String geneticCode;

		public SetGeneticCodeOnAminoAcidAnnotateElementMutator(String geneticCode) {
			this.geneticCode = geneticCode;
		}

		@Override
		public boolean appliesTo(WorkflowElement element) {
			return "AminoAcidChangeAnnotateAction".equals(element.getUniqueId());
		}

		@Override
		public void modify(WorkflowElement element, AlgoParameters algoParameters, WorkflowPopulatorContext context) {
			String forAlgoParameter;
			try {
				// Resolution happens on every modify call, and the IllegalArgumentException is
				// rethrown as the populator's own exception type, keeping the message that lists
				// valid names and the original cause.
				forAlgoParameter = getGeneticCodeForAlgoParameter(geneticCode);
			} catch (IllegalArgumentException e) {
				throw new WorkflowPopulatorException(e.getMessage(), e);
			}
			AminoAcidChangeAnnotateParameters interpreter = new AminoAcidChangeAnnotateParameters(algoParameters);
			interpreter.geneticCode.put(forAlgoParameter);
		}

		@Override
		public boolean hasExplanation() {
			return true;
		}

		@Override
		public WorkflowPopulatorExplanation getExplanation() {
			// The explanation shows the name exactly as the caller gave it, not the resolved table
			// string that was written into the parameters.
			return GivenElementWorkflowPopulatorExplanation.of("Add Information about Amino Acid Changes", "Genetic code", geneticCode);
		}
	}

	/**
	 * Compares the name only against each table's first name and returns that entry's toString as
	 * the parameter value; names at later positions are only collected for the error message. For
	 * example, if a table's names were {A, B}, passing A matches, while passing B falls through
	 * every entry and fails, listing A and B among the valid names.
	 */
	public static String getGeneticCodeForAlgoParameter(String geneticCode) {
		Collection<TranslationTableEntry> availableCodes = GeneticCodeKeyBuilder.getAvailableCodes();
		Collection<String> availableNames = new ArrayList<String>();
		for (TranslationTableEntry entry : availableCodes) {
			String[] names = entry.names;
			if (geneticCode.equals(names[0])) {
				return entry.toString();
			}
			availableNames.addAll(Arrays.asList(names));
		}
		throw new IllegalArgumentException("Invalid genetic code '" + geneticCode + "'. Valid ones are: " + availableNames);
	}


	public static GivenElementsWorkflowPopulator.GivenElementMutator setFrequencyThresholdOnMarginalCalls(double frequencyThreshold) {
		return new SetFrequencyThresholdInMarginalCallsElementMutator(frequencyThreshold);
	}

	private static class SetFrequencyThresholdInMarginalCallsElementMutator implements GivenElementsWorkflowPopulator.GivenElementMutator {

		private final double frequencyThreshold;

		public SetFrequencyThresholdInMarginalCallsElementMutator(double frequencyThreshold) {
			this.frequencyThreshold = frequencyThreshold;
		}

		@Override
		public boolean appliesTo(WorkflowElement element) {
			return GenomicsActionKeys.MARGINAL_CALLS_FILTER_ACTION_KEY.equals(element.getUniqueId());
		}

		@Override
		public void modify(WorkflowElement element, AlgoParameters algoParameters, WorkflowPopulatorContext context) throws WorkflowPopulatorException {
			MarginalCallsFilterParameters interpreter = new MarginalCallsFilterParameters(algoParameters);
			// The value is stored as given, with no range check here, and the explanation shows it
			// under the label "Minimum frequency (%)".
			interpreter.frequencyThreshold.put(frequencyThreshold);
		}

		@Override
		public boolean hasExplanation() {
			return true;
		}

		@Override
		public WorkflowPopulatorExplanation getExplanation() {
			return GivenElementWorkflowPopulatorExplanation.of("Remove False Positives (Filter on allele frequency)", "Minimum frequency (%)", frequencyThreshold);
		}
	}
}
