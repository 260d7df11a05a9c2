/*
 * Decides whether an element of a sub-workflow is an importer by finding the element with the same
 * unique id in the original workflow and asking SplitInternalUtils about that original element.
 * Each unique id is resolved once per instance and the answer is cached. Resolving an id scans all
 * original elements. The incoming-connection source handed to SplitInternalUtils scans all
 * original connections each time it is asked.
 */
package com.zalvevio.progene.base.workflow.control.sanitycheck;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.progene.base.workflow.control.split.SplitInternalUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Queries used by {@link SubWorkflowSanityChecker}, using the original workflow.
 */
public class SubWorkflowSanityCheckerQueriesImpl implements SubWorkflowSanityCheckerQueries {
    
    private final Workflow originalWorkflow;
    /**
     * Cache of both true and false answers, keyed by unique id, so an id absent from the original
     * workflow is also searched only once.
     */
    private final Map<String, Boolean> uniqueIdToIsImporter = new HashMap<>();
    
    public SubWorkflowSanityCheckerQueriesImpl(Workflow originalWorkflow) {
        this.originalWorkflow = originalWorkflow;
    }

    @Override
    public boolean isImporter(WorkflowElement element) {
        String uniqueId = element.getUniqueId();
        // A null result means the id has not been resolved yet, which keeps a cached false
        // distinct from a miss.
        Boolean cached = uniqueIdToIsImporter.get(uniqueId);
        if (cached != null) {
            return cached;
        }
        boolean isImporter = determineIsImporterInOriginal(uniqueId);
        uniqueIdToIsImporter.put(uniqueId, isImporter);
        return isImporter;
    }
    
    private boolean determineIsImporterInOriginal(String uniqueId) {
        Collection<? extends WorkflowElement> originalElements = originalWorkflow.getWorkflowElements();
        for (WorkflowElement originalElement : originalElements) {
            if (uniqueId.equals(originalElement.getUniqueId())) {
                // The first element with a matching id decides the answer, and its incoming
                // connections are taken from the original workflow rather than from the
                // sub-workflow.
                return SplitInternalUtils.isInputOrImport(originalElement, new WorkflowAsIncomingConnectionSource(originalWorkflow, originalElement));
            }
        }
        // No original element has this id, so it counts as not an importer, and isImporter caches
        // that false.
        return false;
    }
    
    // Scans all connections of the workflow on each call
    private static class WorkflowAsIncomingConnectionSource implements SplitInternalUtils.IncomingConnectionSource {
        private final Workflow workflow;
        private final WorkflowElement element;
        public WorkflowAsIncomingConnectionSource(Workflow workflow, WorkflowElement element) {
            this.workflow = workflow;
            this.element = element;
        }
        @Override
        public Collection<? extends WorkflowConnection> getIncomingConnections() {
            Collection<WorkflowConnection> result = new ArrayList<>();
            Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();
            for (WorkflowConnection connection : connections) {
                // Matches by equals against the original element, so only connections whose target
                // equals that element are returned.
                if (element.equals(connection.getTarget())) {
                    result.add(connection);
                }
            }
            return result;
        }
    }
    
}
