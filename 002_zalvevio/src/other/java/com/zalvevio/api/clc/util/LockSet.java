package com.zalvevio.api.clc.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class implements a set of objects of type {@code T} that can be locked/unlocked in a multi-threaded environment.
 * Each object type instance can only be locked once at a time, and an attempt to lock an already locked object instance waits
 * until the object is unlocked.
 * @param <T> the type of the locked object instances
 */
public final class LockSet<T> {

    /** Private implementation class. */
    private static final class Entry {
        /**
         * The owning thread is recorded so that its own nested lock() calls count up instead of
         * blocking, and so that unlock() from any other thread is rejected.
         */
        final Thread thread;
        final Condition condition;
        int lockCount = 1;
        Entry(Condition condition) {
            this.thread = Thread.currentThread();
            this.condition = condition;
        }
    }

    /** Lock used to synchronize access to this instance. */
    private final Lock lock = new ReentrantLock();

    /** The objects that are currently locked. */
    private final Map<T, Entry> locked = new HashMap<T, Entry>();

    /**
     * Empty constructor. Creates a new LockSet with all object instances unlocked.
     */
    public LockSet() {
    }

    /**
     * Locks an object instance.
     * If the object is already locked by the current thread the lock count is incremented.
     * If the object is locked by a different thread, wait until it becomes unlocked before locking it.
     * The lock must be released by {@link #unlock} when {@code obj} is no longer held by the calling thread.
     * @param obj the instance of the object to lock
     */
    public void lock(T obj) {
        lock.lock();
        try {
            // The entry is re-read after each wake-up, because another waiter may have taken the
            // object first. A waiter that finds a new entry waits on that entry's condition.
            while (true) {
                Entry entry = locked.get(obj);
                if (entry == null) {
                    // Each entry has its own Condition, so unlocking one object does not wake
                    // threads waiting for a different one. Objects are matched by equals and
                    // hashCode, so a key must not change while it is locked.
                    locked.put(obj, new Entry(lock.newCondition()));
                    break;
                } else if (entry.thread == Thread.currentThread()) {
                    entry.lockCount++;
                    break;
                }
                // Wait until the holding thread releases the object, then check again
                entry.condition.awaitUninterruptibly();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Unlocks an already locked object instance.
     * The object is considered unlocked when both this method, and its counter part {@link #lock} has been called the same number of times for the same object instance.
     * @param obj the object instance to unlock
     */
    public void unlock(T obj) {
        lock.lock();
        try {
            Entry entry = locked.get(obj);
            // Thrown inside the try block, so the internal lock is still released.
            if (entry == null || entry.thread != Thread.currentThread()) {
                throw new IllegalStateException("Object not locked by calling thread");
            }
            if (--entry.lockCount == 0) {
                // The entry is removed before signalling. Of the woken threads, the first one
                // finds no entry and takes the object, and the rest wait again on the new entry.
                locked.remove(obj);
                entry.condition.signalAll(); // This may signal to multiple threads but it doesn't matter
            }
        } finally {
            lock.unlock();
        }
    }
}
