package com.zalvevio.api.clc.base.workflow.execution;

/**
 * Convenience base, starts the passed job on a new thread.
 *
 * @param <T> job type
 */
public abstract class ThreadBasedExecutor<T extends AbstractWorkflowJob> implements WorkflowJobExecutor<T> {
    protected volatile Thread thread;

    @Override
    public final void execute(final T job) {
        // Each executor instance runs exactly one job; a second call throws.
        if (thread != null) {
            throw new UnsupportedOperationException("execute() must only be invoked once");
        }

        this.thread = new Thread("Workflow Executor " + job.getProcessId()) {
            @Override
            public void run() {
                try {
                    innerExecute(job);
                } catch (Throwable e) {
                    // Every Throwable, errors included, is recorded on the job. The finally block
                    // always calls setDone, so awaitDone waiters are released even after a
                    // failure.
                    job.addFailure(e);
                } finally {
                    job.setDone();
                }
            }
        };

        this.thread.start();
    }

    /**
     * Implement to execute the job or fail with exception.
     *
     * @param job the job to execute
     * @throws Exception in case anything should go wrong
     */
    protected abstract void innerExecute(T job) throws Exception;
}
