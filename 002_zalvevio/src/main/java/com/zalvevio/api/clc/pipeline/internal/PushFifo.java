/*
 * Queues items pushed by producers and hands them to a consumer through a blocking iterator. push,
 * close and setExceptions each change state under one shared lock and wake all waiters, while
 * hasNext waits on that lock for an item, closure or a reported error. Errors win over pending
 * items: once any exception is recorded, hasNext throws them all. A stop request on the algorithm
 * activity ends iteration early.
 */
package com.zalvevio.api.clc.pipeline.internal;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.pipeline.PipelineIterator;
import com.zalvevio.api.clc.pipeline.TaskExecutionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;

public class PushFifo<T> {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Pipeline, "PushFifo");

    /**
     * Shares the enclosing fifo's lock, exception list and closed flag; getOutputIterator passes
     * in the fifo's deque.
     */
    public class FifoOutputIterator implements PipelineIterator<T> {

        private Deque<T> queue;

        private int resultsReturned;

        //May be unknown/subject to change, in which case this will
        //be -1.
        private int totalResults;

        private Activity joinActivity;

        public FifoOutputIterator(Deque<T> queue, Activity joinActivity) {
            this.queue = queue;
            this.joinActivity = joinActivity;
        }

        @Override
        public boolean hasNext() throws TaskExecutionException {

            if (algoActivity.shouldStop()) {
                return false;
            }

            // An interrupt is logged and the wait resumes, so only new data, closure, an error or
            // a stop request leaves this loop.
            while (queue.isEmpty() && !isClosed() && exceptions.isEmpty()) {

                try {
                    synchronized (lock) {
                        // Rechecked under the lock so an item pushed after the loop test is not
                        // waited past.
                        if (queue.isEmpty()) {
                            lock.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    LOGGER.error("", e);
                }

                if (algoActivity.shouldStop()) {
                    return false;
                }

            }

            synchronized (lock) {
                if (!exceptions.isEmpty()) {
                    throw new TaskExecutionException(exceptions);
                }
            }
            // After closure this stays true while items remain, so the consumer drains the queue
            // before iteration ends.
            return !isClosed() || !queue.isEmpty();
        }

        @Override
        public T next() {
            // Progress is reported only with a join activity and a known total; resultsReturned
            // advances only then.
            if (null != joinActivity && totalResults != -1) {
                joinActivity.setProgress(resultsReturned++, totalResults);
            }

            // removeFirst throws on an empty queue, so callers must get true from hasNext first.
            return queue.removeFirst();
        }

        @Override
        public void setTotalResults(int totalResults) {
            this.totalResults = totalResults;
        }

    }

    private final Activity algoActivity;

    private final LinkedBlockingDeque<T> deque;

    private final Object lock = new Object();

    private final List<Throwable> exceptions = Collections
            .synchronizedList(new ArrayList<Throwable>());

    private boolean closed;

    public PushFifo(Activity algoActivity) {
        this.deque = new LinkedBlockingDeque<T>();
        this.closed = false;
        this.algoActivity = algoActivity;
    }

    public void setExceptions(List<Throwable> exceptions) {
        synchronized (lock) {
            this.exceptions.addAll(exceptions);
            lock.notifyAll();
        }
    }

    public void push(T t) {
        synchronized (lock) {
            deque.add(t);
            lock.notifyAll();
        }
    }

    public void close() {
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public PipelineIterator<T> getOutputIterator() {
        return getOutputIterator(null);
    }

    public PipelineIterator<T> getOutputIterator(Activity joinActivity) {
        return new FifoOutputIterator(deque, joinActivity);
    }
}
