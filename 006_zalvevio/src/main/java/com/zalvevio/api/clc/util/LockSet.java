/*
 * Gives per-key mutual exclusion: a thread calling lock blocks while another thread holds an equal
 * key (HashMap lookup, so equals and hashCode decide), and may re-enter keys it already holds. One
 * ReentrantLock guards the map of held keys to Entry records, each holding the owner thread and a
 * hold count. Every lock must be matched by an unlock from the same thread; an unlock by any other
 * thread throws IllegalStateException.
 */
package com.zalvevio.api.clc.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class LockSet<T>
{
    private final Lock lock = new ReentrantLock();
    private final Map<T, Entry> locked = new HashMap<>();
    
    public void lock(T object)
    {
        lock.lock();
        try
        {
            while (true) //infinite loop
            {
                Entry e = locked.get(object);
                if (e == null)
                {
                    locked.put(object, new Entry(lock.newCondition()));
                    return;
                }
                
                if (e.thread == Thread.currentThread())
                {
                    e.lockCount++;
                    return;
                }
                
                // The condition comes from the guarding lock, so waiting releases it. After
                // waking, the loop re-reads the map because another waiter may have claimed the
                // key first. Interrupts do not end the wait.
                e.condition.awaitUninterruptibly();
            }
        }
        finally
        {
            lock.unlock();
        }
    }
    
    public void unlock(T object)
    {
        lock.lock();
        try
        {
            Entry e = locked.get(object);
            if (e != null && e.thread == Thread.currentThread())
            {
                if (--e.lockCount == 0)
                {
                    locked.remove(object);
                    e.condition.signalAll();
                }
                
                return;
            }
            
            throw new IllegalStateException("Object not locked by calling thread");
        }
        finally
        {
            lock.unlock();
        }
    }
    
    private static final class Entry
    {
        final Thread thread;
        final Condition condition;
        int lockCount = 1;
        Entry(Condition c)
        {
            thread = Thread.currentThread();
            condition = c;
        }
    }
}
