package com.zalvevio.api.base.algorithm;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Frequently used EDT utility methods.
 */
public final class Edt {

    private Edt() {
    }

    /**
     * Asserts that the current thread is the EDT.
     *
     * @throws AssertionError if {@code !EventQueue.isDispatchThread()}
     */
    public static void assertOn() {
        if (!EventQueue.isDispatchThread())
            throw new AssertionError("Must be on EDT");
    }

    /**
     * Asserts that the current thread is not the EDT.
     *
     * @throws AssertionError if {@code EventQueue.isDispatchThread()}
     */
    public static void assertOff() {
        if (EventQueue.isDispatchThread())
            throw new AssertionError("Must be off EDT");
    }

    /**
     * Execute the work asynchronously on EDT. If already on EDT it is executed
     * right away.
     *
     * @param task the work
     */
    public static void execute(final Runnable task) {
        // On the EDT the task runs before this method returns. Elsewhere it only runs later.
        if (EventQueue.isDispatchThread())
            task.run();
        else
            EventQueue.invokeLater(task);
    }

    /**
     * Executes the callable on the EDT. This blocks until the execution is done and then returns a result.
     * The callable will run immediately if we are already on the EDT.
     * <p/>
     * If an Exception is thrown on the EDT, it is re-thrown here.
     *
     * @param <T>    the result type
     * @param doNow the callable to execute.
     * @return the callable result.
     * @throws Exception if the callable throw an Exception or java.util.concurrent.ExecutionException
     *                   if the callable threw an OutOfMemoryError.
     */
    public static <T> T executeAndWait(final Callable<T> doNow) throws InterruptedException, Exception {
        // Running directly on the EDT is required: EventQueue.invokeAndWait throws an Error when
        // called from the dispatch thread.
        if (EventQueue.isDispatchThread())
            return doNow.call();
        // The result and the failure cross from the EDT back to the caller through these
        // references.
        final AtomicReference<T> ar = new AtomicReference<T>();
        final AtomicReference<Exception> ae = new AtomicReference<Exception>();
        final Runnable r = new Runnable() {
            public void run() {
                try {
                    ar.set(doNow.call());
                } catch (OutOfMemoryError oom) {
                    // OutOfMemoryError is wrapped so that it can be rethrown as an Exception.
                    // Other Errors escape the runnable, and invokeAndWait then reports them as
                    // InvocationTargetException.
                    ae.set(new ExecutionException(oom));
                }
                catch (Exception e) {
                    ae.set(e);
                }
            }
        };
        EventQueue.invokeAndWait(r);
        final Exception throwable = ae.get();
        if (throwable != null)
            throw throwable;
        return ar.get();
    }

    /**
     * Execute the work synchronously on EDT. If already on EDT it is executed
     * right away.
     *
     * @param work the work
     * @throws RuntimeException if a RuntimeException is thrown on EDT; an Error thrown on EDT is re-thrown as is.
     */
    public static void executeAndWait(final Runnable work) throws InterruptedException {
        // Same reason as above: invokeAndWait cannot be called on the EDT itself.
        if (EventQueue.isDispatchThread())
            work.run();
        else {
            try {
                EventQueue.invokeAndWait(work);
            }
            catch (InvocationTargetException e) {
                if (e.getCause() instanceof Error) {
                    throw (Error) e.getCause();
                }
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                // Runnable.run cannot throw checked exceptions, so no other cause is expected.
                throw new AssertionError("Unexpected exception " + e);
            }
        }
    }
}
