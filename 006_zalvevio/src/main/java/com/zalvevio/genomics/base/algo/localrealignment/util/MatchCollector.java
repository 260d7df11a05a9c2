package com.zalvevio.genomics.base.algo.localrealignment.util;

import com.zalvevio.api.clc.datatypes.bioinformatics.ClcFactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MatchListUpdateHandle;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MatchListUpdateSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;

import java.util.ArrayDeque;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.RecursiveAction;

/**
 * <p>Class that handles how individual Match objects are collected and merged into
 * realigned ScatteredLocalAlignment objects.
 */
public class MatchCollector extends RecursiveAction {

	/** The maximum size of the queue used for sorting the realigned matches. */
	private static final int MAX_SORT_QUEUE_SIZE = 2 << 15;

	/** The minimum distance on the main sequence between the last scheduled realignment and the first Match to be included in a realignment. */
	private static final int MIN_FLUSH_DISTANCE = 250;

	/** The read groups. */
	private final ReadGroup[] readGroups;

	/** The consumer that handles the Match objects. */
	private final MatchConsumer matchConsumer;

	/** The MatchListUpdateHandle. Set to null if a match consumer is provided. */
	private final MatchListUpdateHandle matchListUpdateHandle;

	/** The MatchListUpdateSession. Set to null if a match consumer is provided. */
	private final MatchListUpdateSession matchListUpdateSession;

	/** The internal sorting queue. */
	private final Queue<Match> matchSortQueue;

	/** The total collected match count. */
	private long totalCollectedMatchCount;

	/** The internal flush latch. */
	private int flushLatch;

	/** The internal flush queue. */
	private Queue<Match> matchFlushQueue;

	/** The total flushed match count. */
	private long totalFlushedMatchCount;

	/** Whether the internal forked task is running. */
	private boolean isForkedTaskRunning;

	/**
	 * <p>Creates a new MatchCollector. If no MatchConsumer is given, a MatchListUpdateHandle is created
	 * for the given MatchList as a source of the MatchListUpdateSession.
	 * @param matchList
	 *            the MatchList
	 * @param matchConsumer
	 *            the MatchConsumer
	 */
	public MatchCollector(final MatchList matchList, final MatchConsumer matchConsumer) {
		super();
		this.readGroups = matchList.getReadGroups() == null ? null : matchList.getReadGroups().toArray(new ReadGroup[0]);
		this.matchConsumer = matchConsumer;
		if (matchConsumer == null) {
			// Without a consumer, matches stay in insertion order (FIFO); with a consumer, they
			// are sorted by Match.getMatchComparator().
			this.matchSortQueue = new ArrayDeque<>(MAX_SORT_QUEUE_SIZE);
			this.flushLatch = 0;
			this.matchListUpdateHandle = ClcFactoryManager.getInstance().getMatchListFactory().createUpdateHandle(matchList);
			this.matchListUpdateSession = matchListUpdateHandle.createUpdateSession();
		} else {
			this.matchSortQueue = new PriorityQueue<>(MAX_SORT_QUEUE_SIZE, Match.getMatchComparator());
			this.flushLatch = 0;
			this.matchListUpdateHandle = null;
			this.matchListUpdateSession = null;
		}
		this.matchFlushQueue = new ArrayDeque<>(1024);
		this.totalFlushedMatchCount = 0;
	}

	/**
	 * <p>Adds a Match to the sort queue.
	 * <p>Periodically flushes the flush queue using a forked task; the flush is forced if the sort queue has grown large
	 * enough.
	 * @param match
	 *            the Match to collect
	 */
	public void add(final Match match) {
		this.matchSortQueue.offer(match);
		// The latch is the largest realigned main start seen so far. Flushing only releases
		// matches more than MIN_FLUSH_DISTANCE below it.
		this.flushLatch = Math.max(this.flushLatch, match.getRealignedSlaMainStart());
		this.totalCollectedMatchCount++;
		// Forces a flush once the sort queue holds MAX_SORT_QUEUE_SIZE (2 << 15 = 65536) matches.
		this.flush(this.matchSortQueue.size() >= MAX_SORT_QUEUE_SIZE);
	}

	/**
	 * <p>Transfers realigned queued matches from the sort queue to the flush queue and initiates
	 * a forked task that updates the MatchList.
	 * @param force
	 *            whether to wait for a running forked task and start a new one regardless of the flush queue size
	 */
	public void flush(final boolean force) {
		// The previous forked task is only joined if it has finished or the flush is forced, so
		// add() does not block on a busy task.
		if (this.isForkedTaskRunning && (super.isDone() || force)) {
			super.join();
			this.isForkedTaskRunning = false;
		}
		// While a fork runs, it drains matchFlushQueue on another thread, so nothing may be
		// offered to that queue now.
		if (this.isForkedTaskRunning) return;
		// For example, a latch of 1000 moves matches starting below 750. The loop stops at the
		// first head match that is too close.
		while (!this.matchSortQueue.isEmpty() && this.matchSortQueue.peek().getRealignedSlaMainStart() < this.flushLatch - MIN_FLUSH_DISTANCE) {
			this.matchFlushQueue.offer(this.matchSortQueue.poll());
			this.totalFlushedMatchCount++;
		}
		// The batch size is 128 matches for the update session and 1024 for a consumer. A forced
		// flush forks even on an empty queue.
		if (this.matchFlushQueue.size() >= (this.matchConsumer == null ? 128 : 1024) || force) {
			// A completed ForkJoinTask must be reinitialized before it can be forked again.
			super.reinitialize();
			super.fork();
			this.isForkedTaskRunning = true;
		}
	}

	/**
	 * <p>Waits for a running forked task, transfers all queued matches from the sort queue to the flush queue
	 * and processes them in the calling thread. This object will not accept new Match objects after this method returns.
	 */
	public void finish() throws InterruptedException {
		this.flushLatch = Integer.MAX_VALUE; // MAX_VALUE instead of 0 or negative to avoid int overflow
		if (this.isForkedTaskRunning) {
			super.join();
			this.isForkedTaskRunning = false;
		}
		while (!this.matchSortQueue.isEmpty()) {
			this.matchFlushQueue.add(this.matchSortQueue.poll());
			this.totalFlushedMatchCount++;
		}
		// Drains the remaining matches synchronously, since no forked task is running by now.
		this.compute();
		if (this.matchConsumer == null) {
			this.matchListUpdateSession.close();
		}
	}

	/**
	 * <p>Returns the current total Match count for this object.
	 * @return the total match count
	 */
	public long getTotalCollectedMatchCount() {
		return this.totalCollectedMatchCount;
	}

	/**
	 * <p>Returns the total number of Match objects flushed from the sort queue. This value can be lower
	 * than <code>getTotalCollectedMatchCount()</code> if flushes are still pending.
	 * @return the total flushed match count
	 */
	public long getTotalFlushedMatchCount() {
		return this.totalFlushedMatchCount;
	}

	/**
	 * <p>Realigns all Match objects currently in the flush queue.
	 */
	@Override
	protected void compute() {
		while (!this.matchFlushQueue.isEmpty()) {
			final Match match = this.matchFlushQueue.poll();
			final int readGroupIndex = match.getSla().getReadGroupIndex();
			// Read group index 0 means no read group. Other values are 1-based into readGroups.
			final ReadGroup readGroup = readGroupIndex == 0 ? null : this.readGroups[readGroupIndex - 1];
			if (this.matchConsumer == null) {
				if (match.isValidRealignment()) {
					// Invalid realignments are skipped here, leaving the MatchList entry
					// unchanged.
					this.matchListUpdateSession.realign(match.getSla(), match.getRealignedChildren());
				}
				continue;
			} else {
				if (match.isValidRealignment()) {
					this.matchConsumer.addCloneOf(match.getSla(), match.getRealignedChildren(), readGroup);
					continue;
				}
				// Invalid realignments still reach the consumer, as a clone of the original
				// alignment without realigned children.
				this.matchConsumer.addCloneOf(match.getSla(), readGroup);
			}

		}
	}

}
