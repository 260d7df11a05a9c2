/*
 * When posting ends, posts the objects collected for one workflow connection to its output element
 * through the AlgoMessenger. For each object it decides whether to only report it or to post it,
 * picks the original or a copy, renames it from the name pattern, and adds history and result
 * metadata. Objects whose output path has a folder are posted one at a time to that destination;
 * the rest are posted together in one batch at the end. Every posted object is recorded with the
 * duplicated output handler under the source element, and the listener is told about it under the
 * target element. Those records let later connections spot objects that were already posted and
 * copy them instead. Subclasses change copying and forwarding by overriding getObject,
 * isForwardObjects and isMoveOnlyIntermediates.
 */
package com.zalvevio.api.progene.base.workflow;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.OutputPostingCallback;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowDuplicatedOutputHandler;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataHandler;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Posts output from a workflow through the system posting mechanism.
 *
 */
class WorkflowOutputDataHandler extends AbstractWorkflowOutputDataHandler {

    /**
     * Combined with each object's name by WorkflowBaseTool to give the output name and an optional
     * relative path.
     */
    private final String namePattern;
    /**
     * When true, each object that is to be posted is also registered with the usage count handler.
     */
    private final boolean alsoIntermediate;
    private final AlgoMessenger algoMessager;
    /**
     * An optional folder that the pattern's relative path is resolved against; when present, every
     * object gets a path and is posted singly.
     */
    private final Optional<Path> precedingPath;
    private final WorkflowResultMetadataHandler resultMetadataHandler;
    private final WorkflowDuplicatedOutputHandler duplicatedOutputHandler;
    private final WorkflowOutputPostingListener outputPostingListener;
    private final IntermediateObjectChecker intermediateObjectChecker;
    private final WorkflowConnection workflowConnection;

    /**
     * One callback instance is attached to every posting built here, so result metadata follows
     * any copy the posting step makes.
     */
    private final OutputPostingCallback outputPostingCallback = new PreserveMetadataOnCopyCallback();

    WorkflowOutputDataHandler(
            WorkflowUsageCountHandler workflowUsageCountHandler,
            WorkflowHistoryHandler workflowHistoryHandler,
            List<ClcObject> data,
            AlgoMessenger algoMessager,
            String namePattern,
            boolean alsoIntermediate,
            Optional<Path> precedingPath,
            WorkflowResultMetadataHandler resultMetadataHandler,
            WorkflowDuplicatedOutputHandler duplicatedOutputHandler,
            WorkflowOutputPostingListener outputPostingListener,
            IntermediateObjectChecker intermediateObjectChecker,
            WorkflowConnection workflowConnection) {
        super(workflowUsageCountHandler, workflowHistoryHandler, data);
        this.algoMessager = algoMessager;
        this.namePattern = namePattern;
        this.alsoIntermediate = alsoIntermediate;
        this.precedingPath = precedingPath;
        this.resultMetadataHandler = resultMetadataHandler;
        this.duplicatedOutputHandler = duplicatedOutputHandler;
        this.outputPostingListener = outputPostingListener;
        this.intermediateObjectChecker = intermediateObjectChecker;
        this.workflowConnection = workflowConnection;
    }

    /**
     * Check if option is set to only move intermediates. If that's the case, and the object is not intermediate, it
     * will not be posted through the AlgoMessenger.
     */
    protected boolean isMoveOnlyIntermediates() {
        // With no output info, the option counts as off.
        final OutputInfo outputInfo = getOutputInfo();
        if (outputInfo == null) {
            return false;
        }
        return outputInfo.isOnlyMoveIntermediate();
    }

    /**
     * If only intermediates are to be moved, then check if we should only report. We only report if either:
     * 1. The object is not intermediate.
     * 2. The object has already been posted to an output. An intermediate object that hasn't been posted should be posted.
     */
    private boolean isOnlyReportPosting(ClcObject clcObject) {
        // Report-only applies only when objects are forwarded and only intermediates move;
        // otherwise every object is posted.
        if (!isForwardObjects() || !isMoveOnlyIntermediates()) {
            return false;
        }

        if (!intermediateObjectChecker.isIntermediate(clcObject)) {
            // Should only report, since we are not moving non-intermediates
            return true;
        }

        // An intermediate that an earlier connection already posted is only reported, so it is not
        // posted a second time.
        if (duplicatedOutputHandler.hasBeenPostedToAnyOutput(clcObject)) {
            return true;
        }

        return false;
    }

    @Override
    public final void endPosting() {
        try {
            // The source is the producing element used when recording posts; the target is the
            // output element passed to the listener.
            final WorkflowElement producedByElement = workflowConnection.getSource();
            final WorkflowElement postedToOutput = workflowConnection.getTarget();
            final List<ClcObject> clcObjects = getClcObjects();
            final List<ClcObject> toPost = CreateList.of();
            for (ClcObject clcObject : clcObjects) {
                // Reported objects skip renaming, history and metadata, and they are not recorded
                // with the duplicated output handler.
                if (isOnlyReportPosting(clcObject)) {
                    outputPostingListener.onPostedToOutput(postedToOutput, Collections.singleton(clcObject));
                    continue;
                }
                // The no-undo block is opened on the received object even when workObject is a
                // copy, and it is closed before posting.
                clcObject.startNoUndoBlock();

                final ClcObject workObject = getObject(clcObject);
                final WorkflowBaseTool.WorkflowOutputPath newOutputPath = getWorkflowOutputPath(workObject);

                if (alsoIntermediate) {
                    workflowUsageCountHandler.registerObject(workObject);
                }
                String oldOutputFilename = workObject.getName();
                String newOutputFilename = newOutputPath.getName();
                // A blank name from the pattern, or one equal to the current name, leaves the
                // object as is; if the pattern yields "sample_out" for an object named "sample",
                // the object is renamed.
                if (StringUtils.isNotBlank(newOutputFilename) && !newOutputFilename.equals(oldOutputFilename)) {

                    final PersistenceContainer parentContainer = workObject.getParent();
                    // A forwarded object still in a container is renamed through that container;
                    // every other object gets its name set directly.
                    if (isForwardObjects() && parentContainer != null) {
                        parentContainer.renameChild(workObject, newOutputFilename);
                    } else {
                        renameWorkflowOutput(workObject, newOutputFilename);
                    }
                }
                handleHistory(workObject);
                // Metadata is added before posting, so it is already on the object if the posting
                // callback copies it to a duplicate.
                resultMetadataHandler.addMetadata(workObject, workflowConnection);

                clcObject.endNoUndoBlock();
                // With a path, the object is posted alone with an OutputInfo for that destination
                // and recorded right away; without one, it waits for the batch.
                if (newOutputPath.getPath().isPresent()) {
                    final List<ClcObject> curToPost = CreateList.of(workObject);
                    final Path destination = newOutputPath.getPath().get();
                    final OutputInfo outputInfo = new OutputInfo(destination);
                    final OutputPostingInfo outputPostingInfo = beginOutputPostingInfo()
                            .outputInfo(outputInfo)
                            .finish();
                    algoMessager.postObjects(curToPost, outputPostingInfo);
                    duplicatedOutputHandler.recordPostedToOutput(producedByElement, workObject);
                    outputPostingListener.onPostedToOutput(postedToOutput, curToPost);
                } else {
                    toPost.add(workObject);
                }
            }
            // The batch post and the listener call run even when toPost is empty, in which case
            // the listener receives an empty list.
            OutputPostingInfo outputPostingInfo = beginOutputPostingInfo().finish();
            algoMessager.postObjects(toPost, outputPostingInfo);
            for (ClcObject each : toPost) {
                duplicatedOutputHandler.recordPostedToOutput(producedByElement, each);
            }
            outputPostingListener.onPostedToOutput(postedToOutput, toPost);
        } catch (AlgoException e) {
            // Checked posting failures, including interruption, are rethrown unchecked because
            // endPosting declares none.
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private OutputPostingInfo.Builder beginOutputPostingInfo() {
        final OutputPostingInfo.Builder builder = OutputPostingInfo.begin();
        builder.callback(outputPostingCallback);

        // When forwarding, every posting built here carries the objectPersistedButNotPosted flag,
        // both the per-path postings and the final batch.
        if (isForwardObjects()) {
            builder.objectPersistedButNotPosted();
        }
        return builder;
    }

    private WorkflowBaseTool.WorkflowOutputPath getWorkflowOutputPath(ClcObject workObject) {
        // With precedingPath "run1" and a pattern path "qc", the result path is "run1/qc"; with no
        // pattern path it is just "run1". The name always comes from the pattern.
        final WorkflowBaseTool.WorkflowOutputPath baseOutputPath = WorkflowBaseTool.getWorkflowOutputPath(workObject.getName(), namePattern);
        if (!precedingPath.isPresent()) {
            return baseOutputPath;
        }
        final Path parentPath = precedingPath.get();
        final String name = baseOutputPath.getName();
        final Optional<Path> baseOptionalPath = baseOutputPath.getPath();
        final Path path;
        if (baseOptionalPath.isPresent()) {
            final Path basePath = baseOptionalPath.get();
            path = parentPath.resolve(basePath);
        } else {
            path = parentPath;
        }
        return new WorkflowBaseTool.WorkflowOutputPath(Optional.of(path), name);
    }

    /**
     * Method for deciding on which ClcObject is used in the actual post. Persisted, non-dirty objects are copied unless
     * objects are forwarded and have not been posted to any output yet; other objects are used as received. Subclasses
     * can modify this behavior.
     */
    protected ClcObject getObject(ClcObject clcObject) {
        if (isPersistedAndNonDirty(clcObject)) {
            if (isForwardObjects()) {
                if (duplicatedOutputHandler.hasBeenPostedToAnyOutput(clcObject)) {
                    final ClcObject copyOfObject = clcObject.createObject();
                    // The copy gets history linking it to the original and this connection.
                    duplicatedOutputHandler.addHistoryExplainingCopy(clcObject, copyOfObject, workflowConnection);
                    return copyOfObject;
                } else {
                    // The first output to receive a forwarded, stored object gets the original
                    // itself; later outputs get copies.
                    return clcObject;
                }
            } else {
                // Without forwarding, a stored and unchanged object is never handed over itself; a
                // copy is posted instead.
                return clcObject.createObject();
            }
        } else {
            // Unstored or changed objects are used as received in every mode.
            return clcObject;
        }
    }

    private boolean isPersistedAndNonDirty(ClcObject o) {
        return o.getParent() != null && !o.isDirty();
    }

    /**
     * An inner class, so it can reach the enclosing handler's resultMetadataHandler and
     * workflowConnection.
     */
    private class PreserveMetadataOnCopyCallback implements OutputPostingCallback {
        @Override
        public void onOutputObjectCopied(ClcObject postedObject, ClcObject copyOfObject) {
            resultMetadataHandler.addMetadataToCopy(postedObject, copyOfObject, workflowConnection);
        }
    }

    /**
     * Lets the caller decide what counts as intermediate; it is consulted only when forwarding
     * with move-only-intermediates.
     */
    public interface IntermediateObjectChecker {
        boolean isIntermediate(ClcObject clcObject);
    }

    /**
     * Does nothing for a null or empty name, or for one equal to the current name; otherwise it
     * sets the name inside its own no-undo block.
     */
    static void renameWorkflowOutput(ClcObject clcObject, String outputName) {
        if (!StringTools.isEmptyOrNull(outputName)) {
            if (!clcObject.getName().equals(outputName)) {
                clcObject.startNoUndoBlock();
                clcObject.setName(outputName);
                clcObject.endNoUndoBlock();
            }
        }
    }
}
