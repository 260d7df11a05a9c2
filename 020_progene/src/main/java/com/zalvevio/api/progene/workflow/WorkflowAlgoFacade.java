package com.zalvevio.api.progene.workflow;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowParametersRetrieval;
import com.zalvevio.api.clc.base.workflow.execution.IntermediateLocationHandler;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowExecutionListener;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.progene.base.workflow.GenericWorkflowAlgo;

import java.util.List;

/**
 * Creates GenericWorkflowAlgos.
 */
public class WorkflowAlgoFacade {


    /**
     * Creates a standard implementation of the GenericWorkflowAlgo.
     *
     * @param manager                        workbench manager
     * @param wfParametersRetrieval          required for the execution of the generic workflow algorithm
     * @param workflow                       workflow used for the algorithm
     * @param intermediateLocationParentSource   defines where intermediate results should be put
     * @param workflowExecutionListeners     WorkflowExecutionListeners which will be notified about the progress of the execution
     * @return generic workflow algorithm
     */
    public static GenericWorkflowAlgo createWorkflowAlgo(WorkbenchManager manager, WorkflowParametersRetrieval wfParametersRetrieval, Workflow workflow, Source<PersistenceStructure[]> intermediateLocationParentSource, List<? extends WorkflowExecutionListener> workflowExecutionListeners) {
        // The intermediate location source is wrapped in a handler. Algos are resolved through
        // WorkbenchWorkflowAlgoProvider, so workflow elements are looked up among the manager's
        // actions.
        GenericWorkflowAlgo genericWorkflowAlgo = new GenericWorkflowAlgo(manager, wfParametersRetrieval, workflow, new IntermediateLocationHandler(intermediateLocationParentSource), new WorkbenchWorkflowAlgoProvider(manager));
        // Listeners are added in list order. An empty list adds none. A null list fails with
        // NullPointerException at iteration.
        for (WorkflowExecutionListener workflowExecutionListener : workflowExecutionListeners) {
            genericWorkflowAlgo.addExecutionListener(workflowExecutionListener);
        }
        return genericWorkflowAlgo;
    }
}
