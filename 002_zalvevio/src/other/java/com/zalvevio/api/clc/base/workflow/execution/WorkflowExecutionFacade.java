/*
 * Static entry point that builds a master job for a workflow and, as a side effect, installs a
 * process handler on the given wiring. The handler comes from a replaceable static source shared
 * by both factory methods. The default source builds a new handler per call from the input
 * provider alone and ignores the other arguments.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.workflow.Workflow;

public class WorkflowExecutionFacade {

    public static interface WorkflowExecutionProcessHandlerSource {
        WorkflowExecutionProcessHandler get(Workflow workflow, WorkflowDependencyHandler dependencyHandler, WorkflowInputProvider<?> inputProvider, WorkflowJobProvider jobHandler);
    }

    private WorkflowExecutionFacade() {
    }

    private static WorkflowExecutionProcessHandlerSource processHandlerSource = new WorkflowExecutionProcessHandlerSource() {
        @Override
        public WorkflowExecutionProcessHandler get(Workflow workflow, WorkflowDependencyHandler dependencyHandler, WorkflowInputProvider<?> inputProvider, WorkflowJobProvider jobHandler) {
            return new WorkflowExecutionProcessHandler(inputProvider);
        }
    };

    /**
     * Affects only later createWorkflowJob calls; wirings set up earlier keep the handler they
     * already received.
     */
    public static void setProcessHandlerSource(WorkflowExecutionProcessHandlerSource source){
        processHandlerSource = source;
    }

    /**
     * One dependency handler, built from the provider's jobs, is shared by the process handler
     * source and the returned master job.
     */
    public static <T> WorkflowJob createWorkflowJob(Workflow workflow, WorkflowJobProvider jobProvider, WorkflowWiring<T> workflowWiring, WorkflowInputProvider<T> inputProvider) {
        WorkflowDependencyHandler dependencyHandler = new WorkflowDependencyHandler(jobProvider.createJobs(workflow));
        workflowWiring.setExecutionProcessHandler(processHandlerSource.get(workflow,dependencyHandler, inputProvider, jobProvider));
        return new WorkflowMasterJob(workflow.getUniqueId(), dependencyHandler);
    }

    /**
     * Variant for callers that already hold a dependency handler; here the job provider only
     * reaches the source and creates no jobs.
     */
    public static <T> WorkflowJob createWorkflowJob(Workflow workflow, WorkflowDependencyHandler dependencyHandler, WorkflowWiring<T> workflowWiring, WorkflowInputProvider<T> inputProvider, WorkflowJobProvider jobProvider) {
        workflowWiring.setExecutionProcessHandler(processHandlerSource.get(workflow, dependencyHandler, inputProvider, jobProvider));
        return new WorkflowMasterJob(workflow.getUniqueId(), dependencyHandler);
    }
}
