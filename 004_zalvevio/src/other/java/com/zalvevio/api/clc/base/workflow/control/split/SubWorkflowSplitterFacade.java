/*
 * Contract for adding importers to a workflow and splitting it into a graph of sub-workflows.
 * Callers pass an environment that supplies the automatic import handler and, through default
 * methods, the algorithm parameters and a post-processing step. They get back a result holding the
 * SubWorkflowGraph.
 */
package com.zalvevio.api.clc.base.workflow.control.split;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.StaticAlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowGraph;
import com.zalvevio.api.clc.base.workflow.importer.AutomaticImportHandler;

public interface SubWorkflowSplitterFacade {

    public ImportAndSplitResult addImportersAndSplit(final Workflow workflow, final ImportAndSplitEnvironment environment) throws SubWorkflowSplitterFacadeException;

    public static interface ImportAndSplitEnvironment {

        AutomaticImportHandler getAutomaticImportHandler();

        default AlgoParametersAccessor getAlgoParametersAccessor() {
            // Falls back to the static parameter accessor unless an environment overrides this
            // method.
            return StaticAlgoParametersAccessor.STATIC_PARAMETERS;
        }

        default Workflow postProcess(final Workflow workflow) {
            // Returns the workflow unchanged by default.
            return workflow;
        }
    }

    public static interface ImportAndSplitResult {

        SubWorkflowGraph getSubWorkflowGraph();
    }

}
