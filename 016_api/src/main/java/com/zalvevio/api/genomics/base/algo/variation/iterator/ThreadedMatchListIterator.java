/*
 * Splits iteration of a match list into tasks and runs them on a shared ExecutorService.
 * iterateRegions cuts each region into pieces of about taskSize positions, or into two pieces
 * around a fixed split point. addTask then halves any piece that spans very many matches.
 * executeFromList submits all tasks, takes them in completion order, calls allDone on each result
 * and reports progress. Each task borrows a worker iterator from the shared stack, runs it with
 * NullActivity and pushes it back; iterateFromCollectors makes one task per collector instead.
 */
package com.zalvevio.api.genomics.base.algo.variation.iterator;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;

public class ThreadedMatchListIterator<E extends SingleMatchListIterator> implements MultiMatchListIterator {
  /**
   * Supplies the global alignment that addTask uses to count the matches inside a piece.
   */
  private MatchList cluster;
  /**
   * Worker iterators shared by all tasks; it must hold at least as many as can run at once, since
   * popping an empty Stack throws EmptyStackException.
   */
  private Stack<E> iterators;
  /**
   * Target piece length; it must be positive because iterateRegions divides by it.
   */
  private int taskSize;
  private ExecutorService executor = null;
  /**
   * When false, addTask drops pieces whose match range is inverted, unless the alignment is
   * circular.
   */
  private final boolean iterateEmptyRegions;
  /**
   * When non-null, iterateRegions ignores taskSize and each region's start.
   */
  private Integer splitPoint;

  public ThreadedMatchListIterator(MatchList matchList, Stack<E> iterators, int taskSize, ExecutorService executor, boolean iterateEmptyRegions) {
    this.cluster = matchList;
    this.iterators = iterators;
    this.taskSize = taskSize;
    this.executor = executor;
    this.iterateEmptyRegions = iterateEmptyRegions;
  }

  /**
   * Defaults to iterating empty regions.
   */
  public ThreadedMatchListIterator(MatchList clusterReads, Stack<E> iterators, int taskSize, ExecutorService executor) {
    this(clusterReads, iterators, taskSize, executor, true);
  }

  /**
   * Passing null restores splitting by taskSize.
   */
  public void setSplitPoint(Integer splitPoint) {
    this.splitPoint = splitPoint;
  }

  /**
   * One unit of work: either a start/end range, or, when collector is non-null, a collector to run
   * from, in which case the range fields are unused.
   */
  private static class IterateTask<E extends MatchListIterator> implements Callable<IteratorResult> {
    private int start;
    private int end;
    private boolean skipLastInsert;
    private PositionInfoCollector collector;
    private Stack<E> iteratorStack;

    public IterateTask(int start, int end, boolean skipLastInsert, PositionInfoCollector collector, Stack<E> iteratorStack) {
      this.start = start;
      this.end = end;
      this.skipLastInsert = skipLastInsert;
      this.collector = collector;
      this.iteratorStack = iteratorStack;
    }

    @Override
    public IteratorResult call() throws Exception {
      IteratorResult result = null;
      // Stack methods are synchronized, so concurrent tasks each pop a different iterator.
      E iterator = this.iteratorStack.pop();
      if (this.collector != null) {
        // The cast holds because the outer class bounds its stack's element type to
        // SingleMatchListIterator.
        SingleMatchListIterator singleIterator = (SingleMatchListIterator) iterator;
        singleIterator.iterateFromCollector(this.collector, NullActivity.INSTANCE);
      } else {
        iterator.iterate(this.start, this.end, this.skipLastInsert, NullActivity.INSTANCE);
      }
      // Only ResultMatchListIterator workers yield a result; for others it stays null, and
      // executeFromList skips it.
      if (iterator instanceof ResultMatchListIterator) {
        ResultMatchListIterator resultIterator = (ResultMatchListIterator) iterator;
        result = resultIterator.getResult();
      }
      // Returns the worker so that later tasks can reuse it.
      this.iteratorStack.push(iterator);
      return result;
    }
  }

  /**
   * Adds a task for start to end. Both ends are mapped with getAlignmentPositionMain, and the
   * intersecting matches are looked up. A piece with more than 100000 matches and more than 200
   * positions is halved recursively.
   */
  private <T extends MatchListIterator> void addTask(GlobalAlignment globalAlignment, List<Callable<IteratorResult>> taskList, int start, int end, boolean skipLastInsert, Stack<T> iterators) {
    DoubleInt matchRange = globalAlignment.getIntersectingMatches(false, globalAlignment.getAlignmentPositionMain(false, start, true), globalAlignment.getAlignmentPositionMain(false, end, true));
    int startMatch = matchRange.n1;
    // n2 is made exclusive, so endMatch - startMatch is the match count.
    int endMatch = matchRange.n2 + 1;
    if (startMatch <= endMatch || globalAlignment.isCircular() || this.iterateEmptyRegions) {
      // Example: 250000 matches over positions 0 to 1000 give 0 to 500 and 500 to 1000, and each
      // half is checked again.
      if (endMatch - startMatch > 100000 && end - start > 200) {
        int mid = (start + end) / 2;
        // The left half always skips its last insert, and the right half inherits the caller's
        // flag, matching how iterateRegions flags inner pieces.
        this.addTask(globalAlignment, taskList, start, mid, true, iterators);
        this.addTask(globalAlignment, taskList, mid, end, skipLastInsert, iterators);
      } else {
        taskList.add(new IterateTask<T>(start, end, skipLastInsert, null, iterators));
      }
    }
  }

  /**
   * Submits every task first, then waits for each in completion order. An empty list sets no
   * progress.
   */
  private void executeFromList(List<Callable<IteratorResult>> taskList, Activity activity) throws InterruptedException, AlgoException {
    int i;
    int taskCount = taskList.size();
    // A fresh completion service per call, so take only returns this call's tasks.
    CompletionService<IteratorResult> service = new ExecutorCompletionService<IteratorResult>(this.executor);
    for (i = 0; i < taskCount; ++i) {
      service.submit(taskList.get(i));
    }
    for (i = 0; i < taskCount; ++i) {
      IteratorResult result;
      try {
        result = service.take().get();
      } catch (ExecutionException e) {
        Throwable cause = e.getCause();
        if (cause instanceof OutOfMemoryError) {
          throw (OutOfMemoryError) cause;
        }
        throw new AlgoException("Encountered an execution exception due to: '" + cause.getMessage() + "'", cause);
      }
      // allDone runs on the calling thread, one result at a time.
      if (result != null) result.allDone();
      // Stop requests are seen only between completed tasks; tasks already submitted are not
      // cancelled here.
      activity.checkStop();
      // Example: after 3 of 4 tasks, progress is 0.75.
      activity.setProgress((double) (i + 1) / (double) taskCount);
    }
  }

  @Override
  public void iterateRegions(List<MatchListIteratorRegion> regions, Activity activity) throws InterruptedException, AlgoException {
    // Fetched once and shared by every addTask call.
    GlobalAlignment globalAlignment = this.cluster.getGlobalAlignment();
    List<Callable<IteratorResult>> taskList = new ArrayList<Callable<IteratorResult>>();

    for (MatchListIteratorRegion region: regions) {
      int start = region.getStart();
      int end = region.getEnd();
      boolean skipLastInsert = region.skipLastInsert();

      // With a split point, each region gives exactly two tasks, 0 to splitPoint and splitPoint to
      // end, with no halving or empty-piece filtering.
      if (this.splitPoint != null) {
        taskList.add(new IterateTask<E>(0, this.splitPoint, true, null, this.iterators));
        taskList.add(new IterateTask<E>(this.splitPoint, end, skipLastInsert, null, this.iterators));
      } else {
        // Ceiling division: with start 0, end 2500 and taskSize 1000, this gives 3 tasks. If end
        // <= start, the count is at most 0 and the region adds nothing.
        int taskCount = (end - start + this.taskSize - 1) / this.taskSize;
        int lastPos = start;

        for (int i = 0; i < taskCount; ++i) {
          // Spreads the remaining length evenly: for 0 to 2500 in 3 tasks, the cuts fall at 833,
          // 1666 and 2500, so the last piece ends exactly at end.
          int pos = lastPos + (end - lastPos) / (taskCount - i);
          // Inner pieces always skip the last insert; only the piece ending at end uses the
          // region's flag.
          this.addTask(globalAlignment, taskList, lastPos, pos, (pos == end) ? skipLastInsert : true, this.iterators);
          lastPos = pos;
        }
      }
    }

    // All regions' tasks run as one batch, so progress covers the whole list.
    this.executeFromList(taskList, activity);
  }

  /**
   * Single-region form of iterateRegions.
   */
  @Override
  public void iterate(int start, int end, boolean skipLastInsert, Activity activity) throws InterruptedException, AlgoException {
    this.iterateRegions(Collections.<MatchListIteratorRegion>singletonList(new MatchListIteratorRegionImpl(start, end, skipLastInsert)), activity);
  }

  @Override
  public void iterateFromCollectors(List<PositionInfoCollector> collectors, Activity activity) throws InterruptedException, AlgoException {
    List<Callable<IteratorResult>> taskList = new ArrayList<Callable<IteratorResult>>();

    for (PositionInfoCollector collector: collectors) {
      // The range arguments are unused because the collector is set.
      taskList.add(new IterateTask<E>(0, 0, false, collector, this.iterators));
    }
    this.executeFromList(taskList, activity);
  }
}
