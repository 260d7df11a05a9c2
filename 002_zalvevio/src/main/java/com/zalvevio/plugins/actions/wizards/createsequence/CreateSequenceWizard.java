/*
 * Wizard model that hands out one lazily built CreateSequenceStep as its creation step and cleans
 * that step up after its own cleanup.
 */
package com.zalvevio.plugins.actions.wizards.createsequence;

import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.components.dynamic_wizard.createobject.CreateObjectStepModel;
import com.zalvevio.framework.components.dynamic_wizard.createobject.CreateObjectWizardModel;

public class CreateSequenceWizard extends CreateObjectWizardModel {
	private CreateSequenceStep step;

	public CreateSequenceWizard(WorkbenchManager manager, String name) {
		super(manager, name);		
	}
	
	@Override
	public void cleanup() {
		super.cleanup();
		if (step != null) {
			step.cleanup();
		}
	}

	@Override
	protected CreateObjectStepModel createStep() {
		// The same step is returned on every call, so cleanup reaches the one instance the wizard
		// uses.
		if (step == null) {
			step = new CreateSequenceStep();
		}
		return step;
	}

	public String getDescription() {
		return "Create Sequence";
	}
	
}
