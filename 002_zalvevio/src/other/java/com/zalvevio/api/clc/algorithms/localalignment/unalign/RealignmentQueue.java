package com.zalvevio.api.clc.algorithms.localalignment.unalign;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;

import java.util.PriorityQueue;

/**
 * Queue for sorting realignments before writing them
 * to a MatchTrack.
 */
public final class RealignmentQueue {
    /* Feed MatchConsumer with matches that starts before this
       major coordinate minus MIN_FLUSH_DISTANCE. */
    private int flushLatch = 0;

    /* Match queue */
    private PriorityQueue<Realignment> matchQueue;

    /* The consumer */
    private MatchConsumer matchConsumer;

    /* The minimum distance between flushLatch and the lowest matchQueue element */
    private static final int MIN_FLUSH_DISTANCE = 250;

    /* The maximum size of the match queue */
    private static final int MAX_SORT_QUEUE_SIZE = 65536;

    public RealignmentQueue(MatchConsumer matchConsumer) {
        // MAX_SORT_QUEUE_SIZE is only the initial capacity here; the size limit is enforced in
        // flush.
        this.matchQueue = new PriorityQueue<Realignment>(MAX_SORT_QUEUE_SIZE, Realignment.getMainStartComparator());
        this.matchConsumer = matchConsumer;
    }

    public void offer(Realignment realignment) {
        matchQueue.offer(realignment);
        // flushLatch only grows and tracks the highest main start offered so far.
        flushLatch = Math.max(flushLatch, realignment.getMainStartPosition());
        flush();
    }

    public void finish() {
        // Integer.MAX_VALUE lets nearly every queued entry pass the test, so the queue empties.
        // The latch stays there, so each chromosome gets a new queue.
        flushLatch = Integer.MAX_VALUE;
        flush();
    }

    private void flush() {
        while (!matchQueue.isEmpty()) {
            Realignment minimum = matchQueue.peek();
            // The minimum is emitted once it is more than 250 behind the latch: with latch 1000,
            // starts below 750 go out. Above 65536 entries it is emitted anyway, so input more
            // than 250 out of order may leave the output unsorted.
            if ((minimum.getMainStartPosition() < flushLatch - MIN_FLUSH_DISTANCE) || matchQueue.size() > MAX_SORT_QUEUE_SIZE) {
                minimum.addToConsumer(matchConsumer);
                matchQueue.poll();
            } else {
                break;
            }
        }
    }

}
