/*
 * Adapts a WorkflowJob to the SimpleWorkflowJob interface by forwarding each call, with cancel
 * mapped to stop. Listeners are wrapped so that they hear about completion without receiving the
 * failure list; they can read failures through getFailures instead.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.clc.base.workflow.execution.WorkflowExecutionAdapter;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowJob;

import java.util.Collection;
import java.util.List;

public class WorkflowJobAsSimpleWorkflowJob implements SimpleWorkflowJob {

    private final WorkflowJob job;

    public WorkflowJobAsSimpleWorkflowJob(WorkflowJob job) {
        this.job = job;
    }

    @Override
    public void execute() {
        job.execute();
    }

    @Override
    public void cancel() {
        job.stop();
    }

    @Override
    public void addListener(SimpleWorkflowJobListener listener) {
        // Each call registers a new wrapper around the given listener.
        job.addWorkflowExecutionListener(new SimpleWorkflowJobListenerAsWorkflowExecutionListener(listener));
    }

    @Override
    public Collection<Throwable> getFailures() {
        return job.getFailures();
    }

    /**
     * Bridges execution callbacks to the simple listener. Only finishedExecution is overridden, so
     * all other events keep the adapter's behaviour.
     */
    private static class SimpleWorkflowJobListenerAsWorkflowExecutionListener extends WorkflowExecutionAdapter {

        private final SimpleWorkflowJobListener l;

        public SimpleWorkflowJobListenerAsWorkflowExecutionListener(SimpleWorkflowJobListener l) {
            this.l = l;
        }

        @Override
        public void finishedExecution(List<Throwable> failures) {
            // The failure list is dropped here.
            l.finishedExecution();
        }
    }
}
