/*
 * Runs match-list iterators in parallel over alignment regions or position collectors, while
 * bounding how many tasks are still pending. iterateRegions and iterateFromCollectors turn their
 * input into IterateTask callables and submit them to a completion service. awaitResults then
 * takes finished futures in completion order, updates progress, checks for stop, and calls allDone
 * on each result until at most minQueueSize tasks remain. All tasks share one stack of iterators
 * and borrow one per run.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.framework;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.iterator.MatchListIterator;
import com.zalvevio.api.genomics.base.algo.variation.iterator.MatchListIteratorRegion;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfoCollector;
import com.zalvevio.api.genomics.base.algo.variation.iterator.ResultMatchListIterator;
import com.zalvevio.api.genomics.base.algo.variation.iterator.SingleMatchListIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @param <E> the type of iterators being used.
 */
final class MinimumQueueSizeThreadedMatchListIterator<E extends SingleMatchListIterator> {

  private final int taskSize;
  private final boolean iterateEmptyRegions;
  /**
   * Returns futures as they finish, whatever their submit order.
   */
  private final CompletionService<IteratorResult> service;
  /**
   * Maps each pending future to its progress update; its size is the number of tasks awaitResults
   * has not yet collected.
   */
  private Map<Future<?>, ActivityUpdate> taskCompletionActivityUpdaters = new HashMap<>();
  private Integer splitPoint;

  /**
   * Initialize the threaded iterator.
   * @param taskSize the size of a task in bp
   * @param executor {@link ExecutorService} for the threads
   * @param iterateEmptyRegions flag indicating whether empty regions should/can be parallelized
   */
  MinimumQueueSizeThreadedMatchListIterator(int taskSize, ExecutorService executor, boolean iterateEmptyRegions) {
    this.taskSize = taskSize;
    this.iterateEmptyRegions = iterateEmptyRegions;
    this.service = new ExecutorCompletionService<>(executor);
  }

  MinimumQueueSizeThreadedMatchListIterator(int taskSize, ExecutorService executor) {
    this(taskSize, executor, true);
  }

  public void setSplitPoint(Integer splitPoint) {
    this.splitPoint = splitPoint;
  }

  /**
   * Runs one iteration with an iterator borrowed from the shared stack and pushes it back
   * afterwards. Stack.pop throws EmptyStackException on an empty stack, so the stack needs as many
   * iterators as tasks can run at once.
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

      E iterator = iteratorStack.pop();
      // A collector task ignores start, end and skipLastInsert.
      if (collector != null) {
        ((SingleMatchListIterator)iterator).iterateFromCollector(collector, NullActivity.INSTANCE);
      } else {
        iterator.iterate(start, end, skipLastInsert, NullActivity.INSTANCE);
      }
      // Iterators that produce no result yield null, which awaitResults skips.
      if (iterator instanceof ResultMatchListIterator) {
        result = ((ResultMatchListIterator)iterator).getResult();
      }
      iteratorStack.push(iterator);

      return result;
    }

  }

  interface ActivityUpdate {
    public void update() throws InterruptedException;
  }

  private <T extends MatchListIterator> void addTask(List<Callable<IteratorResult>> taskList, GlobalAlignment globalAlignment, int start, int end, boolean skipLastInsert, Stack<T> iterators){
    // Maps the base positions to alignment positions and gets the range of match indices that
    // intersect them; endMatch is then made exclusive.
    DoubleInt matchRange = globalAlignment.getIntersectingMatches(false,
        globalAlignment.getAlignmentPositionMain(false, start, true),
        globalAlignment.getAlignmentPositionMain(false, end, true));
    int startMatch = matchRange.n1;
    int endMatch;
    endMatch = matchRange.n2 + 1;
    // An empty range is skipped only when the alignment is linear and empty regions are not to be
    // iterated.
    if (startMatch > endMatch && !globalAlignment.isCircular() && !iterateEmptyRegions) {// check if intervals are empty
      return;// skip empty intervals
    }
    // A task with more than 100000 matches is halved while its span is over 200 bp, and only the
    // right half keeps the caller's skipLastInsert. Example: [0,1000) with 150000 matches becomes
    // [0,500) and [500,1000), and each half is checked again.
    if (endMatch - startMatch > 100000 && end - start > 200) {
      int mid = (start + end) / 2;
      addTask(taskList, globalAlignment, start, mid, true, iterators);
      addTask(taskList, globalAlignment, mid, end, skipLastInsert, iterators);
      return;
    }
    taskList.add(new IterateTask<>(start, end, skipLastInsert, null, iterators));
  }

  private void submitTasks(List<Callable<IteratorResult>> taskList, Activity activity) {
    int taskCount = taskList.size();
    // Counts finished tasks of this batch only, so progress runs from 1 to this batch's task
    // count.
    AtomicInteger completionCounter = new AtomicInteger(0);
    for (int i = 0; i < taskCount; i++) {
      Future<IteratorResult> future = service.submit(taskList.get(i));
      taskCompletionActivityUpdaters.put(future, () -> {
        activity.checkStop();
        activity.setProgress(completionCounter.incrementAndGet(), taskCount);
      });
    }
  }

  void awaitResults(int minQueueSize) throws InterruptedException, AlgoException {
    while (taskCompletionActivityUpdaters.size() > minQueueSize) {
      Future<IteratorResult> future;
      IteratorResult result;
      try {
        // take blocks until a task finishes. Its progress update runs before get, so a failed task
        // is still counted.
        future = service.take();
        taskCompletionActivityUpdaters.remove(future).update();
        result = future.get();
      } catch (ExecutionException e) {
        Throwable cause = e.getCause();
        // An OutOfMemoryError is rethrown unchanged; any other cause is wrapped in an
        // AlgoException.
        if (cause instanceof OutOfMemoryError)
          throw (OutOfMemoryError)cause;
        throw new AlgoException("Encountered an execution exception due to: '" + cause.getMessage() + "'", cause);
      }
      if (result != null)
        result.allDone();
    }
  }

  void iterateRegions(GlobalAlignment globalAlignment, List<MatchListIteratorRegion> regions, Stack<E> iterators, Activity activity) {
    // chopping up the alignments into tasks
    List<Callable<IteratorResult>> taskList = new ArrayList<>();
    for (MatchListIteratorRegion region : regions) {
      int start = region.getStart();
      int end = region.getEnd();
      boolean skipLastInsert = region.skipLastInsert();
      // With a split point, each region gives exactly two tasks, [0, splitPoint) and [splitPoint,
      // end), ignoring the region start and taskSize.
      if (splitPoint != null) {
        taskList.add(new IterateTask<>(0, splitPoint, true, null, iterators));
        taskList.add(new IterateTask<>(splitPoint, end, skipLastInsert, null, iterators));
        continue;
      }
      // Ceiling of the region length over taskSize, which must be positive; an empty region gives
      // no tasks.
      int regionTaskCount = (end - start + taskSize - 1) / taskSize;
      // Divide up the region to tasks
      int lastPos = start;
      for (int i = 0; i < regionTaskCount; i++) {
        // Each piece takes the remaining length divided by the pieces left, so piece sizes differ
        // by at most one. Example: [0,2500) with taskSize 1000 gives 3 tasks ending at 833, 1666
        // and 2500.
        int pos = lastPos + (end - lastPos) / (regionTaskCount - i);
        // Only the piece that reaches the region end keeps the region's skipLastInsert; every
        // inner piece passes true.
        addTask(taskList, globalAlignment, lastPos, pos, pos == end ? skipLastInsert: true, iterators);
        lastPos = pos;
      }
    }
    submitTasks(taskList, activity);
  }

  void iterateFromCollectors(List<PositionInfoCollector> collectors, Stack<E> iterators, Activity activity) {
    List<Callable<IteratorResult>> taskList = new ArrayList<>();
    for (PositionInfoCollector collector : collectors) {
      // One task per collector; the range arguments are unused for collector tasks.
      taskList.add(new IterateTask<>(0, 0, false, collector, iterators));
    }
    submitTasks(taskList, activity);
  }
}
