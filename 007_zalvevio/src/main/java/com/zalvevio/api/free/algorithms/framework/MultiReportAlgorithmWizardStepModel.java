/*
 * Wizard step model for choosing which report elements of an AbstractMultiReportAlgorithm are
 * included, and for chaining the wizard steps of each included element before a given final step.
 * The inclusion flags live in the algorithm; this model only reads and writes them there. next()
 * builds the chain afresh on each call through the recursive getNextStep.
 */
package com.zalvevio.api.free.algorithms.framework;

import com.zalvevio.api.free.gui.wizard.AlgorithmWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.List;

public final class MultiReportAlgorithmWizardStepModel extends AlgorithmWizardStepModel {

	/**
	 * Step that follows all element steps; it is kept here because null is passed to the
	 * superclass.
	 */
	private final ClcWizardStepModel stepBeyond;

	public MultiReportAlgorithmWizardStepModel(final AbstractMultiReportAlgorithm algorithm, final WorkbenchManager manager, final ClcWizardStepModel nextStep) {
		super(algorithm, manager, null);
		setDescription("Choose report content");
		stepBeyond = nextStep;
	}

	@Override
	public String getUniqueStepID() {
		return "contents selection step";
	}

	@Override
	public ClcWizardStepModel next() {
		return getNextStep(0);
	}

	@Override
	protected void stepEntered() {
		// Fires a model change before the superclass handles entry, so listeners refresh from the
		// current inclusion flags.
		fireModelChanged();
		super.stepEntered();
	}

	public List<ReportElementAlgorithm> getReportElementAlgorithms() {
		return ((AbstractMultiReportAlgorithm) getAlgorithm()).getReportElementAlgorithms();
	}

	public boolean isElementIncluded(final int index) {
		return ((AbstractMultiReportAlgorithm) getAlgorithm()).isElementIncluded(index);
	}

	/**
	 * Passing fireEvent false lets a caller change several flags and then fire one change.
	 */
	public void setElementIncluded(final int index, final boolean included, final boolean fireEvent) {
		((AbstractMultiReportAlgorithm) getAlgorithm()).setElementIncluded(index, included);
		if (fireEvent) {
			fireModelChanged();
		}
	}

	@Override
	public boolean isCommitable() {
		final AbstractMultiReportAlgorithm algorithm = (AbstractMultiReportAlgorithm) getAlgorithm();
		final int n = algorithm.getReportElementAlgorithms().size();
		for (int i = 0; i < n; i++) {
			if (algorithm.isElementIncluded(i)) {
				return true;
			}
		}
		return false;
	}


	@Override
	public void restoreToFactory() {
		((AbstractMultiReportAlgorithm) getAlgorithm()).setToDefault();
	}

	/**
	 * Builds the chain back to front. With elements A, B, C where A and C are included: offset 0
	 * stops at A and recurses with 1, which skips B, stops at C and recurses with 3; 3 equals n,
	 * so stepBeyond is returned. C's first step links to stepBeyond, and A's first step links to
	 * C's step.
	 */
	private ClcWizardStepModel getNextStep(final int offset) {
		final AbstractMultiReportAlgorithm algorithm = (AbstractMultiReportAlgorithm) getAlgorithm();
		final int n = algorithm.getReportElementAlgorithms().size();
		int current = offset;
		while (current < n && !algorithm.isElementIncluded(current)) {
			current++;
		}
		if (current == n) {
			return stepBeyond;
		}
		final ReportElementAlgorithm elementAlgorithm = algorithm.getReportElementAlgorithms().get(current);
		final ClcWizardStepModel nextStepsNextStep = getNextStep(current + 1);

		final ClcWizardStepModel nextStep = elementAlgorithm.getFirstWizardStepModel(getManager(), nextStepsNextStep);
		// If the element returned the successor itself instead of a step of its own, that shared
		// step is not relabelled.
		if (nextStep != nextStepsNextStep) {
			// Example: a step named "Options" for an element named "Coverage" becomes "Options for
			// Coverage".
			nextStep.setDescription(nextStep.getDescription() + " for " + elementAlgorithm.getName());
		}
		return nextStep;
	}

}
