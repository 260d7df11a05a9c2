/*
 * Populates workflow parameters by dispatching each element to at most one mutator from a fixed
 * collection, chosen by the mutator's appliesTo test. modifyParameters reports whether any mutator
 * handled the element. getExplanations gathers explanations only from mutators that declare one.
 * SetInputClcUrlElementMutator is the built-in mutator: it matches an element by name and fills
 * its input URL parameter from reference data through WorkflowPopulatorTools.
 */
package com.zalvevio.api.clc.workflow.guide.populate;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.guide.populate.explanation.WorkflowPopulatorExplanation;
import com.zalvevio.api.clc.workflow.guide.populate.explanation.WorkflowPopulatorExplanations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GivenElementsWorkflowPopulator implements WorkflowPopulator {

    /**
     * One rule for a given element; getExplanation is only called when hasExplanation returns
     * true.
     */
    public static interface GivenElementMutator {
		boolean appliesTo(WorkflowElement element);
		void modify(WorkflowElement element, AlgoParameters algoParameters, WorkflowPopulatorContext context) throws WorkflowPopulatorException;
		boolean hasExplanation();
		WorkflowPopulatorExplanation getExplanation() throws UnsupportedOperationException;
		String toString();
	}

    private final Collection<? extends GivenElementMutator> mutators;

    public GivenElementsWorkflowPopulator(Collection<? extends GivenElementMutator> mutators) {
        this.mutators = mutators;
    }

    public Collection<? extends GivenElementMutator> getMutators() {
        return mutators;
    }

    @Override
    public boolean modifyParameters(WorkflowElement element, AlgoParameters parameters, WorkflowPopulatorContext context) throws WorkflowPopulatorException {
	// Scans every mutator first, so overlapping rules are detected instead of letting the first
	// match win. With two mutators both matching an element named Input, the method throws
	// IllegalStateException before either modifies anything. With one match it modifies and
	// returns true; with none it returns false and the parameters stay untouched.
	Collection<GivenElementMutator> candidates = new ArrayList<>();
	for (GivenElementMutator mutator: mutators) {
	    if (mutator.appliesTo(element)) {
		candidates.add(mutator);
	    }
	}
	if (candidates.size() > 1) {
	    throw new IllegalStateException("Multiple handlers of " + element);
	} else if (candidates.size() == 1) {
	    GivenElementMutator mutator = candidates.iterator().next();
	    mutator.modify(element, parameters, context);
	    return true;
	} else {
	    return false;
	}
    }

    @Override
   public WorkflowPopulatorExplanations getExplanations() {
	List<WorkflowPopulatorExplanation> explanations = new ArrayList<>();
	// Iteration follows the mutator collection's order, and mutators without an explanation are
	// skipped rather than asked for one.
	for (GivenElementMutator mutator: mutators) {
	    if (mutator.hasExplanation()) {
		explanations.add(mutator.getExplanation());
	    }
	}
	return WorkflowPopulatorExplanations.of(explanations);
    }

    /**
     * Mutator that picks its value from a named reference data item within a workflow role.
     */
    public static interface GivenElementMutatorSelectingReferenceDataItem extends GivenElementMutator {
		/**
		 * See {@link com.zalvevio.api.clc.workflow.guide.refdata.ReferenceDataRole ReferenceDataRole}.
		 */
		String getWorkflowRole();

		/**
		 * See {@link com.zalvevio.api.clc.workflow.guide.refdata.ReferenceDataItem#getName()}.
		 */
		String getItemName();
	}

    public static class SetInputClcUrlElementMutator implements GivenElementMutator, GivenElementMutatorSelectingReferenceDataItem {

		private final String inputElementName;
		private final String workflowRole;
		private final String itemName;

		public SetInputClcUrlElementMutator(String inputElementName, String workflowRole, String itemName) {
		    this.inputElementName = inputElementName;
		    this.workflowRole = workflowRole;
		    this.itemName = itemName;
		}

		@Override
		public boolean appliesTo(WorkflowElement element) {
		    // Matching is by exact, case-sensitive element name; an element whose name is null
		    // never matches.
		    return inputElementName.equals(element.getName());
		}

		@Override
		public void modify(WorkflowElement element, AlgoParameters algoParameters, WorkflowPopulatorContext context) {
		    WorkflowPopulatorTools.setInputClcUrl(algoParameters, workflowRole, itemName, context);
		}

		public String getInputElementName() {
			return inputElementName;
		}

		@Override
		public String getWorkflowRole() {
		    return workflowRole;
		}

		@Override
		public String getItemName() {
		    return itemName;
		}

		@Override
		public boolean hasExplanation() {
		    return false;
		}

		@Override
		public WorkflowPopulatorExplanation getExplanation() throws UnsupportedOperationException {
		    throw new UnsupportedOperationException("Did not expect this to be called");
		}

		@Override
		public String toString() {
		    return "Set " + inputElementName + " to " + itemName + " in " + workflowRole;
		}

	}

}
