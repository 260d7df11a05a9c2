/*
 * A named ReentrantLock that remembers where its current owner first acquired it, so that toString
 * can show stuck locks. The stack trace is captured only on a thread's outermost lock() and
 * cleared once that thread no longer holds the lock. tryLock() is not supported and throws.
 */
package com.zalvevio.progene.base.workflow.control;

import java.util.concurrent.locks.ReentrantLock;

class TrackingReentrantLock extends ReentrantLock {

    private static final long serialVersionUID = 1L;

    private final String name;
    private StackTraceElement[] lockStackTrace;

    public TrackingReentrantLock(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append(name);
        if (lockStackTrace != null) {
            // A trace without an owner can occur briefly during unlock, between the release and
            // the clearing of the trace.
            Thread lockingThread = getOwner();
            if (lockingThread != null) {
                ret.append(" (locked by ").append(lockingThread.getName()).append(")");
            } else {
                ret.append(" (locked or not (?))");
            }
            ret.append(System.lineSeparator());
            for (StackTraceElement element : lockStackTrace) {
                ret.append("\tat ").append(element).append(System.lineSeparator());
            }
        } else {
            ret.append(" (unlocked)");
        }
        return ret.toString();
    }

    @Override
    public void lock() {
        boolean alreadyOwner = isHeldByCurrentThread();
        super.lock();
        if (!alreadyOwner) {
            lockStackTrace = Thread.currentThread().getStackTrace();
        }
    }

    @Override
    public boolean tryLock() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unlock() {
        super.unlock();
        if (!isHeldByCurrentThread()) {
            lockStackTrace = null;
        }
    }
}
