/*
 * Result handler that follows a deletion: if the deleted structure now sits in a recycle bin, it
 * is removed from the bin too. Any failure is logged as an error and never rethrown.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.persistence.model.VoidResultHandler;

import org.slf4j.Logger;

public final class RemoveAlsoFromBin extends VoidResultHandler
{

	private final PersistenceStructure toDelete;

	private static final Logger LOGGER = ClcLogger.Workflow;

	public RemoveAlsoFromBin(final PersistenceStructure toDelete)
	{
		this.toDelete = toDelete;
	}

	protected void handleResult()
	{
		try
		{
			final PersistenceContainer parent = toDelete.getParent();
			// Removes the item only when its parent is a RecycleBin; a structure under any other
			// parent is left alone.
			if (parent instanceof RecycleBin)
			{
				parent.remove(toDelete, null);
			}
		}
		catch (final PersistenceException e)
		{
			handleFailedDeletion(e);
		}
	}

	/**
	 * Failure callback; it is logged the same way as a failure while emptying the bin.
	 */
	protected void handleException(final PersistenceException e)
	{
		handleFailedDeletion(e);
	}

	private void handleFailedDeletion(Throwable e)
	{
		LOGGER.error("Could not delete " + toDelete.getName(), e);
	}

}
