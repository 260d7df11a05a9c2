/*
 * Runs a long-running callable either under a busy dialog or inline, depending on the calling
 * thread. On the Swing event dispatch thread it wraps the callable in a busy runnable and hands it
 * to BusyRunner with the workbench's current main frame as owner. It then reads the stored result
 * or exception back from the wrapper after BusyRunner.run returns. On any other thread the
 * callable runs directly with NullActivity.INSTANCE. The wrapper keeps result and exception in
 * fields because BusyRunnable.run returns nothing.
 */
package com.zalvevio.api.clc.util.executor;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.free.gui.busy.BusyRunnable;
import com.zalvevio.api.free.gui.busy.BusyRunner;
import com.zalvevio.api.free.gui.busy.BusyRunnerInput;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.EventQueue;

import javax.swing.JFrame;

public class BusyLongRunningExecutor implements LongRunningExecutor {

    public static final LongRunningExecutor WORKBENCH_INSTANCE = new BusyLongRunningExecutor();

    @Override
    public <T> T execute(String message, LongRunningCallable<T> callable) {
        if (EventQueue.isDispatchThread()) {
            final JFrame owner = WorkbenchManager.getSharedInstance().getCurrentMainFrame();

            final LongRunningCallableAsBusyRunnable<T> busyRunnable = new LongRunningCallableAsBusyRunnable<>(callable);

            final BusyRunnerInput busyRunnerInput =
                    BusyRunnerInput
                            .begin()
                            .progressable()
                            .message(message)
                            .runnable(busyRunnable)
                            .owner(owner)
                            .finish();

            BusyRunner.run(busyRunnerInput);

            // A failure caught inside the wrapper is rethrown as the unchecked
            // LongRunningExecutorException, keeping the original message and the original
            // exception as cause.
            final Exception exception = busyRunnable.getException();

            if (exception != null) {
                throw new LongRunningExecutorException(exception.getMessage(), exception);
            }

            return busyRunnable.getResult();
        } else {
            // Off the dispatch thread nothing is caught, so an exception from the callable reaches
            // the caller unwrapped.
            return callable.run(NullActivity.INSTANCE);
        }
    }

    private static class LongRunningCallableAsBusyRunnable<T> implements BusyRunnable {

        private final LongRunningCallable<T> callable;
        private T result;
        private Exception exception;

        public LongRunningCallableAsBusyRunnable(LongRunningCallable<T> callable) {
            this.callable = callable;
        }

        @Override
        public void run(Activity activity) {
            try {
                result = callable.run(activity);
            } catch (Exception e) {
                // Only Exception is captured; an Error is not caught here.
                exception = e;
            }
        }

        public T getResult() {
            return result;
        }

        public Exception getException() {
            return exception;
        }
    }
}
