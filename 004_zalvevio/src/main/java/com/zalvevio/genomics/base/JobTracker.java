package com.zalvevio.genomics.base;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;

import org.apache.commons.collections4.map.LRUMap;

/** A shared state for algorithm jobs, consisting of maps of active and completed jobs.
 *
 * Shares the challenge with synchronizing access to job objects:
 * <ul>
 *     <li>The whole job controller object needs to be thread-safe
 *     <li>Individual job objects are not thread-safe on their own
 * </ul>
 * </p>
 *
 *
 * Solution:
 * <ul>
 *     <li>Expose locks to external clients, and <em>require</em> those to be held
 *     <li>Keep jobs in different maps depending on their state
 * </ul>
 * The fundamental assumption is that no job can become active or finished without the write lock being held.
 *
 * With that, the following access rules apply:
 * <ul>
 *     <li>Accessing the list of active jobs requires write access
 *     <li>Any operation on an active job requires write access
 *     <li>Accessing the list of finished jobs requires read access
 *     <li>Operations on an finished job only requires read access, and only for job objects
 * </ul>
 * @param <T> Type stored for each job
 */
public class JobTracker<T> {
    /** Maximum number of finished jobs to keep track of */
    public final static int finishedCapacity = 100;

    /**
     * Callers lock and unlock through the methods below. The methods in this class check at most
     * that the write lock is held; they never take a lock themselves.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
    private final ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();

    private final Map<String, T> activeJobs = new LinkedHashMap<>();
    /**
     * This map holds at most 100 finished jobs. When it is full, the least recently used entry is
     * dropped. A job that did finish can then give null from getFinishedJob, and reactivate
     * reports "No such job" for it.
     */
    private final Map<String, T> finishedJobs = new LRUMap<>(finishedCapacity);

    /** Acquire lock, block until available
     * @see java.util.concurrent.locks.ReadWriteLock
     */
    public void lockRead() {
        readLock.lock();
    }

    /** See {@link #lockRead} */
    public void unlockRead() {
        readLock.unlock();
    }

    /** Acquire lock, block until available
     * @see java.util.concurrent.locks.ReadWriteLock
     */
    public void lockWrite() {
        writeLock.lock();
    }

    /** See {@link #lockWrite} */
    public void unlockWrite() {
        writeLock.unlock();
    }

    /** Assert the write lock is held to the current thread. Throws otherwise. */
    public void assertWriteLockHeld() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new JobStateException("Does not hold write-lock");
        }
    }

    /**
     * An existing entry with the same key is replaced without any error. The job is not checked
     * against the finished map.
     */
    public void addActiveJob(String key, T job) {
        assertWriteLockHeld();
        activeJobs.put(key, job);
    }

    /** Get job by Id, from active jobs. Will return null if unknown */
    public T getActiveJob(String key) {
        return activeJobs.get(key);
    }

    /** Get job by Id, from finished jobs. Will return null if unknown */
    public T getFinishedJob(String key) {
        return finishedJobs.get(key);
    }

    /** Find the id of the active job (if any) that satisfies the predicate condition
     * @param p Predicate that must hold for job
     * @return The id of an active job that satisfies the condition, null otherwise
     * @throws JobStateException if any problems recevied when checking each job
     */
    public String findActiveId(Predicate<T> p) {
        for (Map.Entry<String, T> job : activeJobs.entrySet()) {
            T v = job.getValue();
            try {
                if (p.test(v)) {
                    return job.getKey();
                }
            } catch (JobStateException ex) {
                // JobStateException is unchecked, so it can escape Predicate.test. It propagates
                // unchanged.
                throw rethrow(ex);
            }
        }
        return null;
    }

    /** Find the id of the finished job (if any) that satisfies the predicate condition
     * @param p Predicate that must hold for job
     * @return The id of a finished job that satisfies the condition, null otherwise
     * @throws JobStateException if any problems recevied when checking each job
     */
    public String findFinishedId(Predicate<T> p) {
        for (Map.Entry<String, T> job : finishedJobs.entrySet()) {
            T v = job.getValue();
            try {
                if (p.test(v)) {
                    return job.getKey();
                }
            } catch (JobStateException ex) {
                throw rethrow(ex);
            }
        }
        return null;
    }

    public void markFinished(String key) throws JobStateException {
        assertWriteLockHeld();
        // The finished map is checked first, so finishing a job twice reports "already finished"
        // rather than "No such job".
        if (finishedJobs.containsKey(key)) {
            throw new JobStateException("Job has already been marked as finished: "+key);
        }
        // Removing before adding means the job is in exactly one map after this call.
        T job = activeJobs.remove(key);
        if (job == null) {
            throw new JobStateException("No such job "+key);
        }
        finishedJobs.put(key, job);
    }

    public void reactivate(String key) throws JobStateException {
        assertWriteLockHeld();
        // The active map is checked first, so reactivating an active job reports "already active"
        // rather than "No such job".
        if (activeJobs.containsKey(key)) {
            throw new JobStateException("Job is already active: "+key);
        }
        T job = finishedJobs.remove(key);
        if (job == null) {
            throw new JobStateException("No such job "+key);
        }
        activeJobs.put(key, job);
    }

    /** Get list of active jobs. Remember to acquire the write-lock before accessing! */
    public Collection<T> getActiveJobs() {
        return activeJobs.values();
    }

    /** Get list of finished jobs. Remember to acquire either the read- or write-lock before accessing! */
    public Collection<T> getFinishedJobs() {
        return finishedJobs.values();
    }

    /** Returns the exception unchanged, so callers can throw it */
    private static JobStateException rethrow(JobStateException ex) {
        return ex;
    }
}
