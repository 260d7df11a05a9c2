/*
 * Runs alglet jobs on a fixed thread pool and stores each returned Future on its job, so
 * completion is tracked through the job itself. cleanup only calls shutdown, so jobs already
 * submitted still run but new submissions are rejected.
 */
package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.misc.Cleanupable;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Provides methods to execute alglets (or other stuff)
 * and keep track of job completion.
 */
public class AlgletExecutorService implements Cleanupable {

    private final ExecutorService executor;

    public AlgletExecutorService(int threadCount) {
        // newFixedThreadPool throws IllegalArgumentException when threadCount is zero or negative.
        this.executor = Executors.newFixedThreadPool(threadCount);
    }

    @Override
    public void cleanup() {
        executor.shutdown();
    }

    public void submit(AlgletJob... algletJobs) {
        for (AlgletJob algletJob : algletJobs) {
            Future<Void> future = executor.submit(algletJob);
            // The future is assigned only after submit returns, so the job may already be running
            // or finished when the field is set.
            algletJob.future = future;
        }
    }

    public void submit(Collection<? extends AlgletJob> algletJobs) {
        for (AlgletJob algletJob : algletJobs) {
            Future<Void> future = executor.submit(algletJob);
            algletJob.future = future;
        }
    }
}
