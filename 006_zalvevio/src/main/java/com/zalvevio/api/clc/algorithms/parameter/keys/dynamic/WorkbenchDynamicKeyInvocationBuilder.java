/*
 * Runs a DynamicKeyCallable under the workbench busy runner and turns its outcome back into a
 * return value or an exception. The builder collects owner window, message and the cancellable or
 * progressable flags into a BusyRunnerInput builder; invoke finishes it, runs the wrapped
 * callable, then reads the outcome the inner runnable stored. The inner runnable keeps the
 * callable's exceptions from escaping: an InterruptedException is recorded as cancellation, and
 * any other Throwable is kept for invoke to rethrow.
 */
package com.zalvevio.api.clc.algorithms.parameter.keys.dynamic;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.invoke.DynamicKeyCallable;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.invoke.DynamicKeyCallableCancelledException;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.invoke.DynamicKeyCallableException;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.invoke.DynamicKeyCallableInput;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.invoke.DynamicKeyInvocationBuilder;
import com.zalvevio.api.free.gui.busy.BusyRunnable;
import com.zalvevio.api.free.gui.busy.BusyRunner;
import com.zalvevio.api.free.gui.busy.BusyRunnerInput;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Window;

public class WorkbenchDynamicKeyInvocationBuilder<T> implements DynamicKeyInvocationBuilder<T> {

    private final BusyRunnerInput.Builder busyRunnerInputBuilder = BusyRunnerInput.begin();
    private final DynamicTokenKeyCallableAsBusyRunnable<T> busyRunnable;

    public WorkbenchDynamicKeyInvocationBuilder(WorkbenchManager manager, DynamicKeyCallable<T> callable) {
        // The owner is whichever window is the current main frame when the builder is created.
        this(manager.getCurrentMainFrame(), callable);
    }

    public WorkbenchDynamicKeyInvocationBuilder(Window owner, DynamicKeyCallable<T> callable) {
        busyRunnerInputBuilder.owner(owner);
        // Default text, replaced if description is called.
        busyRunnerInputBuilder.message("Getting values");
        this.busyRunnable = new DynamicTokenKeyCallableAsBusyRunnable<T>(callable);
        busyRunnerInputBuilder.runnable(busyRunnable);
    }

    @Override
    public DynamicKeyInvocationBuilder<T> description(String description) {
        busyRunnerInputBuilder.message(description);
        return this;
    }

    @Override
    public DynamicKeyInvocationBuilder<T> cancellable() {
        busyRunnerInputBuilder.cancellable();
        return this;
    }

    @Override
    public DynamicKeyInvocationBuilder<T> progressable() {
        busyRunnerInputBuilder.progressable();
        return this;
    }

    @Override
    public T invoke() throws DynamicKeyCallableCancelledException, DynamicKeyCallableException {
        // The runnable's fields are read as soon as BusyRunner.run returns, so this relies on the
        // callable having finished by then.
        BusyRunnerInput busyRunnerInput = busyRunnerInputBuilder.finish();
        BusyRunner.run(busyRunnerInput);
        // Cancellation is checked before failure, and in both cases no result is returned; a
        // normal return yields the callable's value, which may be null.
        if (busyRunnable.isCancelled()) {
            throw new DynamicKeyCallableCancelledException();
        }
        Throwable exception = busyRunnable.getException();
        if (exception != null) {
            // The wrapper keeps the original message and carries the original throwable as its
            // cause.
            throw new DynamicKeyCallableException(exception.getMessage(), exception);
        }
        return busyRunnable.getResult();
    }

    private static class DynamicTokenKeyCallableAsBusyRunnable<T> implements BusyRunnable {

        private final DynamicKeyCallable<T> callable;
        private T result;
        private boolean cancelled;
        private Throwable exception;

        public DynamicTokenKeyCallableAsBusyRunnable(DynamicKeyCallable<T> callable) {
            this.callable = callable;
        }

        public void run(Activity activity) throws InterruptedException, Exception {
            // Wraps the busy runner's Activity so the callable reaches it through getActivity.
            WorkbenchDynamicTokenKeyCallableInput callableInput = new WorkbenchDynamicTokenKeyCallableInput(activity);
            try {
                result = callable.invoke(callableInput);
            } catch (InterruptedException e) {
                cancelled = true;
            } catch (Throwable t) {
                exception = t;
            }
        }

        public T getResult() {
            return result;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public Throwable getException() {
            return exception;
        }

        /**
         * Carries only the Activity handed to run.
         */
        private static class WorkbenchDynamicTokenKeyCallableInput implements DynamicKeyCallableInput {

            private final Activity activity;

            public WorkbenchDynamicTokenKeyCallableInput(Activity activity) {
                this.activity = activity;
            }

            @Override
            public Activity getActivity() {
                return activity;
            }
        }

    }

}
