/*
 * Gives populators access to reference data for resolving named items.
 */
package com.zalvevio.api.clc.workflow.guide.populate;

import com.zalvevio.api.clc.workflow.guide.refdata.ReferenceDataAccessor;

public interface WorkflowPopulatorContext {
	ReferenceDataAccessor getReferenceDataAccessor();
}
