package com.zalvevio.api.clc.util;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * An ExecutorService that runs each task in the calling thread before returning, so a submitted
 * task is done when submit returns. The shared instance cannot be shut down; shutdown calls are
 * ignored.
 */
public final class SynchronousExecutorService extends AbstractExecutorService {

    public static final SynchronousExecutorService INSTANCE = new SynchronousExecutorService();

    private SynchronousExecutorService() {
    }

    @Override
    public void execute(Runnable command) {
        command.run();
    }

    @Override
    public void shutdown() {
        // shared instance: nothing to stop
    }

    @Override
    public List<Runnable> shutdownNow() {
        // Tasks never wait in a queue, so there are none to return.
        return Collections.emptyList();
    }

    @Override
    public boolean isShutdown() {
        return false;
    }

    @Override
    public boolean isTerminated() {
        return false;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) {
        // never terminates, as it is never shut down
        return false;
    }
}
