/*
 * Static entry point that turns a workflow into a runnable master job. Each call asks a
 * replaceable static source for an execution process handler and installs it on the wiring. It
 * then returns a WorkflowMasterJob built from the workflow's unique id and a dependency handler.
 * The default source builds the handler from the input provider alone.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.workflow.Workflow;

import java.util.Collection;

public class WorkflowExecutionFacade {
    /**
     * The default ignores the workflow, dependency handler and job provider it is given.
     */
    private static WorkflowExecutionProcessHandlerSource processHandlerSource =
    new WorkflowExecutionProcessHandlerSource() {
        public WorkflowExecutionProcessHandler get(Workflow workflow, WorkflowDependencyHandler dependencyHandler, WorkflowInputProvider<?> inputProvider, WorkflowJobProvider jobProvider) {
            return new WorkflowExecutionProcessHandler(inputProvider);
        }
    };
    private WorkflowExecutionFacade() {}

    /**
     * Static and shared, so the replacement affects every later createWorkflowJob call in the
     * process.
     */
    public static void setProcessHandlerSource(WorkflowExecutionProcessHandlerSource processHandler) {
        WorkflowExecutionFacade.processHandlerSource = processHandler;
    }

    /**
     * Element jobs come from the job provider and are wrapped in a fresh dependency handler, which
     * both the process handler source and the master job receive.
     */
    public static <T> WorkflowJob createWorkflowJob(Workflow workflow, WorkflowJobProvider jobProvider, WorkflowWiring<T> wiring, WorkflowInputProvider<T> inputProvider) {
        String workflowID = workflow.getUniqueId();
        Collection<WorkflowElementJob> workflowJobs = jobProvider.createJobs(workflow);
        WorkflowDependencyHandler dependencyHandler = new WorkflowDependencyHandler(workflowJobs);
        wiring.setExecutionProcessHandler(processHandlerSource.get(workflow, dependencyHandler, inputProvider, jobProvider));
        return new WorkflowMasterJob(workflowID, dependencyHandler);
    }


    /**
     * Same as above, but the caller supplies the dependency handler. The job provider is only
     * passed on to the source.
     */
    public static <T> WorkflowJob createWorkflowJob(Workflow workflow, WorkflowDependencyHandler dependencyHandler, WorkflowWiring<T> wiring, WorkflowInputProvider<T> inputProvider, WorkflowJobProvider jobProvider) {
        wiring.setExecutionProcessHandler(processHandlerSource.get(workflow, dependencyHandler, inputProvider, jobProvider));
        String workflowID = workflow.getUniqueId();
        return new WorkflowMasterJob(workflowID, dependencyHandler);
    }


    public static interface WorkflowExecutionProcessHandlerSource {
        WorkflowExecutionProcessHandler get(Workflow workflow, WorkflowDependencyHandler dependencyHandler, WorkflowInputProvider<?> workflowInputProvider, WorkflowJobProvider workflowJobProvider);
    }

}
