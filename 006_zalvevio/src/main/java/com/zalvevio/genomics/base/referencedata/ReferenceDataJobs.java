/*
 * Tracks jobs by token in two maps: an insertion-ordered one for active jobs and a bounded LRU one
 * for finished jobs. A shared read-write lock is exposed so callers can bracket their own work.
 * The adding and moving methods refuse to run unless the calling thread holds the write lock. The
 * lookups and searches take no lock themselves.
 */
package com.zalvevio.genomics.base.referencedata;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;

import org.apache.commons.collections4.map.LRUMap;

/**
 * Keep track of active and finished jobs
 *
 */
public class ReferenceDataJobs<J> {
	public static final int FINISHED_COUNT_TO_KEEP = 100;

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
	private final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

	private final Map<String, J> tokenToActiveJob = new LinkedHashMap<String, J>();
	/**
	 * Holds at most 100 jobs. When it is full, putting a new finished job drops the least recently
	 * used one, so old tokens stop resolving.
	 */
	private final Map<String, J> tokenToFinishedJob = new LRUMap<String, J>(FINISHED_COUNT_TO_KEEP);

	public void lockForRead() {
		readLock.lock();
	}

	public void unlockForRead() {
		readLock.unlock();
	}

	public void lockForWrite() {
		writeLock.lock();
	}

	public void unlockForWrite() {
		writeLock.unlock();
	}

	public void checkHasWriteLock() {
		if(!writeLock.isHeldByCurrentThread()) {
			throw new ReferenceDataIllegalStateException("Does not hold write-lock");
		}
	}

	public void addJob(String token, J job) {
		checkHasWriteLock();
		tokenToActiveJob.put(token, job);
	}

	public J lookupActiveJob(String token) {
		return tokenToActiveJob.get(token);
	}

	public J lookupFinishedJob(String token) {
		return tokenToFinishedJob.get(token);
	}

	/**
	 * Returns the first matching token in insertion order, or null when nothing matches.
	 */
	public String getTokenForActiveJobSatisfying(Predicate<J> predicate) {
		for(Map.Entry<String, J> entry : tokenToActiveJob.entrySet()) {
			J job = entry.getValue();
			if(predicate.test(job)) {
				return entry.getKey();
			}
		}
		return null;
	}

	public String getTokenForFinishedJobSatisfying(Predicate<J> predicate) {
		for(Map.Entry<String, J> entry : tokenToFinishedJob.entrySet()) {
			J job = entry.getValue();
			if(predicate.test(job)) {
				return entry.getKey();
			}
		}
		return null;
	}


	/**
	 * Throws before touching either map if the token is already finished, so a second finish call
	 * leaves both maps unchanged.
	 */
	public void moveFromActiveToFinished(String token) throws ReferenceDataIllegalStateException {
		checkHasWriteLock();
		if(tokenToFinishedJob.containsKey(token)) {
			throw new ReferenceDataIllegalStateException("Job has already been marked as finished: " + token);
		}
		J job = tokenToActiveJob.remove(token);
		if(job == null) {
			throw new ReferenceDataIllegalStateException("No such job " + token);
		}
		tokenToFinishedJob.put(token, job);
	}

	/**
	 * Mirrors moveFromActiveToFinished: it refuses tokens that are already active, and throws if
	 * the token was evicted from the finished map or never was in it.
	 */
	public void moveFromFinishedBackToActive(String token) throws ReferenceDataIllegalStateException {
		checkHasWriteLock();
		if(tokenToActiveJob.containsKey(token)) {
			throw new ReferenceDataIllegalStateException("Job is already active: " + token);
		}
		J job = tokenToFinishedJob.remove(token);
		if(job == null) {
			throw new ReferenceDataIllegalStateException("No such job " + token);
		}
		tokenToActiveJob.put(token, job);
	}

	/**
	 * Returns the map's values view, which reflects later adds and moves.
	 */
	public Collection<J> getActiveJobs() {
		return tokenToActiveJob.values();
	}

	public Collection<J> getFinishedJobs() {
		return tokenToFinishedJob.values();
	}
}
