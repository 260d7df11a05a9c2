package com.zalvevio.api.clc.workflow.execution;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;

/**
 * Callers must handle a null result, which means the element needs no check. It does not mean
 * batch execution is disallowed.
 */
public interface BatchPermissibleChecker {
	/**
	 * Checks if the specified workflow element that is part of the specified
	 * workflow can be executed in batch.
	 * 
	 * @param workflow
	 *            The workflow that the element is part of.
	 * @param element
	 *            The selected element.
	 * @return The result of the check or <code>null</code> if nothing needs to be
	 *         checked.
	 */

	BatchPermissibleCheck checkBatchPermissible(Workflow workflow, WorkflowElement element);
}
