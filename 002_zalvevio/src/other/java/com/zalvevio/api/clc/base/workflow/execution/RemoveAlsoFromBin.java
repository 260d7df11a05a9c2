/*
 * Result handler that removes the given structure from the recycle bin when its parent is one.
 * Each PersistenceException, whether raised while reading the parent, while removing, or passed in
 * through handleException, is logged at error level with the structure's name and not rethrown.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.persistence.model.VoidResultHandler;

import org.slf4j.Logger;

public final class RemoveAlsoFromBin extends VoidResultHandler {
	private final PersistenceStructure toDelete;
	private static final Logger LOGGER = ClcLogger.Workflow;


	public RemoveAlsoFromBin(PersistenceStructure toDelete){
		this.toDelete = toDelete;
	}

	protected void handleResult() {
		try {
			final PersistenceContainer parent = toDelete.getParent();
			try {
				// A structure whose parent is not a RecycleBin, including one with a null parent,
				// is left alone.
				if (parent instanceof RecycleBin) {
					parent.remove(toDelete, null);
				}
			} catch (PersistenceException e) {
				throw e;
			}
		} catch (PersistenceException e) {
			handleFailedDeletion(e);
		}
	}

	protected void handleException(PersistenceException exception) {
		handleFailedDeletion(exception);
	}

	private void handleFailedDeletion(Throwable t) {
		LOGGER.error("Could not delete " + toDelete.getName(), t);
	}
}
