package com.zalvevio.base.util;

import com.zalvevio.api.base.util.AlreadyStoppedException;
import com.zalvevio.api.base.util.ClcRunnable;

import java.util.List;

/**
 * A very simple thread factory that ensures that any threads started by the factory is stopped when shutdown is called.
 *
 */
public interface ManagedThreadFactory {

    /**
     * Stop all threads created by this factory.
     * <p>
     * This is done by calling interrupt on all threads started by this thread factory. The shutdown
     * method will wait up to ten seconds for the threads to stop. If a thread is still running after 10 seconds, 
     * no additional attempts are made to stop it.
     *
     * <p>
     * Note that threads that were started before shutdown was called may still be running after the method returns.
     * Additionally, new threads created after shutdown has been called will never be run. 
     */
    void shutdown() throws AlreadyStoppedException;

    /**
     * Create a new managed thread. The returned thread is not started.
     *
     *
     * <p>
     * Note that <code>runnable</code> must respond to interruption, and stop at the first opportunity instead of of waiting
     * for some operation to complete, and then stopping. This is required, because shutdown is implemented by using the interrupt mechanism.
     *
     * <p>
     * This method is thread safe, and will fail with an exception if called after shutdown has been invoked.
     *
     * @param runnable The runnable instance to run inside the new thread.
     * @param shortDescription The name of the new thread.
     * @param handler The handler for uncaught exceptions, or null to use the default handler.
     * @return The new thread.
     */
    Thread startThread(ClcRunnable runnable, String shortDescription, Thread.UncaughtExceptionHandler handler) throws AlreadyStoppedException;

    /**
     * Create a new managed thread. The returned thread is not started.
     * <p>
     * See {@link #startThread(ClcRunnable, java.lang.String, java.lang.Thread.UncaughtExceptionHandler)} for details
     *
     * @param runnable The runnable instance to run inside the new thread.
     * @param shortDescription The name of the new thread.
     * @return The new thread.
     */
    Thread startThread(ClcRunnable runnable, String shortDescription) throws AlreadyStoppedException;

    /**
     * Create a new managed thread, that will be restarted, whenever it crashes. The returned thread is not started.
     *
     * @param runnable The runnable to run inside the thread.
     * @param shortDescription Description to include in log messages.
     * @param restart not used; the thread is always restarted with a backoff whenever it crashes.
     * @return The new thread.
     */
    Thread startThread(ClcRunnable runnable, String shortDescription, boolean restart) throws AlreadyStoppedException;

    /**
     * Return a snapshot of failures recorded by this ThreadFactory.
     * <p>
     * Included in the returned snapshot, are all exceptions, which caused this factory to terminate running threads.
     *
     * @return A list of failures recorded in the thread factory.
     */
    List<ThreadFailure> getFailures();


}
