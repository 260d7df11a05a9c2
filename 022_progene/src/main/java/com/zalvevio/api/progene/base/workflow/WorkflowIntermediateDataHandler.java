/*
 * When posting ends, saves every collected object into one container, whatever output placement
 * the algorithm asked for. Objects that are already stored and unchanged are skipped, and so is
 * every object when objects are forwarded. Each saved object then gets history and a usage-count
 * registration inside a no-undo block. A null location makes the whole step a no-op.
 */
package com.zalvevio.api.progene.base.workflow;

import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/**
 * Saves intermediate workflow output in a root folder. Will ignore the OutputInfo from an algorithm, and will use the
 * saveLocation for all output.
 *
 */
final class WorkflowIntermediateDataHandler extends AbstractWorkflowOutputDataHandler {

    private final PersistenceContainer saveLocation;
    private final OutputHandler handler;

    WorkflowIntermediateDataHandler(
            PersistenceContainer saveLocation,
            WorkflowUsageCountHandler workflowUsageCountHandler,
            WorkflowHistoryHandler workflowHistoryHandler,
            List<ClcObject> data,
            OutputHandler handler) {
        super(workflowUsageCountHandler, workflowHistoryHandler, data);
        this.saveLocation = saveLocation;
        this.handler = handler;
    }

    @Override
    public void endPosting() {
        if (saveLocation == null) {
            return;
        }
        try {
            for (ClcObject each : getClcObjects()) {
                if (isPersistedAndNonDirty(each) || isForwardObjects()) {
                    continue;
                }
                // Locking on the container serialises status posting and inserts from handlers
                // that share the same save location.
                synchronized (saveLocation) {
                    this.handler.postStatus("Saving intermediate output: " + each.getName(), null);
                    saveLocation.insertBefore(each, null, null);
                }
                // History and registration run after insertion, inside a no-undo block, so they
                // apply to the stored object without adding undo steps.
                each.startNoUndoBlock();
                handleHistory(each);
                workflowUsageCountHandler.registerObject(each);
                each.endNoUndoBlock();
            }
        } catch (PersistenceException e) {
            // The try wraps the whole loop, so one persistence failure leaves the remaining
            // objects unsaved, and the failure is only logged.
            ClcLogger.Workflow.error("Failed to save intermediate result", e);
        }
    }

    private boolean isPersistedAndNonDirty(ClcObject o) {
        // Having a parent counts as stored; isDirty marks changes made since then.
        return o.getParent() != null && !o.isDirty();

    }
}
