/*
 * Wraps the JVM's default thread factory, giving each new thread minimum priority and a
 * counter-based name starting at 1.
 */
package com.zalvevio.genomics.base;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
* Thread factory creating numbered, minimum-priority threads.
*/
class ThreadedMatchListThreadFactory implements ThreadFactory {

    final ThreadFactory delegate;

    private int threadNumber;

    final TaskRunner owner;

    ThreadedMatchListThreadFactory(final TaskRunner owner_) {
        this.owner = owner_;
        this.delegate = Executors.defaultThreadFactory();
        this.threadNumber = 1;
    }

    @Override
    public Thread newThread(final Runnable r) {
        final Thread t = this.delegate.newThread(r);
        t.setPriority(Thread.MIN_PRIORITY);
        // Names go ThreadedMatchListIterator-1, -2, and so on, in creation order.
        t.setName("ThreadedMatchListIterator-" + this.threadNumber);
        ++this.threadNumber;
        return t;
    }

}
