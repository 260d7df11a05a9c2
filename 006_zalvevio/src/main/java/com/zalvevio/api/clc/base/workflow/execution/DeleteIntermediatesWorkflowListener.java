/*
 * Listener that cleans up a workflow's intermediate-results container when execution finishes.
 * After a run with no failures, the whole container is deleted. After a run with failures, only
 * the subtrees that hold nothing but containers are deleted, and the search recurses into mixed
 * containers to find them. Persistence errors are logged as warnings and never thrown to the
 * caller.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Deletes intermediate results at the end of the workflow; in error-situations only folders
 * that contain nothing but folders are deleted.
 */
public class DeleteIntermediatesWorkflowListener extends WorkflowExecutionAdapter {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Workflow, DeleteIntermediatesWorkflowListener.class);
    private final PersistenceContainer container;
    /**
     * Read once, at class load. Setting the property to any value keeps intermediates, and
     * changing it later has no effect.
     */
    private static final boolean KEEP_INTERMEDIATES = System.getProperty("wf.keep.intermediates") != null;

    public DeleteIntermediatesWorkflowListener(PersistenceContainer intermediateResults) {
        this.container = intermediateResults;
    }

    @Override
    public void finishedExecution(List<Throwable> list) {
        if (KEEP_INTERMEDIATES) {
            return;
        }

        if (container == null) {
            return;
        }

        // The list holds the failures of the run, so an empty list means success and everything
        // can go.
        if (list.isEmpty()) {
            deleteContainer(container);
        } else {
            deleteWithOnlyContainer(container);
        }
    }

    private static void deleteWithOnlyContainer(PersistenceContainer rootAt) {
        // Keyed by container id, so the recursive checks from both methods look at each
        // container's subtree only once per cleanup.
        Map<String, Boolean> containerIdToCachedHasOnlyContainers = new HashMap<String, Boolean>();

        deleteWithOnlyContainer(rootAt, containerIdToCachedHasOnlyContainers);
    }

    private static void deleteWithOnlyContainer(PersistenceContainer rootAt,
                                                Map<String, Boolean> containerIdToCachedHasOnlyContainers) {
        // Example: the root holds folder A, which has only empty subfolders, and a document D. D
        // makes the root fail the check, so the code recurses. A passes and is deleted, while D
        // and the root are kept.
        if (hasOnlyContainers(rootAt, containerIdToCachedHasOnlyContainers)) {
            // Delete, stop recursion.
            deleteContainer(rootAt);
        } else {
            try {
                // Not only containers, so recur:
                Iterator<PersistenceStructure> iterator = rootAt.list();

                while (iterator.hasNext()) {
                    PersistenceStructure next = iterator.next();

                    if (next instanceof PersistenceContainer) {
                        deleteWithOnlyContainer((PersistenceContainer) next, containerIdToCachedHasOnlyContainers);
                    }
                }
            } catch (PersistenceException e) {
                // A listing failure stops the recursion into the rest of this container's children
                // only.
                LOGGER.warn("Failed to recur on " + rootAt.getName() + " to delete empty containers", e);
            }
        }
    }

    private static boolean hasOnlyContainers(PersistenceContainer rootAt, Map<String, Boolean> containerIdToCachedHasOnlyContainers) {
        // Check cache:
        String id = rootAt.getId();
        Boolean cached = containerIdToCachedHasOnlyContainers.get(id);

        if (cached != null) {
            return cached;
        }

        // An empty container never enters the loop, so it counts as holding only containers.
        boolean onlyContainers = true;

        try {
            // Check children recursively:
            Iterator<PersistenceStructure> iterator = rootAt.list();

            while (iterator.hasNext()) {
                PersistenceStructure next = iterator.next();
                // This fails on a non-container child, or on a container with any non-container
                // below it. The break stops at the first such child.
                if (!(next instanceof PersistenceContainer && hasOnlyContainers((PersistenceContainer) next, containerIdToCachedHasOnlyContainers))) {
                    onlyContainers = false;
                    break;
                }
            }

        } catch (PersistenceException e) {
            // A container that cannot be listed counts as mixed, so it is kept rather than
            // deleted.
            onlyContainers = false;
            LOGGER.warn("Failed to determine if " + rootAt.getName() + " only has containers", e);
        }

        // Store result of computation
        containerIdToCachedHasOnlyContainers.put(id, onlyContainers);

        return onlyContainers;
    }

    private static void deleteContainer(PersistenceContainer pc) {
        try {
            pc.removeDirect(pc);
        } catch (PersistenceException e) {
            // The failure is only logged, so the other deletions in the walk still go ahead.
            LOGGER.warn("Failed to delete " + pc.getName(), e);
        }
    }
}
