/*
 * Creates named threads that run a ClcRunnable through a wrapper, keeps every created thread in a
 * registry until its body ends, and on shutdown interrupts the registered threads and waits one
 * shared ten-second budget for them. Uncaught exceptions are recorded in a failure log and logged.
 * Threads made through the restart variant get a handler that sleeps with a doubling backoff and
 * then creates and starts a fresh thread with the same task and policy. The shutdown flag is the
 * state read by creation, the wrapper, the Control and the handlers, and it is also the monitor
 * that orders shutdown against restarts.
 */
package com.zalvevio.base.util;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.AlreadyStoppedException;
import com.zalvevio.api.base.util.ClcRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;

/**
 * A very simple thread factory. This factory ensures that all threads started by the factory is stopped when shutdown is called.
 * 
 */
final class ManagedThreadFactoryImpl implements ManagedThreadFactory {

    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, ManagedThreadFactoryImpl.class);

    /**
     * Set once by shutdown and never cleared; also used as the lock shared by shutdown and the
     * restart handler.
     */
    private final AtomicBoolean shutdownFlag = new AtomicBoolean(false);
    private final ThreadRegistry threads = new ThreadRegistry();
    private final Thread.UncaughtExceptionHandler exceptionHandler = new LoggingExceptionHandler();
    private final FailureLog failures = new FailureLog();

    @Override
    public void shutdown() throws AlreadyStoppedException {
        // Restart handlers lock the same object, so a restarted thread is either registered before
        // the snapshot below is taken or its handler sees the flag already set.
        synchronized (shutdownFlag) {

            // getAndSet makes a second call throw instead of interrupting and joining again.
            if (shutdownFlag.getAndSet(true)) {
                throw new AlreadyStoppedException("Shutdown has already been called!");
            }

            // Works on a copy, because threads remove themselves from the registry as their
            // wrappers finish.
            Set<Thread> theads = threads.snapshot();

            for (Thread thread : theads) {
                logger.debug("Interrupting thread '" + thread.getName() + "'...");
                thread.interrupt();
            }

            // One deadline covers all threads rather than ten seconds each: if the first join
            // takes 7000 ms, the next thread gets about 3000 ms.
            long stopAt = System.currentTimeMillis() + 10000L;

            for (Thread thread : theads) {
                long now = System.currentTimeMillis();
                long remaining = stopAt - now;
                // join(0) would wait without limit, so once the deadline has passed each remaining
                // thread gets a 1 ms join, which only checks isAlive.
                if (remaining < 1) {
                    remaining = 1;
                }

                try {
                    thread.join(remaining);
                    if (thread.isAlive()) {
                        logger.warn("Thread '" + thread.getName() + "' did NOT end in a timely manner!");
                    }
                } catch (InterruptedException ex) {
                    logger.warn("Join interrupted (" + thread.getName() + ")");
                }
            }
        }
    }

    @Override
    public Thread startThread(ClcRunnable runnable, String shortDescription, Thread.UncaughtExceptionHandler handler) throws AlreadyStoppedException {
        return createThread(runnable, shortDescription, handler, null);
    }

    @Override
    public Thread startThread(ClcRunnable runnable, String shortDescription) throws AlreadyStoppedException {
        return startThread(runnable, shortDescription, null);
    }

    @Override
    public Thread startThread(ClcRunnable runnable, String shortDescription, boolean restart) throws AlreadyStoppedException {
        // A fresh policy starts at 1000 ms backoff and count 1, so a description of "worker" gives
        // the thread name "worker #1".
        return createThread(runnable, shortDescription, null, new RestartPolicy(runnable, shortDescription));
    }

    private Thread createThread(ClcRunnable runnable, String shortDescription, final Thread.UncaughtExceptionHandler ecp, RestartPolicy policy) throws AlreadyStoppedException {

        // A thread created before shutdown but started afterwards still ends at once, because the
        // wrapper checks the flag again before running the task.
        if (shutdownFlag.get()) {
            throw new AlreadyStoppedException("This thread factory has already been stopped");
        }

        String name = shortDescription;
        Thread.UncaughtExceptionHandler h = ecp;
        // A caller-supplied handler takes precedence. The restart handler and the " #n" name
        // suffix apply only when no handler is given and a policy exists.
        if (h == null) {
            if (policy != null) {
                h = new RestartingExceptionHandler(policy);
                name = name + " #" + policy.getRestartCount();
            } else {
                h = exceptionHandler;
            }
        }

        Thread thread = new Thread(wrapTask(runnable), name);
        thread.setUncaughtExceptionHandler(h);

        // The thread is registered before it is started and leaves the registry only when its
        // wrapped body finishes.
        threads.addThread(thread);
        return thread;
    }

    /**
     * A snapshot of all exceptions from Threads started by this Thread Factory.
     * @return The exceptions.
     */
    @Override
    public List<ThreadFailure> getFailures() {
        return failures.snapshot();
    }

    private void removeThread(Thread thread) {
        threads.removeThread(thread);
    }

    private static final class FailureLog {

        /**
         * A synchronized list makes each add atomic, but copying it iterates the list, so snapshot
         * holds the list's lock.
         */
        private List<ThreadFailure> records = Collections.synchronizedList(new ArrayList<ThreadFailure>());

        public FailureLog() {
        }

        public void record(String threadName, Throwable t) {
            records.add(new ThreadFailure(threadName, t));
        }

        public List<ThreadFailure> snapshot() {
            synchronized (records) {
                return new ArrayList<ThreadFailure>(records);
            }
        }
    }

    private static final class ThreadRegistry {

        /**
         * Like the failure log, single adds and removes are atomic, and snapshot locks the set
         * while copying it.
         */
        private Set<Thread> threads = Collections.synchronizedSet(new HashSet<Thread>());

        private void addThread(Thread thread) {
            threads.add(thread);
        }

        private void removeThread(Thread thread) {
            threads.remove(thread);
        }

        private Set<Thread> snapshot() {
            synchronized (threads) {
                return new HashSet<Thread>(threads);
            }
        }
    }

    /**
     * One instance is shared by every incarnation of a restarting thread, so its backoff and count
     * carry over from one crash to the next.
     */
    private static class RestartPolicy {

        // Runnable to run inside the thread
        private ClcRunnable task;
        // current backoff time in ms
        private int backoffMillis = 1000; 
        // the number of restarts so far
        private int restartCount = 1;
        // the name of the runnable
        private final String threadName;

        public RestartPolicy(ClcRunnable task, String threadName) {
            this.task = task;
            this.threadName = threadName;
        }

        public ClcRunnable getTask() {
            return task;
        }

        public void setBackoffMillis(int backoffMillis) {
            this.backoffMillis = backoffMillis;
        }

        public int getBackoffMillis() {
            return backoffMillis;
        }

        public int getRestartCount() {
            return restartCount;
        }

        public void incrementRestartCount() {
            restartCount++;
        }

        public String getThreadName() {
            return threadName;
        }
    }

    /**
     * A single Control is handed to every task; its supplier reports whether shutdown has begun,
     * so tasks can poll it.
     */
    ClcRunnable.Control control = new ClcRunnable.Control(new BooleanSupplier() {
        @Override
        public boolean getAsBoolean() {
            return shutdownFlag.get();
        }
    });

    private class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // The thread's name is stored as the failure's message.
            failures.record(t.getName(), e);
            logger.warn("Uncaught Exception in thread '" + t.getName() + "'", e);
        }
    }

    private class RestartingExceptionHandler extends LoggingExceptionHandler {

        private RestartPolicy policy;

        public RestartingExceptionHandler(RestartPolicy policy) {
            this.policy = policy;
        }

        @Override
        public void uncaughtException(final Thread t, Throwable e) {

            // Log the exception
            super.uncaughtException(t, e);

            // Do not try to restart if the factory was asked to stop
            if (shutdownFlag.get()) {
                logger.info("Shutdown has been called, will not try to restart thread");
                return;
            }

            // The wait grows 1000, 2000, 4000 … 32000, then 60000 (64000 capped). Doubling the
            // capped value stores 120000, so later waits stay at 60000 and never overflow.
            int backoff = Integer.min(policy.getBackoffMillis(), 60000);
            logger.info("Restarting thread '" + t.getName() + "' after " + backoff + " ms backoff");

            try {
                // This runs on the dying thread after the wrapper's finally block has removed it
                // from the registry, so shutdown neither interrupts nor waits for this sleep; the
                // flag is checked again under the lock below.
                Thread.sleep(backoff);
            } catch (InterruptedException ex) {
                // Ignore
            }

            synchronized (shutdownFlag) {
                if (shutdownFlag.get()) {
                    logger.info("Shutdown has been called, will not try to restart thread");
                    return;
                }

                // Increment policy values;
                policy.setBackoffMillis(2 * backoff);
                policy.incrementRestartCount();


                logger.info("Restarting thread '" + t.getName() + "'");
                try {
                    // The new thread reuses the task and the policy; its count is now one higher,
                    // so "worker #1" is followed by "worker #2".
                    Thread restart = createThread(policy.getTask(), policy.getThreadName(), null, policy);
                    restart.start();
                } catch (AlreadyStoppedException ex) {
                    logger.warn("The thread factory has already been stopped, the thread will not be restarted", ex);
                }
            }
        
        }
        
        
    }

    /**
     * An InterruptedException from the task ends the thread quietly, with nothing recorded. Any
     * other throwable reaches the uncaught handler after the finally block has deregistered the
     * thread.
     */
    private Runnable wrapTask(final ClcRunnable task) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // Skipping the task here keeps threads started after shutdown from doing any
                    // work.
                    if (!shutdownFlag.get()) {
                        task.run(control);
                    }
                } catch (InterruptedException ex) {
                    // This is always accepted as the way to stop, just return
                } finally {
                    logger.debug("Thread '" + Thread.currentThread().getName() + "' is running out");
                    removeThread(Thread.currentThread());
                }
            
            }
        };
    }
}
