/*
 * Samples the shared LazyReferenceCache on a Swing timer and keeps each reading in a labelled
 * Counter2, which stores the last value and the change built up since its delta was last reset.
 * Each tick clears the activity set and updates the cache counters while holding the cache's
 * monitor. It then marks an Activity2 for each of eight counters whose delta is positive, updates
 * the usage cache count and notifies the registered ChangeListeners. Callers read counters through
 * the getters or getCounters, call resetCounters to start a new delta window, and call stopTimer
 * when done.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class CacheStatistics {

	/**
	 * One event instance, with this object as its source, is reused for every notification.
	 */
	private final ChangeEvent changeEvent;

	/**
	 * Copy-on-write, so fireStateChanged iterates a snapshot and a listener added or removed
	 * during a notification does not disturb the loop.
	 */
	private final List<ChangeListener> listeners;

	private final Timer timer;

	/**
	 * Read once at construction; later changes to the cache's limit are not seen here.
	 */
	private final long maxCacheSize;

	/**
	 * Cleared and refilled on each tick, so it holds only the activities found by the most recent
	 * sample.
	 */
	private final Set<Activity2> activities;

	private final Counter2
			dirtyObjectsCount = new Counter2("Dirty objects in memory (count)"),
			dirtyObjectsSize  = new Counter2("Dirty objects in memory (size)"),
			dirtyTmpObjectsCount = new Counter2("Dirty objects in tmp files (count)"),
			tmpFileCount = new Counter2("Tmp files (count)"),
			tmpFileSize = new Counter2("Tmp files (size)"),
			reservedBytes = new Counter2("Reserved bytes"),
			allocatedBytes = new Counter2("Allocated bytes"),
			insertions = new Counter2("Insertions"),
			tmpFileWrites = new Counter2("Tmp file writes"),
			tmpFileReads = new Counter2("Tmp file reads"),
			tmpFileSerializations = new Counter2("Tmp file serializations"),
			tmpFileDeserializations = new Counter2("Tmp file deserializations"),
			nonDirtyObjectsCount = new Counter2("Non-dirty objects in memory (count)"),
			nonDirtyObjectsSize  = new Counter2("Non-dirty objects in memory (size)"),
			nonDirtyEvictions = new Counter2("Non-dirty objects evicted"),
			persistenceReads = new Counter2("Reads from persistence"),
			persistenceWrites = new Counter2("Writes to persistence"),
			sharedTopReferences = new Counter2("Shared top references"),
			usageCacheObjects = new Counter2("Objects in usage cache");

	/**
	 * Fixed-size list handled by getCounters and resetCounters, in the order callers of
	 * getCounters see; tmpFileSerializations and tmpFileDeserializations are not in it and are
	 * reached only through their own getters.
	 */
	private final List<Counter2> counters = Arrays.asList(
			dirtyObjectsCount, dirtyObjectsSize, dirtyTmpObjectsCount,
			tmpFileSize, tmpFileCount, reservedBytes, allocatedBytes,
			insertions,
			tmpFileWrites, tmpFileReads,
			nonDirtyObjectsCount, nonDirtyObjectsSize, nonDirtyEvictions,
			persistenceReads, persistenceWrites, sharedTopReferences, usageCacheObjects
		);

	/**
	 * period is the timer interval in milliseconds, as javax.swing.Timer takes it; the timer
	 * starts inside this constructor, so sampling begins as soon as the object is built.
	 */
	public CacheStatistics(int period) {
		LazyReferenceCache cache = LazyReferenceCache.INSTANCE;
		changeEvent = new ChangeEvent(this);
		listeners = new CopyOnWriteArrayList<ChangeListener>();
		maxCacheSize = cache.getMaxCacheSize();

		timer = new Timer(period, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The handler runs on the Swing event thread and starts from an empty set, so
				// activity from the previous tick is dropped.
				activities.clear();
				// Holding the cache's monitor keeps code that also synchronizes on the cache from
				// running between these reads, so the values come from one moment.
				synchronized (cache) {
					dirtyObjectsCount.update(cache.getDirtyObjectsInMemory());
					dirtyTmpObjectsCount.update(cache.getDirtyObjectsInTmpFiles());
					dirtyObjectsSize.update(cache.getDirtyEstimatedSize());
					tmpFileSize.update(cache.getTmpFileSize());
					tmpFileCount.update(cache.getTmpFileCount());
					reservedBytes.update(cache.getReserved());
					allocatedBytes.update(cache.getAllocated());
					insertions.update(cache.getInsertions());
					tmpFileWrites.update(cache.getTmpFileWrites());
					tmpFileReads.update(cache.getTmpFileReads());
					tmpFileSerializations.update(cache.getSerializations());
					tmpFileDeserializations.update(cache.getDeserializations());
					nonDirtyObjectsCount.update(cache.getNonDirtyObjects());
					nonDirtyObjectsSize.update(cache.getNonDirtyEstimatedSize());
					nonDirtyEvictions.update(cache.getNonDirtyEvictions());
					persistenceReads.update(cache.getMediaReads());
					persistenceWrites.update(cache.getMediaWrites());
					sharedTopReferences.update(cache.getTopReferenceEntries());
					// A delta is the sum of changes since the last reset, not since the last tick:
					// with value 10, an update to 15 gives delta 5, and a further update to 15
					// keeps delta 5, so the activity is reported again on every tick until
					// resetCounters clears it.
					if (0 < tmpFileWrites.getDelta()) {
						activities.add(Activity2.WRITING_TO_TMP);
					}
					if (0 < tmpFileReads.getDelta()) {
						activities.add(Activity2.READING_FROM_TMP);
					}
					if (0 < insertions.getDelta()) {
						activities.add(Activity2.CACHING);
					}
					if (0 < persistenceWrites.getDelta()) {
						activities.add(Activity2.WRITING_TO_PERSISTENCE);
					}
					if (0 < persistenceReads.getDelta()) {
						activities.add(Activity2.READING_FROM_PERSISTENCE);
					}
					if (0 < nonDirtyEvictions.getDelta()) {
						activities.add(Activity2.EVICTING_CLEAN);
					}
					if (0 < tmpFileSerializations.getDelta()) {
						activities.add(Activity2.SERIALIZING);
					}
					if (0 < tmpFileDeserializations.getDelta()) {
						activities.add(Activity2.DESERIALIZING);
					}
				}

				// Taken after the lock is released; this counter feeds no activity flag.
				usageCacheObjects.update(UsageCache.getInstance().size());
				// Listeners are called on the timer's thread, after all counters and activities
				// for this tick are in place.
				fireStateChanged();
			}
		});
		timer.start();

		activities = EnumSet.noneOf(Activity2.class);
	}

	public Counter2 getDirtyObjectsCount() {
		return dirtyObjectsCount;
	}

	public Counter2 getDirtyTmpObjectsCount() {
		return dirtyTmpObjectsCount;
	}
	
	public Counter2 getDirtyObjectsSize() {
		return dirtyObjectsSize;
	}

	public Counter2 getTmpFileSize() {
		return tmpFileSize;
	}

	public Counter2 getTmpFileCount() {
		return tmpFileCount;
	}

	public Counter2 getReservedBytes() {
		return reservedBytes;
	}

	public Counter2 getAllocatedBytes() {
		return allocatedBytes;
	}

	public Counter2 getInsertions() {
		return insertions;
	}

	public Counter2 getTmpFileWrites() {
		return tmpFileWrites;
	}

	public Counter2 getTmpFileReads() {
		return tmpFileReads;
	}
    
	public Counter2 getTmpFileSerializations() {
	    return tmpFileSerializations;
	}
	
	public Counter2 getTmpFileDeserializations() {
	    return tmpFileDeserializations;
	}
	
	public Counter2 getNonDirtyObjectsCount() {
		return nonDirtyObjectsCount;
	}

	public Counter2 getNonDirtyObjectsSize() {
		return nonDirtyObjectsSize;
	}

	public Counter2 getNonDirtyEvictions() {
		return nonDirtyEvictions;
	}

	public Counter2 getPersistenceReads() {
		return persistenceReads;
	}

	public Counter2 getPersistenceWrites() {
		return persistenceWrites;
	}

	public Counter2 getSharedTopReferences() {
		return sharedTopReferences;
	}

	public Counter2 getUsageCacheObjects() {
		return usageCacheObjects;
	}
                            
	/**
	 * Duplicates are kept, so a listener added twice is notified twice per tick.
	 */
	void addListener(ChangeListener aListener) {
		listeners.add(aListener);
	}
	
	void removeListener(ChangeListener aListener) {
		listeners.remove(aListener);
	}

	/**
	 * Returns the internal list itself; it cannot be resized, but callers share its Counter2
	 * objects.
	 */
	List<Counter2> getCounters() {
		return counters;
	}

	long getMaxCacheSize() {
		return maxCacheSize;
	}

	/**
	 * Sets each listed counter's delta to 0 while keeping its value, so the next update's delta is
	 * measured from the current reading.
	 */
	void resetCounters() {
		for (Counter2 counter : counters) {
			counter.resetDelta();
		}
	}

	/**
	 * Returns the live set that the timer clears and refills, not a copy.
	 */
	Set<Activity2> getActivities() {
		return activities;
	}

	/**
	 * After this, no further samples or notifications happen, and the counters keep their last
	 * values.
	 */
	void stopTimer() {
		timer.stop();
	}

	private void fireStateChanged() {
		for (ChangeListener listener : listeners) {
			listener.stateChanged(changeEvent);
		}
	}

	/**
	 * Holds one sampled quantity: value is the latest reading and delta the running total of
	 * changes since resetDelta; both start at 0, so the first update sets delta to the full first
	 * reading.
	 */
	public static final class Counter2 {
		private final String label;

		private long value, delta;

		private Counter2(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * The format string receives three arguments in this order: label, value and delta, the
		 * last two as longs, so "%s: %d (%d)" could give "Insertions: 42 (7)".
		 */
		String format(String format) {
			return String.format(format, label, value, delta);
		}

		@Override
		public String toString() {
			return "Delta[" + label + ", " + value + ", " + delta + "]";
		}

		private void resetDelta() {
			delta = 0;
		}

		private long getDelta() {
			return delta;
		}

		long getValue() {
			return value;
		}

		/**
		 * Delta may go negative when a reading falls; a count dropping from 8 to 5 adds -3.
		 */
		private void update(long aNewValue) {
			delta += aNewValue - value;
			value = aNewValue;            
		}
	}

	/**
	 * One flag per kind of cache work seen in a tick; the timer sets each from the positive delta
	 * of one counter.
	 */
	enum Activity2 {
		EVICTING_CLEAN,
		READING_FROM_PERSISTENCE, CACHING, WRITING_TO_PERSISTENCE,
		SERIALIZING, DESERIALIZING,
		READING_FROM_TMP, WRITING_TO_TMP
	}
}
