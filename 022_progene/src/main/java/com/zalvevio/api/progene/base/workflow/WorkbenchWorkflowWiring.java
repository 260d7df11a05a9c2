/*
 * Connects core workflow execution to the Workbench. It reports elements that have no input
 * through the output handler poster. It supplies each element's input from a shared cache of
 * output collectors. The cache is keyed by WorkflowIdTool.toUniqueId with the flag set to true, so
 * whatever fills the cache must build its keys the same way, or lookups miss and elements see no
 * input.
 */
package com.zalvevio.api.progene.base.workflow;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.algorithms.OutputHandlerPoster;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowWiring;
import com.zalvevio.api.clc.workflow.util.WorkflowIdTool;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Workflow wiring suitable for the Workbench. Passes messages from the core workflow execution to the queueing/results
 * framework and cache of algorithm output handlers.
 *
 */
final class WorkbenchWorkflowWiring extends WorkflowWiring<ClcObject> {

    /**
     * A map of collectors keyed by unique element id, shared with whoever fills it; this class
     * only reads from it.
     */
    private final Map<String, CollectionDataHandler<ClcObject>> outputCache;
    private final OutputHandlerPoster poster;

    WorkbenchWorkflowWiring(
            Map<String, CollectionDataHandler<ClcObject>> outputCache,
            Workflow workflow,
            PersistenceContainer intermediateLocation,
            OutputHandlerPoster poster) {
        super(workflow, intermediateLocation);
        this.outputCache = outputCache;
        this.poster = poster;
    }

    @Override
    protected void informNoInput(WorkflowElement node) throws AlgoWarningException {
        // The missing input is reported as a message through the poster rather than stopping the
        // run; any AlgoWarningException comes from the poster.
        final String status = "No input available for " + node.getName() + ". Workflow cannot proceed for this element";
        poster.postMessage(status);
    }

    @Override
    protected List<ClcObject> getElementInputData(WorkflowElement source, WorkflowHandler handler) {
        final String formatElement = WorkflowIdTool.toUniqueId(source, handler, true);
        final CollectionDataHandler<ClcObject> dataHandler = outputCache.get(formatElement);
        // A source with no cached handler yields an empty list, not null, so the wiring can treat
        // it as no input without a null check.
        if (dataHandler == null) {
            return Collections.emptyList();
        } else {
            return dataHandler.getCollected();
        }
    }

}
