/*
 * Wraps a list of WorkflowPopulatorExplanation objects describing how a workflow's parameters were
 * populated; the constructor and of build the same kind of instance.
 */
package com.zalvevio.api.clc.workflow.guide.populate.explanation;

import java.util.Collections;
import java.util.List;

/**
 * Explanations of how a workflow was populated, holding the used
 * {@link WorkflowPopulatorExplanation} objects.
 *
 */
public class WorkflowPopulatorExplanations {
	
	/**
	 * Shared empty result backed by Collections.emptyList, which is immutable, so callers must not
	 * add to the list that NONE returns.
	 */
	public static final WorkflowPopulatorExplanations NONE = new WorkflowPopulatorExplanations(Collections.emptyList());

	private final List<? extends WorkflowPopulatorExplanation> explanations;

	public WorkflowPopulatorExplanations(List<? extends WorkflowPopulatorExplanation> explanations) {
		this.explanations = explanations;
	}

	public List<? extends WorkflowPopulatorExplanation> getExplanations() {
		return explanations;
	}

	public static WorkflowPopulatorExplanations of(List<? extends WorkflowPopulatorExplanation> explanations) {
		return new WorkflowPopulatorExplanations(explanations);
	}

}
