package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.Workflow;

/**
 * Interface to allow a workflow transformation to be
 * applied or not.
 *
 */
public interface WorkflowTransform {

	/**
	 * Shared instance that returns its argument unchanged. It holds no state, so one instance
	 * serves all callers.
	 */
	public static final WorkflowTransform IDENTITY = new IdentityTransform();
	
	/**
	 * Apply the transform to a given workflow.
	 * 
	 * @param workflow the workflow to transform
	 * @return the transformed workflow
	 */
	Workflow transform(Workflow workflow);
	
	/**
	 * The result is the same object that was passed in, not a copy.
	 */
	static class IdentityTransform implements WorkflowTransform {
		@Override
		public Workflow transform(Workflow workflow) {
			return workflow;
		}
	}
}
