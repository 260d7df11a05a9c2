/*
 * Acts as a branching wizard step that decides whether the column picker is shown. It reads the
 * plugin's exportAllColumns flag from the parameters; when the flag is set it moves on to the
 * ordinary next step, and otherwise it routes to a ColumnSelectStepModel it owns.
 */
package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.clc.exportplugins.ColumnSelectableExportPlugin;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

public class ColumnSelectBranchStepModel extends AbstractColumnSelectStepModel {
	private final ColumnSelectStepModel selectColumnsStep;
	private final ColumnSelectableExportPlugin exportPlugin;

	public ColumnSelectBranchStepModel(AlgoParameters par, ColumnSelectableExportPlugin plugin,
			ClcWizardStepModel previousModel) {
		super(par, previousModel);
		// The picker step shares these parameters and the same previous model, and it is given its
		// view once, here.
		this.selectColumnsStep = new ColumnSelectStepModel(this.parameters, previousModel);
		this.selectColumnsStep.setView(new ColumnSelectStepView(this.selectColumnsStep));
		this.exportPlugin = plugin;
	}
	
	@Override
	public String getShortDescription() {
		return "Select columns branching step";
	}
	
	@Override
	public String getUniqueStepID() {
		return "select-columns-branching-step";
	}
	
	@Override
	public boolean isBranchingStep() {
		return true;
	}
	
	@Override
	public ClcWizardStepModel next() {
		// A null flag would throw NullPointerException when it is unboxed.
		final boolean exportAllColumns = (Boolean) exportPlugin.getParameters(getParameters()).exportAllColumns.get();
		return exportAllColumns ? super.next() : selectColumnsStep;
	}
}
