/*
 * Abstract set of callbacks that connect a workflow element's handlers to values of type T. They
 * cover inputs, input-modifying handlers, intermediate results in a given folder, workflow
 * outputs, direct input values and parameters. ThreadBasedElementExecutor passes one instance to
 * WorkflowWiring before a job starts. Subclasses supply every hook except finish, which does
 * nothing unless overridden.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.workflow.util.WorkflowIdTool;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBeans;

import java.util.Collection;
import java.util.List;

public abstract class WorkflowElementWiring<T> {

    public abstract void wireInputModifyingCopyHandler(WorkflowElement source, WorkflowConnection connection,
            WorkflowHandler handler, List<T> inputs);

    public abstract void wireInputModifyingHandler(WorkflowElement target, WorkflowHandler handler,
            List<T> inputs);

    public abstract void wireIntermediates(WorkflowElement workflowElement, WorkflowHandler handler,
            PersistenceContainer intermediateLocation, List<T> outputs);

    public abstract void wireWorkflowOutput(WorkflowElement workflowElement,
            WorkflowConnection connection, WorkflowHandler workflowHandler,
            boolean isLastUsedOutputPort, List<T> output);

    public abstract boolean setInput(WorkflowElement workflowElement, WorkflowHandler handler, Collection<T> input);

    public void finish(WorkflowElement target) {
        // do nothing
    }

    /**
     * Shared id builder for subclasses: it delegates to WorkflowIdTool.toUniqueId with the flag
     * fixed to true, so every subclass derives output handler ids the same way.
     */
    protected final String getUniqueOutputHandlerId(WorkflowElement workflowElement, WorkflowHandler handler) {
        return WorkflowIdTool.toUniqueId(workflowElement, handler, true);
    }

    /**
     * Returns the validation beans produced for the wired parameter value.
     */
    public abstract AlgoParameterValidationBeans wireParameter(WorkflowElement workflowElement,
            WorkflowHandler handler,Collection<T> parameterValue);
}
