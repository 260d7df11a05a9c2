/*
 * Exposes two operations: rewriting a workflow, and rewriting followed by splitting the result
 * into a sub-workflow graph, with each checked failure turned into
 * SubWorkflowSplitterFacadeException. rewriteAndSplit first calls rewrite. It then builds the
 * splitter environment from the rewrite result (its control info injector and execution number
 * provider) and the caller's parameter accessor, turns on support for externally set parameters,
 * and partitions the rewritten workflow. The returned result pairs the rewritten workflow with the
 * graph.
 */
package com.zalvevio.progene.base.workflow.control.split.facade;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.base.workflow.control.split.SubWorkflowSplitterFacade;
import com.zalvevio.api.clc.base.workflow.control.split.SubWorkflowSplitterFacadeException;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowGraph;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteException;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteHandler;
import com.zalvevio.progene.base.workflow.control.iterateunit.IterateUnitsSplitterFacadeImpl;
import com.zalvevio.progene.base.workflow.control.rewrite.WorkflowRewriteControlInfoInjector;
import com.zalvevio.progene.base.workflow.control.rewrite.WorkflowRewriteResultImpl;
import com.zalvevio.progene.base.workflow.control.rewrite.WorkflowRewriter;
import com.zalvevio.progene.base.workflow.control.split.DefaultSubWorkflowSplitterEnvironment;
import com.zalvevio.progene.base.workflow.control.split.SubWorkflowSplitter;
import com.zalvevio.progene.base.workflow.control.split.SubWorkflowSplitterException;
import com.zalvevio.progene.base.workflow.control.split.SubWorkflowSplitterSettings;
import com.zalvevio.progene.base.workflow.control.split.inject.ControlInfoInjector;

public class SubWorkflowSplitterFacadeImpl implements SubWorkflowSplitterFacade {

    @Override
    public WorkflowRewriteResultImpl rewrite(final Workflow originalWorkflow, final RewriteEnvironment environment)
            throws SubWorkflowSplitterFacadeException {
        // A new rewriter is built on each call, so the facade keeps no state between calls.
        final WorkflowRewriteHandler rewriteHandler = environment.getRewriteHandler();
        final WorkflowRewriter rewriter = new WorkflowRewriter(rewriteHandler);
        try {
            final WorkflowRewriteResultImpl rewriteResult = rewriter.rewrite(originalWorkflow);
            return rewriteResult;
        }
        catch (WorkflowRewriteException e) {
            // The rewrite exception's message and cause are passed through unchanged.
            throw new SubWorkflowSplitterFacadeException(e.getMessage(), e);
        }
    }

    @Override
    public RewriteAndSplitResult rewriteAndSplit(final Workflow originalWorkflow, final RewriteAndSplitEnvironment environment)
            throws SubWorkflowSplitterFacadeException
    {
        // The split environment is passed to rewrite as its base type, so the same rewrite handler
        // is used for this step.
        final WorkflowRewriteResultImpl rewriteResult = rewrite(originalWorkflow, environment);
        final Workflow rewrittenWorkflow = rewriteResult.getRewrittenWorkflow();

        // The injector comes from the rewrite result, which links the control info injected during
        // splitting to what the rewrite produced.
        final ControlInfoInjector controlInfoInjector = WorkflowRewriteControlInfoInjector.getIfRewritten(rewriteResult);

        final DefaultSubWorkflowSplitterEnvironment splitterEnvironment = new DefaultSubWorkflowSplitterEnvironment();
        splitterEnvironment.setAlgoParametersAccessor(environment.getAlgoParametersAccessor());
        splitterEnvironment.setControlInfoInjector(controlInfoInjector);
        // The execution number provider from the rewrite result is handed to the splitter as an
        // override.
        splitterEnvironment.setOverridingExecutionNumberProvider(rewriteResult.getExecutionNumberProvider());

        final SubWorkflowSplitter splitter = new SubWorkflowSplitter(splitterEnvironment);

        // This assertion runs before the settings that enable externally set parameters are built,
        // and the settings are applied before partition is called.
        IterateUnitsSplitterFacadeImpl.assertIterateUnitsSetAsExternalParameters();
        final SubWorkflowSplitterSettings splitterSettings = SubWorkflowSplitterSettings.newBuilder()
            .setSupportExternallySetParameters(true)
            .finish();
        splitter.setSettings(splitterSettings);

        final SubWorkflowGraph subWorkflowGraph;
        try {
            // Partitioning runs on the rewritten workflow, not on the original passed in.
            subWorkflowGraph = splitter.partition(rewrittenWorkflow);
        }
        catch (SubWorkflowSplitterException e) {
            // A fixed message is used, while the splitter exception is kept as the cause.
            throw new SubWorkflowSplitterFacadeException("Failed to split workflow", e);
        }
        return new RewriteAndSplitResultImpl(rewrittenWorkflow, subWorkflowGraph);
    }

    // PRIVATE

    private static class RewriteAndSplitResultImpl implements RewriteAndSplitResult {
        private final Workflow rewrittenWorkflow;
        private final SubWorkflowGraph subWorkflowGraph;

        public RewriteAndSplitResultImpl(final Workflow rewrittenWorkflow, final SubWorkflowGraph subWorkflowGraph) {
            this.rewrittenWorkflow = rewrittenWorkflow;
            this.subWorkflowGraph = subWorkflowGraph;
        }

        @Override
        public Workflow getRewrittenWorkflow() {
            return rewrittenWorkflow;
        }

        @Override
        public SubWorkflowGraph getSubWorkflowGraph() {
            return subWorkflowGraph;
        }
    }

}
