/*
 * Wizard step model with a fixed id, a short description, an assigned view and an explicitly set
 * next step. Callers wire steps into a chain with setNext and attach views with setView.
 */
package com.zalvevio.plugins.actions.importer;

import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

class ImporterModel extends ClcWizardStepModel {

	private ClcWizardStepView view;
	private final String stepId;
	private final String shortDescription;

	ImporterModel(String stepId, String shortDescription, String longDescription) {
		this.stepId = stepId;
		this.shortDescription = shortDescription;
		this.setDescription(longDescription);
	}

	public String getShortDescription() {
		return shortDescription;
	}

	@Override
	public String getUniqueStepID() {

		return stepId;
	}

	@Override
	public ClcWizardStepView getView() {

		return view;
	}

	public void setView(ClcWizardStepView view) {
		this.view = view;
	}
	
	
	/**
	 * Starts true, so the step allows moving on until setCommitable(false) is called.
	 */
	private boolean isCommitable=true;

	@Override
	public boolean isCommitable() {
		return isCommitable;
	}

	public void setCommitable(boolean isCommitable) {
		this.isCommitable = isCommitable;
	}

	private ClcWizardStepModel next;

	/**
	 * Returns null until setNext is called, which marks the last step in the chain.
	 */
	public ClcWizardStepModel next() {

		return next;
	}

	public void setNext(ClcWizardStepModel next) {
		this.next = next;
	}

	

}
