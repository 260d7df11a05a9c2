/*
 * Tracks the result metadata handler for each workflow execution id, together with the work that
 * must wait until that handler exists, and performs the queued moves of result folders into output
 * elements. onMoveAllToOutputWhenDone queues a request and records the cross-to-output link,
 * either on the registered handler or in a buffer. onNewMetadataResultHandler replays that buffer
 * once the handler arrives. The handleMetadataFor methods ask the handler to add a missing
 * metadata connection unless the execution was marked as ignored. movePendingToOutput then runs
 * every queued request through the subclass's copy and move hooks.
 */
package com.zalvevio.api.clc.base.workflow.control.pendingmove;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.metadata.NullWorkflowResultMetadataHandler;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataHandler;
import com.zalvevio.api.clc.base.workflow.persistence.DefaultWorkflowPersistenceInvoker;
import com.zalvevio.api.clc.base.workflow.persistence.WorkflowPersistenceInvoker;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public abstract class WorkflowMoveToOutputHelper {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkflowMoveToOutputHelper.class);
    /**
     * While this is true, handleMetadataForCopyFromInputToOutput returns false at once and defers
     * or records nothing.
     */
    private static final boolean IGNORE_COPY_INPUT_TO_OUTPUT = true;

    /**
     * Filled by onNewMetadataResultHandler; registering again for the same id replaces the earlier
     * handler.
     */
    private final Map<String, WorkflowResultMetadataHandler> executionIdToResultMetadataHandler = new HashMap<>();
    /**
     * Ids marked by markIgnoreMetadataResult; entries stay for the life of the helper.
     */
    private final Set<String> executionIdToIgnoreResultMetadata = new HashSet<>();
    /**
     * Buffers crossId to target element links for executions with no handler yet;
     * onNewMetadataResultHandler replays these but does not remove them.
     */
    private final Map<String, Map<String, WorkflowElement>> executionIdToCrossToActualOutput = new HashMap<>();
    /**
     * Objects waiting for a handler; the list for an id is dropped after
     * onNewMetadataResultHandler processes it.
     */
    private final Map<String, Collection<ClcObject>> executionIdToPendingCopyToInput = new HashMap<>();
    /**
     * Every request queued so far, in arrival order; movePendingToOutput reads this list but does
     * not clear it.
     */
    private final Collection<MoveToOutputRequest> pendingMoveToOutputRequests = new ArrayList<>();
    private final WorkflowPersistenceInvoker persistenceInvoker;

    public WorkflowMoveToOutputHelper(final WorkflowPersistenceInvoker persistenceInvoker) {
        this.persistenceInvoker = persistenceInvoker;
    }

    public WorkflowMoveToOutputHelper() {
        this(DefaultWorkflowPersistenceInvoker.DEFAULT_INSTANCE);
    }

    /**
     * The request is queued whether or not a handler exists. When buffering, a second call with
     * the same crossId for the same execution overwrites the earlier target.
     */
    public void onMoveAllToOutputWhenDone(final String executionId, final String crossId, final Path relativeToTopFolder, final WorkflowElement targetOutputElement) {
        pendingMoveToOutputRequests.add(new MoveToOutputRequest(executionId, relativeToTopFolder, targetOutputElement));
        WorkflowResultMetadataHandler resultMetadataHandler = executionIdToResultMetadataHandler.get(executionId);
        if (resultMetadataHandler != null) {
            resultMetadataHandler.recordAlsoRealOutput(crossId, targetOutputElement);
        } else {
            Map<String, WorkflowElement> crossToActualOutput = executionIdToCrossToActualOutput.get(executionId);
            if (crossToActualOutput == null) {
                crossToActualOutput = new HashMap<>();
                executionIdToCrossToActualOutput.put(executionId, crossToActualOutput);
            }
            crossToActualOutput.put(crossId, targetOutputElement);
        }
    }

    /**
     * Replays the buffered cross links onto the new handler, then records a missing connection for
     * each deferred object and saves it inside the persistence invoker.
     */
    public void onNewMetadataResultHandler(final String executionId, final WorkflowResultMetadataHandler resultMetadataHandler) {
        executionIdToResultMetadataHandler.put(executionId, resultMetadataHandler);
        Map<String, WorkflowElement> crossToActualOutput = executionIdToCrossToActualOutput.get(executionId);
        if (crossToActualOutput != null) {
            for (Map.Entry<String, WorkflowElement> entry : crossToActualOutput.entrySet()) {
                resultMetadataHandler.recordAlsoRealOutput(entry.getKey(), entry.getValue());
            }
        }
        Collection<ClcObject> pendingAssociateInputToOutput = executionIdToPendingCopyToInput.get(executionId);
        if (pendingAssociateInputToOutput != null) {
            for (final ClcObject clcObject : pendingAssociateInputToOutput) {
                handleMetadataForCopyFromInputToOutputHandlerIsRegistered(executionId, clcObject);
                try {
                    persistenceInvoker.withPersistenceDo(() -> {
                        clcObject.save();
                        return null;
                    });
                } catch (final PersistenceException e) {
                    // A failed save is only logged, and the loop goes on with the remaining
                    // objects.
                    LOGGER.info("Failed to save " + clcObject.getName() + " after associating result metadata", e);
                }
            }
            // Removing the list stops a later registration for the same id from processing these
            // objects a second time.
            executionIdToPendingCopyToInput.remove(executionId);
        }
    }

    public void markIgnoreMetadataResult(final String executionId) {
        executionIdToIgnoreResultMetadata.add(executionId);
    }

    /**
     * Returns true when the object was deferred or a missing connection was recorded. With
     * IGNORE_COPY_INPUT_TO_OUTPUT set, every call returns false.
     */
    public boolean handleMetadataForCopyFromInputToOutput(final String executionId, final ClcObject clcObject) {
        if (IGNORE_COPY_INPUT_TO_OUTPUT) {
            return false;
        }
        WorkflowResultMetadataHandler resultMetadataHandler = executionIdToResultMetadataHandler.get(executionId);
        if (resultMetadataHandler == null) {
            // no handler registered yet, so defer until one is
            Collection<ClcObject> pendingAssociateWhenHandlerSet = executionIdToPendingCopyToInput.get(executionId);
            if (pendingAssociateWhenHandlerSet == null) {
                pendingAssociateWhenHandlerSet = new ArrayList<>();
                executionIdToPendingCopyToInput.put(executionId, pendingAssociateWhenHandlerSet);
            }
            pendingAssociateWhenHandlerSet.add(clcObject);
            return true;
        }
        return handleMetadataForCopyFromInputToOutputHandlerIsRegistered(executionId, clcObject);
    }

    /**
     * Checks associations by default, so an object that already has metadata associations gets
     * nothing recorded.
     */
    protected boolean handleMetadataForMoveToOutput(final String executionId, final ClcObject targetClcObject) {
        return handleMetadataForCopyOrMoveToOutput(executionId, targetClcObject, true);
    }

    protected boolean handleMetadataForMoveToOutput(final String executionId, final ClcObject targetClcObject, final boolean checkAssociations) {
        return handleMetadataForCopyOrMoveToOutput(executionId, targetClcObject, checkAssociations);
    }

    /**
     * Passes false, so a missing connection is recorded even when the object already has
     * associations.
     */
    protected boolean handleMetadataForCopyToOutput(final String executionId, final ClcObject targetClcObject) {
        return handleMetadataForCopyOrMoveToOutput(executionId, targetClcObject, false);
    }

    /**
     * Shared by the direct path and by the replay of deferred objects in
     * onNewMetadataResultHandler.
     */
    private boolean handleMetadataForCopyFromInputToOutputHandlerIsRegistered(final String executionId, final ClcObject clcObject) {
        boolean addedCopyReference = handleMetadataForCopyToOutput(executionId, clcObject);
        return addedCopyReference;
    }

    /**
     * if updateAssociations then don't copy any associations that already
     * exists
     *
     * @return true if a missing metadata connection was recorded
     */
    private boolean handleMetadataForCopyOrMoveToOutput(final String executionId, final ClcObject newClcObject, final boolean updateAssociations) {
        boolean ignoreResultMetadata = executionIdToIgnoreResultMetadata.contains(executionId);
        if (ignoreResultMetadata) {
            return false;
        }

        final WorkflowResultMetadataHandler resultMetadataHandler = executionIdToResultMetadataHandler.get(executionId);
        if (resultMetadataHandler == null) {
            // no result metadata handler is set
            LOGGER.warn("Had not registered result metadata handler for " + executionId);
            return false;
        }

        boolean addedCopyReference;
        // Example: a move with checkAssociations true, where MetadataBridge reports one
        // association, returns false and records nothing. A copy passes false, so it always
        // reaches addMetadataMissingConnection.
        if (!MetadataBridge.instance().associationsFor(newClcObject).isEmpty() && updateAssociations) {
            addedCopyReference = false;
        } else {
            resultMetadataHandler.addMetadataMissingConnection(newClcObject);
            addedCopyReference = true;
        }
        return addedCopyReference;
    }

    /**
     * Returns the null handler instead of null, so callers can use the result without checking it.
     */
    public WorkflowResultMetadataHandler getMetadataResultHandler(final String executionId) {
        WorkflowResultMetadataHandler resultMetadataHandler = executionIdToResultMetadataHandler.get(executionId);
        if (resultMetadataHandler != null) {
            return resultMetadataHandler;
        } else {
            LOGGER.warn("No result metadata handler registered for " + executionId);
            return NullWorkflowResultMetadataHandler.NULL_INSTANCE;
        }
    }

    /**
     * Subclass hook for the single request per folder that gets a move; any exception is caught
     * and logged by movePendingToOutput.
     */
    protected abstract void movePendingToOutput(final MoveToOutputRequest pendingMoveToOutputRequest) throws Exception;

    /**
     * Subclass hook for the other requests on a folder; any exception is caught and logged by
     * movePendingToOutput.
     */
    protected abstract void copyPendingToOutput(final MoveToOutputRequest pendingMoveToOutputRequest) throws Exception;

    public void movePendingToOutput() {
        try {
            /*
             * For each source folder, the first requested target element gets a
             * move and all other targets get a copy. Copies are done first.
             */
            final Map<Path, WorkflowElement> firstElementByFolder = new HashMap<>();
            // Example: A(f, X), B(f, Y), C(g, Z) and D(f, X) map f to X and g to Z. The second
            // pass copies B, and the third moves A, C and D, because the match is by equals on the
            // target element.
            for (final MoveToOutputRequest moveToOutputRequest : pendingMoveToOutputRequests) {
                final Path relativeToTopFolder = moveToOutputRequest.getRelativeToTopFolder();
                try {
                    // Only the first request seen for each folder path sets the mapping; later
                    // ones leave it unchanged.
                    if (!firstElementByFolder.containsKey(relativeToTopFolder)) {
                        firstElementByFolder.put(relativeToTopFolder, moveToOutputRequest.getTargetOutputElement());
                    }
                } catch (final Exception e) {
                    throw passThroughException(e);
                }
            }

            for (final MoveToOutputRequest moveToOutputRequest : pendingMoveToOutputRequests) {
                final WorkflowElement shouldBeLastElementToCausePersistence = firstElementByFolder.get(moveToOutputRequest.getRelativeToTopFolder());
                if (!moveToOutputRequest.getTargetOutputElement().equals(shouldBeLastElementToCausePersistence)) {
                    try {
                        copyPendingToOutput(moveToOutputRequest);
                    } catch (final Exception e) {
                        // A failed copy is logged and the loop continues, and the move pass still
                        // runs afterwards.
                        LOGGER.warn("Failed to copy " + moveToOutputRequest, e);
                    }
                }
            }

            for (final MoveToOutputRequest moveToOutputRequest : pendingMoveToOutputRequests) {
                final WorkflowElement shouldBeLastElementToCausePersistence = firstElementByFolder.get(moveToOutputRequest.getRelativeToTopFolder());
                // Moves run only after every copy, so the copies still find the folder's contents
                // in place.
                if (moveToOutputRequest.getTargetOutputElement().equals(shouldBeLastElementToCausePersistence)) {
                    try {
                        movePendingToOutput(moveToOutputRequest);
                    } catch (final Exception e) {
                        LOGGER.warn("Failed to move " + moveToOutputRequest, e);
                    }
                }
            }
        } catch (final Throwable thrown) {
            // Any throwable that escapes passes through rethrowUnchecked, which lets checked
            // exceptions leave without a throws clause.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Returns the exception unchanged so the catch block can rethrow it.
     */
    private static Exception passThroughException(final Exception e) {
        return e;
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable is thrown as-is with its own
        // type; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
