/*
 * Variant of the workflow output handler that posts a fresh copy of every object and never
 * forwards the originals. It passes false for alsoIntermediate, so posted objects are not
 * registered with the usage count handler. Because forwarding is off, isOnlyReportPosting always
 * returns false, and every object goes through renaming, history, metadata and posting.
 */
package com.zalvevio.api.progene.base.workflow;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowDuplicatedOutputHandler;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataHandler;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

class WorkflowCopyOutputDataHandler extends WorkflowOutputDataHandler {
    WorkflowCopyOutputDataHandler(
            WorkflowUsageCountHandler workflowUsageCountHandler,
            WorkflowHistoryHandler workflowHistoryHandler,
            List<ClcObject> data,
            AlgoMessenger algoMessager,
            String elementName,
            Optional<Path> prependingPath,
            WorkflowResultMetadataHandler resultMetadataHandler,
            WorkflowDuplicatedOutputHandler duplicatedOutputHandler,
            WorkflowOutputPostingListener outputPostingListener,
            IntermediateObjectChecker intermediateObjectChecker,
            WorkflowConnection workflowConnection) {
        // elementName becomes the parent's name pattern, which derives each output's name and
        // optional path.
        super(workflowUsageCountHandler, workflowHistoryHandler, data, algoMessager, elementName, false, prependingPath, resultMetadataHandler, duplicatedOutputHandler, outputPostingListener, intermediateObjectChecker, workflowConnection);
    }

    @Override
    protected ClcObject getObject(ClcObject clcObject) {
        // Copies unconditionally, unlike the parent, which copies only objects that are stored and
        // unchanged.
        return clcObject.createObject();
    }

    @Override
    protected boolean isForwardObjects() {
        return false;
    }

    @Override
    protected boolean isMoveOnlyIntermediates() {
        return false;
    }
}
