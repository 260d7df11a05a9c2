/*
 * Buffers AlignmentState objects and hands them in batches to a fork-join task. With no consumer,
 * the task realigns them in the source MatchList through an update session; with a consumer, it
 * passes clones of them to the consumer. Each add calls flush, which releases states lying far
 * enough behind the furthest start seen and forks compute once a batch is large enough. finish
 * must come last: it waits for a running fork, drains what is left and closes the session.
 */
package com.zalvevio.genomics.base.algo;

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

public class ReadCloneTask extends RecursiveAction
{
	private final ReadGroup[] readGroups;
	private final MatchConsumer consumer;
	private final MatchListUpdateHandle updateHandle;
	private final MatchListUpdateSession updateSession;
	/**
	 * Kept in insertion order in update mode, and ordered by AlignmentState.orderComparator in
	 * consumer mode.
	 */
	private final Queue<AlignmentState> pending;
	private long addedCount;
	private int maxPosition;
	private Queue<AlignmentState> ready;
	private long flushedCount;
	private boolean running;

	public ReadCloneTask(MatchList matchList, MatchConsumer consumer)
	{
		if (matchList.getReadGroups() == null)
			this.readGroups = null;
		else
			this.readGroups = matchList.getReadGroups().toArray(new ReadGroup[0]);
		this.consumer = consumer;
		if (this.consumer == null) {
			pending = new ArrayDeque<AlignmentState>(65536);
			maxPosition = 0;
			updateHandle = ClcFactoryManager.getInstance().getMatchListFactory().createUpdateHandle(matchList);
			updateSession = updateHandle.createUpdateSession();
		}
		else {
			pending = new PriorityQueue<AlignmentState>(65536, AlignmentState.orderComparator());
			maxPosition = 0;
			updateHandle = null;
			updateSession = null;
		}
		ready = new ArrayDeque<AlignmentState>(1024);
		flushedCount = 0;
	}

	public void add(AlignmentState alignmentState)
	{
		pending.offer(alignmentState);
		maxPosition = Math.max(maxPosition, alignmentState.getOutputMainStart());
		addedCount++;
		this.flush(pending.size() >= 65536);
	}

	public void flush(boolean mustJoin)
	{
		final int READSET_MAX_TO_FORK = 128;

		// The forked compute drains the ready queue, so ready is refilled only after the previous
		// fork has been joined. The reinitialize call below lets this same action be forked again.
		if (running && (super.isDone() || mustJoin)) {
			super.join();
			running = false;
		}

		if (running)
			return;

		while (! pending.isEmpty()) {
			// A state is released once its start is more than 250 below the furthest start seen:
			// with maxPosition 1000, a start of 749 moves to ready but 750 waits.
			if (pending.peek().getOutputMainStart() < maxPosition-250) {
				ready.offer(pending.poll());
				flushedCount++;
			}
			else
				break;
		}

		if (ready.size() >= (consumer == null?READSET_MAX_TO_FORK:1024) || mustJoin) {
			super.reinitialize();
			super.fork();
			running = true;
		}
	}

	public void finish() throws InterruptedException
	{
		maxPosition = Integer.MAX_VALUE;
		if (running) {
			super.join();
			running = false;
		}
		while (! pending.isEmpty()) {
			ready.add(pending.poll());
			flushedCount++;
		}
		compute();
		if (consumer == null)
			updateSession.close();
	}

	public long getAddedCount()
	{
		return addedCount;
	}

	public long getFlushedCount()
	{
		return flushedCount;
	}

	protected void compute()
	{
		while (! ready.isEmpty()) {
			AlignmentState alignmentState = ready.poll();
			int readGroupIndex = alignmentState.getAlignment().getReadGroupIndex();
			// Index 0 means no read group; other indices are 1-based, so index 3 selects
			// readGroups[2].
			ReadGroup readGroup = readGroupIndex == 0?null:readGroups[readGroupIndex-1];
			if (consumer == null) {
				if (alignmentState.isRealigned())
					updateSession.realign(alignmentState.getAlignment(), alignmentState.getRealignedChildren());
			}
			else {
				if (alignmentState.isRealigned())
					consumer.addCloneOf(alignmentState.getAlignment(), alignmentState.getRealignedChildren(), readGroup);
				else
					consumer.addCloneOf(alignmentState.getAlignment(), readGroup);
			}
		}
	}
}
