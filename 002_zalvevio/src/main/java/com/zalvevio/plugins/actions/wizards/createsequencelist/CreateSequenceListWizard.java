/*
 * Wizard model for creating a sequence list. It lazily builds one CreateSequenceListStep, reuses
 * it on later calls and cleans it up after its own cleanup.
 */
package com.zalvevio.plugins.actions.wizards.createsequencelist;

import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.components.dynamic_wizard.createobject.CreateObjectStepModel;
import com.zalvevio.framework.components.dynamic_wizard.createobject.CreateObjectWizardModel;

public class CreateSequenceListWizard extends CreateObjectWizardModel {
	
	public CreateSequenceListWizard(WorkbenchManager manager, String name) {
		super(manager, name);
	}

	private CreateSequenceListStep step;
	

	@Override
	protected CreateObjectStepModel createStep() {
		if (step == null) {
			step = new CreateSequenceListStep();
		}
		return step;
	}
	
	
    public String getDescription() {
    	 return "Create Sequence List";
    }
    
    
    public void cleanup() {
    	super.cleanup();
    	// The step exists only if createStep has run, which is why cleanup checks for null.
    	if (step != null) {
    		step.cleanup();
    	}
    }
}
