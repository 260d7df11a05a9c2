/*
 * Factory for the three handler kinds a workflow uses on element output: saving intermediates into
 * a container, posting to an output, and posting copies to an output, each built for a given list
 * of collected objects.
 */
package com.zalvevio.api.progene.base.workflow;

import com.zalvevio.api.base.algorithm.OutputDataHandler;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/**
 * Provides output handlers for workflow results.
 *
 */
interface WorkflowResultHandlerProvider {
    OutputDataHandler<ClcObject> getIntermediateHandler(PersistenceContainer saveLocation, List<ClcObject> data);

    OutputDataHandler<ClcObject> getOutputHandler(boolean alsoIntermediate, WorkflowConnection workflowConnection, List<ClcObject> data);

    OutputDataHandler<ClcObject> getCopyOutputHandler(WorkflowConnection workflowConnection, List<ClcObject> data);
}
