/*
 * Wizard model that holds a supplied first step and caption and otherwise relies on
 * ClcWizardModel. Cancelling runs the base cancel first and then marks the current step as not
 * commitable if it is a CloningInsert2WizardStepModel. Finish is disabled while the step with ID
 * "CloningInsert1WizardStepModel" is current; otherwise it follows the current step's commitable
 * flag. Both overhang getters return null.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.framework.history.ClcStack;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public class CloningInsertUniversalWizardModel extends ClcWizardModel {
	
	private ClcWizardStepModel firstWizardStep = null;
	private String wizardCaption = null;
	
	public CloningInsertUniversalWizardModel(WorkbenchManager manager, ClcWizardStepModel firstStep, String wizardHeadLine, String helpPropertyID) {
		super(manager, helpPropertyID);
		firstWizardStep = firstStep;
		wizardCaption = wizardHeadLine;
	}

	@Override
	public void cancel()
	{
		super.cancel();
		// This check runs after super.cancel(), so it flags whichever step is current at that
		// point; steps of other types are left as they are.
		if(getCurrentStep() instanceof CloningInsert2WizardStepModel)
			((CloningInsert2WizardStepModel)getCurrentStep()).setCommitable(false);
	}	


	public String getDescription()
	{
		return wizardCaption;
	}
	
	protected ClcWizardStepModel getFirstStep() {
		return firstWizardStep;
	}

	/**
	 * Enables the Finish button only if the current step is commitable.
	 * 
	 * @return true if the Finish button should be enabled
	 */
	public boolean isFinishable(ClcStack<ClcWizardStepModel> stepHistory)
	{
		//per definition of universal wizard Step1 has no commitable step 
		if(getCurrentStep().getUniqueStepID().equals("CloningInsert1WizardStepModel"))
				return false;

		// The stepHistory argument is not read; only the current step decides.
		return getCurrentStep().isCommitable();
	}	
	
	protected Interval getStartOverhang() throws PersistenceException {
		return null;
	}

	protected Interval getEndOverhang() throws PersistenceException {
		return null;
	}
	
}
