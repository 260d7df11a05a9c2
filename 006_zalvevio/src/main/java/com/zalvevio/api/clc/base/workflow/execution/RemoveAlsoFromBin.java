/*
 * Result handler for the deletion of one structure. Once the deletion succeeds, it removes the
 * item from the recycle bin, if that is where the item now sits, so nothing is left behind. Both a
 * failed removal and an exception reported to the handler are logged as errors, and neither is
 * rethrown.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.persistence.model.VoidResultHandler;

import org.slf4j.Logger;

/**
 * A result handler that, once the item has been deleted, also removes it from the recycle bin,
 * which ensures that items are deleted immediately.
 */
public final class RemoveAlsoFromBin extends VoidResultHandler {
    private final PersistenceStructure toDelete;
    private static final Logger LOGGER = ClcLogger.Workflow;

    public RemoveAlsoFromBin(PersistenceStructure container) {
        this.toDelete = container;
    }

    @Override
    protected void handleResult() {
        try {
            PersistenceContainer parent = toDelete.getParent();

            // If the parent is not a recycle bin, there is nothing more to remove.
            if (parent instanceof RecycleBin) {
                parent.remove(toDelete, null);
            }
        } catch (PersistenceException e) {
            handleFailedDeletion(e);
        }
    }

    @Override
    protected void handleException(PersistenceException e) {
        handleFailedDeletion(e);
    }

    /**
     * Accepts Throwable so that both failure paths share one log message that names the item.
     */
    private void handleFailedDeletion(Throwable e) {
        LOGGER.error("Could not delete " + toDelete.getName(), e);
    }
}
