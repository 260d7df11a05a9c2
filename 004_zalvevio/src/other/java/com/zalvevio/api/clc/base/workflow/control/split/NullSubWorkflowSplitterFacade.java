/*
 * Fallback splitter that imports and splits nothing. It wraps the whole workflow as the only
 * sub-workflow of a single level and returns a graph with no links, file imports or exceptions.
 * SubWorkflowSplitterFacadeManager uses NULL_INSTANCE when the real implementation cannot be
 * created.
 */
package com.zalvevio.api.clc.base.workflow.control.split;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowGraph;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowKey;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowLevel;

import java.util.Collections;
import java.util.Set;

public class NullSubWorkflowSplitterFacade implements SubWorkflowSplitterFacade {

    public static final SubWorkflowSplitterFacade NULL_INSTANCE = new NullSubWorkflowSplitterFacade();

    @Override
    public ImportAndSplitResult addImportersAndSplit(final Workflow workflow, final ImportAndSplitEnvironment environment) {
        // The key is fixed, so every call yields a sub-workflow with the same key, and the
        // environment argument is not read.
        final SubWorkflowKey key = new SubWorkflowKey("workflow-from-null-facade");
        final Set<SubWorkflow> subWorkflows = Collections.singleton(new SubWorkflow(key, workflow));
        final Set emptyLevelSet = Collections.emptySet();
        // The level holds the one sub-workflow and an empty set for its second argument.
        final SubWorkflowLevel subWorkflowLevel = new SubWorkflowLevel(subWorkflows, emptyLevelSet);
        final Set subWorkflowLinks = Collections.emptySet();
        final Set subWorkflowFileImports = Collections.emptySet();
        final Set subWorkflowDontShowAsSubWorkflowExceptions = Collections.emptySet();
        final SubWorkflowGraph subWorkflowGraph = new SubWorkflowGraph(subWorkflowLevel, subWorkflowLinks, subWorkflowFileImports, subWorkflowDontShowAsSubWorkflowExceptions);
        return new NullImportAndSplitResult(subWorkflowGraph);
    }

    /**
     * Result holder that returns the graph built by addImportersAndSplit.
     */
    private static class NullImportAndSplitResult implements SubWorkflowSplitterFacade.ImportAndSplitResult {

        private final SubWorkflowGraph subWorkflowGraph;

        public NullImportAndSplitResult(final SubWorkflowGraph subWorkflowGraph) {
            this.subWorkflowGraph = subWorkflowGraph;
        }

        @Override
        public SubWorkflowGraph getSubWorkflowGraph() {
            return subWorkflowGraph;
        }

    }
}
