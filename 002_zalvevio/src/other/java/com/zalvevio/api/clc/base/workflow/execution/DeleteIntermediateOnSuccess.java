/*
 * Listener that deletes a given persistence container once the whole workflow execution finishes
 * with no failures; per-element events are ignored.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;

import java.util.List;

public final class DeleteIntermediateOnSuccess extends WorkflowExecutionAdapter {
	private final PersistenceContainer container;

	public DeleteIntermediateOnSuccess(PersistenceContainer container) {
		this.container = container;
	}

	@Override
	public void finishedExecution(List<Throwable> failures) {

		// Any failure keeps the container, and so does a null container; the container is deleted
		// only when the failure list is empty.
		if (!failures.isEmpty() || container == null) {
			return;
		}
		try {
			// removeDirect is called on the container with the container itself as the argument.
			container.removeDirect(container);
		} catch (PersistenceException e) {
			// Deletion errors are logged as a warning and swallowed, so the notify loop goes on to
			// the remaining listeners.
			ClcLogger.getLogger(ClcLogger.Workflow, DeleteIntermediateOnSuccess.class).warn("Failed to delete " + container.getName(), e);
		}
	}
}
