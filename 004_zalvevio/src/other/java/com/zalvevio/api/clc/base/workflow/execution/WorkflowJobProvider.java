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

/**
 * Defines the creation of the {@link WorkflowElement} jobs.
 *
 * */
public abstract class WorkflowJobProvider {

    public final Collection<WorkflowJob> createJobs(final Workflow workflow) {

        // Elements for which create returns null are dropped, so there can be fewer jobs than
        // elements.
        return IterableTools.getMappedAndNullFilteredList(workflow.getWorkflowElements(), new Mapper<WorkflowElement, WorkflowJob>() {

            @Override
            public WorkflowJob getMappingOf(WorkflowElement element) {
                return WorkflowJobProvider.this.create(element, workflow);
            }
        });
    }

    /**
     * Every job gets this activity; by default it is NullActivity.INSTANCE.
     */
    protected Activity getActivityForElement() {
        return NullActivity.INSTANCE;
    }

    /**
     * Creates the {@link WorkflowJob} representing the workflow task.
     *
     * @param element running task
     * @param workflow current running workflow
     * @return new instance of the created job.
     */
    public WorkflowElementJob create(WorkflowElement element, Workflow workflow) {
        // Input and output actions never become jobs.
        if (WorkflowBaseTool.isOutputAction(element) || WorkflowBaseTool.isInputAction(element)) {
            return null; // skip this...no underlying algo is invoked for these
        }
        // Create the executor for the element
        WorkflowJobExecutor<WorkflowElementJob> elementHandler = createExecutor(element);
        // A subclass can skip an element by returning no executor.
        if (elementHandler == null) {
            return null;
        }
        // The job receives all connections that target this element.
        WorkflowElementJob wep = new WorkflowElementJob(WorkflowTool.findConnectionForTarget(workflow, element), elementHandler, element);
        wep.setActivity(getActivityForElement());
        return wep;
    }

    protected abstract WorkflowJobExecutor<WorkflowElementJob> createExecutor(final WorkflowElement element);

}
