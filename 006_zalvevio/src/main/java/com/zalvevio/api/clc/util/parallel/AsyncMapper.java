package com.zalvevio.api.clc.util.parallel;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Convenience class to perform a map & reduce operation using a fork/join pool.
 *
 * Balances processing of stuff happening after running the mapping tasks with mapping the next values.
 * Best results are achieved using a big number of inputs (perhaps two or three orders of magnitude more
 * than the number of concurrent map tasks (maxConcurrentTasks)), and making sure the output is (roughly)
 * the same amount of time to produce as it is to consume).
 */
public abstract class AsyncMapper<I, O, S> extends RecursiveAction {
    private static final long serialVersionUID = -2543921264348300221L;

    /** maximum number of surplus queued tasks before the oldest task is joined */
    private static final int MAX_SURPLUS = 3;
    /**
     * Also the number of slots in the ring of tasks. A slot holds one input from nextInput until
     * consume has run for it, so at most this many inputs are in flight.
     */
    private final int maxConcurrentTasks;
    private final Task rootTask;

    public AsyncMapper(int maxConcurrentTasks) throws InterruptedException, AlgoException {
        if (maxConcurrentTasks < 1)
            throw new IllegalArgumentException();

        this.maxConcurrentTasks = maxConcurrentTasks;
        // getState runs here, once per slot, while this constructor runs. An override therefore
        // sees subclass fields before their initializers have run.
        this.rootTask = new Task(null, maxConcurrentTasks);
    }

    
    /**
     * Called once per slot. The state passed to nextInput, skipMapping, mapAsync and consume is
     * that of the slot the input travels in, so with several slots these calls see different
     * states.
     */
    protected S getState() throws InterruptedException, AlgoException {
        return null;
    }
    
    /**
     * @throws InterruptedException
     * @return next input for mapping, or null if done
     */
    protected abstract I nextInput(S state) throws InterruptedException, AlgoException;

    /**
     * A skipped input is never mapped; consume receives it with a null output.
     */
    protected boolean skipMapping(I input, S state) throws InterruptedException, AlgoException {
        return false;
    }

    /**
     * Runs on pool workers, concurrently with other slots and with nextInput and consume.
     */
    protected abstract O mapAsync(I input, S state) throws InterruptedException, AlgoException;

    /**
     * Called on the driving thread only, in the order nextInput returned the inputs.
     */
    protected abstract void consume(I input, O output, S state) throws InterruptedException, AlgoException;

    /**
     * Creates a ForkJoinPool to use for running blocks in parallel
     * @param parallelism    number of parallel threads to use
     * @param threadNameTag additional info for created threads' names
     * @return the created pool
     */
    public static ForkJoinPool createForkJoinPool(final int parallelism, final String threadNameTag) {
        // null leaves uncaught exceptions to the default handling; false gives LIFO order for each
        // worker's own queue.
        return new ForkJoinPool(parallelism,
                new ForkJoinPool.ForkJoinWorkerThreadFactory() {
                    final AtomicLong threadId = new AtomicLong(0);
                    @Override
                    public ForkJoinWorkerThread newThread(ForkJoinPool pool) {
                        ForkJoinWorkerThread worker = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
                        // Example: tag "x" gives "AsyncMapperWorker-x #0", "AsyncMapperWorker-x
                        // #1" and so on; a null tag gives "AsyncMapperWorker- #0". The counter is
                        // per pool.
                        worker.setName("AsyncMapperWorker-" + (threadNameTag == null ? "" : threadNameTag) + " #" +
                                        threadId.getAndIncrement());
                        return worker;
                    }
                },
                null, false);
    }

    /**
     * Executes a mapper in a new fork/join pool with specified parallelism
     */
    public static void executeMapper(AsyncMapper<?, ?, ?> mapper, int parallelism, String callerId) throws InterruptedException, AlgoException {
        ForkJoinPool fjPool = createForkJoinPool(parallelism, callerId);
        try {
            fjPool.invoke(mapper);
        }
        catch (Throwable thr) {
        	// Any failure, an Error included, leaves as AlgoWarningException, AlgoException or
        	// InterruptedException.
        	rethrowUnwrapped(thr);
        }
        finally {
           // Ends the threads of this one-off pool even when invoke failed.
           fjPool.shutdownNow();
        }
    }
    
    /**
     * Executes a mapper in the current fork/join pool.
     */
    public static void executeMapper(AsyncMapper<?, ?, ?> mapper) throws InterruptedException, AlgoException {
        if (!ForkJoinTask.inForkJoinPool()) {
            throw new IllegalStateException("Calling thread is not running in ForkJoinPool!");
        }
        try {
            // Runs in the calling worker without forking. compute records failures instead of
            // throwing, hence the check.
            mapper.compute();
            if (mapper.isCompletedAbnormally()) {
                throw mapper.getException();
            }
        }
        catch (Throwable thr) {
        	rethrowUnwrapped(thr);
        }
    }

    @Override
    public void compute() {
        try {
            // With one worker or one slot, forking gains nothing, so inputs are mapped inline one
            // at a time. The one-slot ring has no next, which only this path tolerates.
            if (getPool().getParallelism() > 1 && maxConcurrentTasks > 1) {
                computeMultiThreaded();
            }
            else {
                S s = rootTask.state;
                I i = null;
                while ((i = nextInput(s)) != null) {
                    consume(i, skipMapping(i, s) ? null : mapAsync(i, s), s);
                }
            }
        }
        catch (Throwable t) {
            completeExceptionally(t);
        }
    }
    private void computeMultiThreaded() throws InterruptedException, AlgoException {
        Task head = rootTask;
        Task tail = rootTask;
        int tasksInUse = 0;
        boolean inputsAvailable = true;
        boolean running = true;
        // With fewer workers than slots, this thread's own forks can pile up in its queue.
        boolean limitSurplus = getPool().getParallelism() < maxConcurrentTasks;

        try {
            while (running) {
                if (inputsAvailable) {
                    // head fills slots and tail drains them in the same ring order, so consume
                    // sees inputs in nextInput order.
                    head.input = nextInput(head.state);
                    // A null input is completed unmapped and marks the end; the tail stops when it
                    // reaches this slot.
                    if (head.input == null) {
                        inputsAvailable = false;
                        head.quietlyComplete();
                    }
                    else if (skipMapping(head.input, head.state)) {
                        // Completed without forking, so output stays null.
                        head.quietlyComplete();
                    }
                    else
                        head.fork();
                    // Counts skipped and end-marker slots too, since the tail must drain each of
                    // them.
                    tasksInUse++;
                    head = head.next;
                }

                // Drain the oldest slot when the ring is full (so head never reuses an undrained
                // slot), when it is already done, once inputs are exhausted (one slot per pass
                // until the marker), or when more than MAX_SURPLUS of our forks sit unstolen.
                if (tasksInUse == maxConcurrentTasks
                            || tasksInUse > 0 && tail.isDone()
                            || !inputsAvailable
                            || limitSurplus && getSurplusQueuedTaskCount() > MAX_SURPLUS) {
                    tail.join();
                    if (tail.isCompletedAbnormally()) {
                        throw tail.getException();
                    }
                    if (tail.input == null)
                        running = false;
                    else {
                        consume(tail.input, tail.output, tail.state);
                    }
                    // Clears input and output, so a later skipped input in this slot gets null
                    // rather than stale output, and makes the slot forkable again.
                    tail.reinitialize();
                    tasksInUse--;
                    tail = tail.next;
                }
            }
        }
        catch (Throwable thr) {
            // Cancel any tasks running and wait for them to complete
            tail = rootTask;
            // Visits every slot. Cancelling lets join return for slots never forked or still
            // queued, while join waits for any mapAsync already running. Cancellation and slot
            // failures are ignored here.
            do {
                tail.cancel(true);
                try {
                    tail.join();
                }
                catch (Exception ignored) {}
                tail.reinitialize();
                tail = tail.next;
            }
            while (tail != rootTask);
            tasksInUse = 0;
            // The failure reported is the original one, not those of the cancelled slots.
            completeExceptionally(thr);
        }
    }

    private class Task extends RecursiveAction {
        private static final long serialVersionUID = 3450340554974309332L;
        private final S state;
        private final Task next;
        private volatile I input;
        private volatile O output;

        public Task(Task root, int bufferSize) throws InterruptedException, AlgoException {
            state = getState();
            // Example with bufferSize 3: root, then B(2), then C(1), whose next is root again.
            next = bufferSize > 1 ? new Task(root == null ? this : root, bufferSize - 1):root;
        }

        @Override
        public void reinitialize() {
            super.reinitialize();
            input = null;
            output = null;
        }

        @Override
        public void compute() {
            try {
                // Stored on this slot; the driving thread rethrows it when the tail reaches it.
                output = mapAsync(input, state);
            }
            catch (Throwable t) {
                completeExceptionally(t);
            }
        }
    }
    
    /**
     * Rethrows <code>Throwable thr</code>, unwrapping it if the thrown exception starts from a wrapper AlgoException or InterruptedException.
     * Thrown <code>Exception</code>s will always be instances of either <code>InterruptedException</code> or <code>AlgoException</code>.
     * @param thr the throwable to rethrow
     * @throws InterruptedException
     * @throws AlgoException
     */
    public static void rethrowUnwrapped(Throwable thr) throws InterruptedException, AlgoException {
        Throwable cause = null;
        // Warning first. Example: an AlgoException caused by an AlgoWarningException throws the
        // warning. Matching is by exact class, so subclasses are not found and end up wrapped.
        if ((cause = digUpExceptionCause(AlgoWarningException.class, thr)) != null) {
        	throw (AlgoWarningException) cause;
        }
        if ((cause = digUpExceptionCause(AlgoException.class, thr)) != null) {
        	throw (AlgoException) cause;
        }
        if ((cause = digUpExceptionCause(InterruptedException.class, thr)) != null) {
        	throw (InterruptedException) cause;
        }
        // Everything else, Errors and RuntimeExceptions included, is wrapped.
        throw new AlgoException(thr);
    }
    
    /**
     * Finds the original exception of the given class in the cause chain of <code>t</code>.
     * @param t the Exception to check
     * @return the first exception in the cause chain whose class is exactly <code>causeClass</code>, or null if there is none.
     */
    private static Throwable digUpExceptionCause(Class<? extends Throwable> causeClass, Throwable t){
    	if (t.getClass().equals(causeClass)) {
    		return t;
    	}
    	if (t.getCause() != null) {
    		return digUpExceptionCause(causeClass, t.getCause());
    	}
    	return null;
    }
}
