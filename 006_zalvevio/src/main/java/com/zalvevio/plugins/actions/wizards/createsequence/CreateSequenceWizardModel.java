/*
 * Wizard model for creating a sequence. Its create step is a CreateSequenceStep that is built on
 * first request and cleaned up together with the base model.
 */
package com.zalvevio.plugins.actions.wizards.createsequence;

import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.components.dynamic_wizard.createobject.AbstractCreateObjectWizardModel;
import com.zalvevio.framework.components.dynamic_wizard.createobject.CreateObjectStep;

public class CreateSequenceWizardModel extends AbstractCreateObjectWizardModel
{

	private CreateSequenceStep createStep;

	public CreateSequenceWizardModel(WorkbenchManager manager, String helpPropertyId)
	{
		super(manager, helpPropertyId);
	}

	public void cleanup()
	{
		super.cleanup();
		// The null check covers a cleanup before getCreateStep was ever called, when no step
		// exists yet.
		if (createStep != null)
			createStep.cleanup();
	}

	protected CreateObjectStep getCreateStep()
	{
		if (createStep == null)
			createStep = new CreateSequenceStep();

		return createStep;
	}

	public String getDescription()
	{
		return "Create Sequence";
	}
}
