/*
 * Execution listener that deletes an intermediate-results container once a workflow run ends
 * without failures. If the container is null, or the run reported any failure, nothing is removed.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;

import java.util.List;

public final class DeleteIntermediateOnSuccess extends WorkflowExecutionAdapter
{

	private final PersistenceContainer container;

	/**
	 * Read once at class load; any value for the property, even an empty one, disables deletion
	 * for the whole JVM.
	 */
	private static final boolean KEEP_INTERMEDIATES = System.getProperty("wf.keep.intermediates") != null;

	public DeleteIntermediateOnSuccess(final PersistenceContainer container)
	{
		this.container = container;
	}

	@Override
	public void finishedExecution(List<Throwable> failures)
    {
		if (KEEP_INTERMEDIATES)
		{
			return;
		}
        if (failures.isEmpty() && container != null)
        {
        	// success - delete container
        	try
        	{
				// The container removes itself; a persistence failure is only logged as a warning,
				// so listener notification carries on.
				container.removeDirect(container);
			}
        	catch (final PersistenceException e)
        	{
        		ClcLogger.getLogger(ClcLogger.Workflow, DeleteIntermediateOnSuccess.class)
        				.warn("Failed to delete " + container.getName(), e);
			}
        }
    }
}
