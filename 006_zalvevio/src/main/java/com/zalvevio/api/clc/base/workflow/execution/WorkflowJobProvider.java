package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowTool;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;

import java.util.Collection;

public abstract class WorkflowJobProvider {
    
    /**
     * Creates a job for each workflow element by calling 'create',
     * skipping elements for which no job is created.
     */
    public final Collection<WorkflowJob> createJobs(final Workflow workflow) {
        // Jobs keep the order of getWorkflowElements. Elements for which create returns null are
        // left out.
        return IterableTools.getMappedAndNullFilteredList(workflow.getWorkflowElements(), new Mapper<WorkflowElement, WorkflowJob>() {
            
            @Override
            public WorkflowJob getMappingOf(WorkflowElement source) {
                return create(source, workflow);
            }
        });
    }
    
    /**
     * Creates a job for any element that is neither an input nor an output action and has an executor;
     * returns null otherwise.
     */
    public WorkflowElementJob create(WorkflowElement element, Workflow workflow) {
        // Input and output actions never get a job here, and neither does an element whose
        // executor is null.
        if (!WorkflowBaseTool.isOutputAction(element) && !WorkflowBaseTool.isInputAction(element)) {
        	WorkflowJobExecutor<WorkflowElementJob> exe = createExecutor(element);
            if (exe == null) {
                return null;
            }
            // The job receives the connections that target this element, i.e. its incoming edges.
            WorkflowElementJob workflowElementJob = new WorkflowElementJob(WorkflowTool.findConnectionForTarget(workflow, element), exe, element);
            workflowElementJob.setActivity(getActivityForElement());
            return workflowElementJob;
        }
        return null;
    }

    /**
     * Hook for subclasses; by default jobs report to no activity.
     */
    protected Activity getActivityForElement() {
        return NullActivity.INSTANCE;
    }
    
    
    /**
     * Override to create the executor that does the work of the workflow step, or null if there is none.
     */
    protected abstract WorkflowJobExecutor<WorkflowElementJob> createExecutor(WorkflowElement element);
}
