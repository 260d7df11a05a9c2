package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultConstantMetadataSource;

/**
 * This will include everything needed for a sub "WorkflowJob"
 * 
 */
public interface ControlSubWorkflowJobContext<T> {

	/**
	 * Supplies the inputs for the subworkflow job.
	 */
	public ControlWorkflowInputProvider<T> getInputProvider();

	public PersistenceContainer getIntermediateResultParentContainer();

	public WorkflowOutputPathFunction getOutputPathFunction();

	/**
	 * Fills algorithm parameters from knowledge outside the workflow itself.
	 */
	public ControlAlgoParametersPopulator getAlgoParametersPopulator();

	/**
	 * This should give an object to pass further down results so that the
	 * persistence will get it
	 */
	public WorkflowResultConstantMetadataSource getResultMetadataSourceForThis();
	
	/**
	 * Get an activity to track progress as well as cancel
	 */
	public Activity getActivity();
}
