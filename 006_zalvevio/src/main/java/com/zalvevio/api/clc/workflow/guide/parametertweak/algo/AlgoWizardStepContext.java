/*
 * Read-only view of a wizard step's environment: the batch-mode flag, application context,
 * workbench manager and reference data accessor.
 */
package com.zalvevio.api.clc.workflow.guide.parametertweak.algo;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.workflow.guide.refdata.ReferenceDataAccessor;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public interface AlgoWizardStepContext {

	boolean isInBatchMode();

	ApplicationContext getApplicationContext();
	WorkbenchManager getManager();

	
	ReferenceDataAccessor getReferenceDataAccessor();


}
