/*
 * Adds a commit flag to the column picker step, so that its view can block the wizard while column
 * headers are still loading.
 */
package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

class ColumnSelectStepModel extends AbstractColumnSelectStepModel {
	/**
	 * Starts as true so the step can be committed before any load has run.
	 */
	private boolean commitAllowed = true;
	
	public ColumnSelectStepModel(AlgoParameters par, ClcWizardStepModel previousModel) {
		super(par, previousModel);
	}
	
	@Override
	public String getShortDescription() {
		return "Select which columns to extract";
	}
	
	@Override
	public String getUniqueStepID() {
		return "select-columns-step";
	}
	
	@Override
	public boolean isCommitable() {
		return commitAllowed;
	}
	
	public void setCommitAllowed(boolean value) {
		commitAllowed = value;
	}
}
