package com.zalvevio.api.clc.algorithms.localalignment.unalign;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;

import java.util.PriorityQueue;

public final class RealignmentQueue {
  private static final int MAX_SORT_QUEUE_SIZE = 65536;
  private static final int MIN_FLUSH_DISTANCE = 250;

  private int flushLatch;
  private PriorityQueue<Realignment> matchQueue;
  private MatchConsumer matchConsumer;

  public RealignmentQueue(MatchConsumer consumer) {
    this.flushLatch = 0;
    // allocate a queue - first item is the one with the smallest value
    this.matchQueue = new PriorityQueue<Realignment>(MAX_SORT_QUEUE_SIZE, Realignment.getMainStartComparator());
    this.matchConsumer = consumer;
  }

  public void offer(Realignment bm) {
    this.matchQueue.offer(bm);
    // The latch is the highest main start seen so far and only grows until finish.
    flushLatch = Math.max(flushLatch, bm.getMainStartPosition());
    flush();
  }

  public void finish() {
    // Raising the latch releases every remaining item whose start is below Integer.MAX_VALUE -
    // 250.
    flushLatch = Integer.MAX_VALUE;
    flush();
  }

  private void flush() {
    // there are items in the queue
    while (!this.matchQueue.isEmpty()) {
      // the first item is the smallest one because of the comparator
      Realignment bm = this.matchQueue.peek();
      // Items are held back while their start is within 250 of the latch and the queue holds at
      // most 65536. For example, latch 1000 releases starts below 750. Output stays in main start
      // order as long as input arrives no more than 250 out of order. An overfull queue forces
      // output regardless.
      if (bm.getMainStartPosition() >= flushLatch - MIN_FLUSH_DISTANCE && this.matchQueue.size() <= MAX_SORT_QUEUE_SIZE) {
        break;
      }
      // The item is handed to the consumer before it is removed, so it stays queued if
      // addToConsumer throws.
      bm.addToConsumer(matchConsumer);
      this.matchQueue.poll();
    }
  }
}
