/*
 * Realigns the matches of one or more match lists against a variant graph, one window at a time
 * along a single chromosome. Each pass of realign() picks a window start, then fills the window
 * from pending intervals, the variant tracklet and the primary cursors, widening it when a match
 * spans more than one step, and builds the graph. A second, trailing cursor per match list then
 * hands each match to a RealignWorker, which either forks a RealignTask or passes the match
 * through unchanged, and feeds the results to a ReadCloneTask in submission order. The fields
 * coveredEnd and limit are reset per window and narrowed by updateBounds; they decide which
 * matches are realigned in the current window. Construction and realign() must both run inside a
 * ForkJoinPool, and completed intervals are merged once all matches are consumed.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.algorithm.parameter.interpreters.LocalRealignmentAlgoParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;

public class LocalRealigner {

  private final LocalRealignmentAlgoParameters alignmentParameters;

  private final Activity activity;

  /**
   * Chromosome length, read once from the SymbolSource passed to the constructor.
   */
  private final int length;
  private final VariantTracklet tracklet;
  private final long variantCount;
  /**
   * Null whenever the tracklet is null or has zero variants, so every variant step returns early
   * in that case.
   */
  private final VariantTrackIterator variantCursor;

  private final MatchList[] matchLists;
  /**
   * These primary cursors feed matches into the window graph; altCursors walk the same lists again
   * and drive submission to the workers.
   */
  private final ScatteredAlignmentIterator[] cursors;
  private final ScatteredAlignmentIterator[] altCursors;
  private final long matchCount;
  private final long readCount;

  /**
   * Entries of realigners and workers are parallel to matchLists by index, one pair per list.
   */
  private final ReadCloneTask[] realigners;
  private final RealignWorker[] workers;

  private final ListIterator<SimpleInterval> intervalIterator;
  private final IoList<SimpleInterval> intervals;
  private final RealignWindow window;
  /**
   * Starts at 0 and is set only by growWindow, always to one third of the window width.
   */
  private int stepSize;
  /**
   * Largest end of any variant or match that crosses the window start in the current pass; matches
   * starting before it are passed through without realignment.
   */
  private int coveredEnd;
  /**
   * Smallest start minus one of any variant or match that crosses the window end;
   * Integer.MAX_VALUE means nothing crossed the end.
   */
  private int limit;

  /**
   * Static, so each pool thread lazily builds one VariantRealigner and keeps reusing it across
   * tasks and across LocalRealigner instances.
   */
  private static final ThreadLocal<VariantRealigner> workerState = new ThreadLocal<>();


  private boolean checkBounds;


  /**
   * In each TallyCounts, total counts every item consumed and first counts those that were
   * accepted or realigned.
   */
  private final TallyCounts skippedVariants;
  private final TallyCounts skippedMatches;
  private final TallyCounts realignedReads;
  private final TallyCounts startCounts;
  private final TallyCounts endCounts;

  /**
   * Time is subtracted at the start of realign() and added at the end, so repeated calls
   * accumulate the total.
   */
  private long elapsedMillis = 0;



  public LocalRealigner(final LocalRealignmentAlgoParameters alignmentParameters,
      final Activity activity,
      final SymbolSource chromosome, final VariantTracklet tracklet,
      final List<MatchList> matchLists, final List<MatchConsumer> matchConsumers,
      final IoList<SimpleInterval> pendingIntervals, final IoList<SimpleInterval> completedIntervals,
      final Integer capacity, final boolean checkBounds) {

    this.alignmentParameters = alignmentParameters;
    this.activity = activity;

    this.length = chromosome.getLength();
    // A tracklet with no variants is treated the same as a missing one.
    if (tracklet != null && tracklet.getVariantCount().intValue() != 0) {
      this.tracklet = tracklet;
      this.variantCount = tracklet.getVariantCount().intValue();
      this.variantCursor = new VariantTrackIterator(this.tracklet);
    } else {
      this.tracklet = null;
      this.variantCount = 0;
      this.variantCursor = null;
    }

    long matchCount = 0, readCount = 0;
    this.matchLists = new MatchList[matchLists.size()];
    this.cursors = new ScatteredAlignmentIterator[matchLists.size()];
    this.altCursors = new ScatteredAlignmentIterator[matchLists.size()];
    this.realigners = new ReadCloneTask[matchLists.size()];
    this.workers = new RealignWorker[matchLists.size()];
    for (int c = 0; c < matchLists.size(); c++) {
      final MatchList matchList = matchLists.get(c);
      this.matchLists[c] = matchList;
      this.cursors[c] = new ScatteredAlignmentIterator(matchList,
          alignmentParameters.isRealignUnalignedEndsEnabled());
      this.altCursors[c] = new ScatteredAlignmentIterator(matchList,
          alignmentParameters.isRealignUnalignedEndsEnabled());
      // matchConsumers may be null; otherwise it is indexed in step with matchLists, so it needs
      // at least as many entries.
      final MatchConsumer matchConsumer = matchConsumers == null ? null : matchConsumers.get(c);
      this.realigners[c] = new ReadCloneTask(matchList, matchConsumer);
      // RealignWorker reads ForkJoinTask.getPool(), which is null outside a fork-join computation,
      // so this constructor must itself run inside a pool task.
      this.workers[c] = new RealignWorker(this.realigners[c]);
      matchCount += matchLists.get(c).getMatchCount();
      readCount += matchLists.get(c).getReadCount();
    }


    this.matchCount = matchCount;
    this.readCount = readCount;

    // A null pendingIntervals list means the windows are not restricted to intervals, and the
    // window is told so through its last argument.
    this.intervalIterator =  pendingIntervals == null
        ? null : pendingIntervals.listIterator();
    this.intervals = completedIntervals;

    // default window width when no capacity is given
    final int initialCapacity = capacity != null
        ? capacity.intValue() * 3 : 128;
    // For example, a capacity of 40 requests a width of 120, which getCapacity turns back into 40.
    this.window = new RealignWindow(initialCapacity, alignmentParameters.getMaxExtrinsicVariantLength(),
        chromosome, pendingIntervals != null);
    this.checkBounds = checkBounds;

    this.skippedVariants = new TallyCounts();
    this.skippedMatches = new TallyCounts();
    this.realignedReads = new TallyCounts();
    this.startCounts = new TallyCounts();
    this.endCounts = new TallyCounts();
  }


  public int getCapacity() {
    // Inverse of the constructor's times three, so it reflects any growth made by growWindow.
    return window.getWidth() / 3;
  }


  public int getLength() {
    return length;
  }


  public long getVariantCount() {
    return variantCount;
  }


  public long getMatchCount() {
    return matchCount;
  }


  public long getReadCount() {
    return readCount;
  }


  public RealignWindow getWindow() {
    return window;
  }


  public TallyCounts getSkippedVariants() {
    return skippedVariants;
  }


  public TallyCounts getSkippedMatches() {
    return skippedMatches;
  }


  public TallyCounts getRealignedReads() {
    return realignedReads;
  }


  public TallyCounts getStartCounts() {
    return startCounts;
  }


  public TallyCounts getEndCounts() {
    return endCounts;
  }


  public long getElapsedMillis() {
    return this.elapsedMillis;
  }


  public IoList<SimpleInterval> getIntervals() {
    return intervals;
  }


  public void realign() throws InterruptedException, ExecutionException {
    this.elapsedMillis -= System.currentTimeMillis();

    // Workers fork tasks and use tryUnfork and join, which need the calling thread to belong to a
    // fork-join pool.
    if (!ForkJoinTask.inForkJoinPool()) {
      throw new RuntimeException("Must run in ForkJoinPool!");
    }

    // The loop ends only when every trailing cursor is drained, meaning every match has been
    // submitted to a worker.
    while (!isExhausted()) {
      // check for cancellation
      activity.checkStop();
      activity.setProgress(totalProgress(), Math.max(1, matchCount));

      // advance to next set of matches
      final int start = computeNextStart();
      // Both cursor sets skip ahead so the items before the new start are not revisited; what
      // skipTo does with them is up to ScatteredAlignmentIterator.
      for (final ScatteredAlignmentIterator cursor : cursors) {
        cursor.skipTo(start);
      }
      for (final ScatteredAlignmentIterator cursor : altCursors) {
        cursor.skipTo(start);
      }

      // realign reads into variant graph data structure
      window.moveTo(start);
      // Both bounds start neutral and are narrowed only by items that cross the window edges
      // during the processing steps below.
      this.coveredEnd = Integer.MIN_VALUE;
      this.limit = Integer.MAX_VALUE;
      // add intervals, variants and matches that fall into the window
      this.skipIntervals();
      this.processVariants();
      this.processCursors();
      window.buildGraph();

      // With no item crossing the window end, half a step is still held back unless the window
      // reaches the reference end. Example: end 3000 and stepSize 1000 give limit 2500.
      if (this.limit == Integer.MAX_VALUE) {
        if (window.getEnd() < window.getReferenceLength()) {
          this.limit = window.getEnd()
              -  this.stepSize / 2;
        }
      } else {
        // A crossing item pulls limit back by half a step, but never below start plus two steps.
        // Example: start 1000, step 1000 and a crossing start of 2800 give limit 2799, then 2299,
        // then max(2299, 3000) = 3000.
        this.limit -= this.stepSize / 2;
        this.limit = Math.max(this.limit,
            this.window.getStart()
                + 2 * this.stepSize);
      }


      // realign reads using variant graph
      this.realignReads();

      // eliminate realigned intervals
      final int coveredEnd = Math.min(window.getEnd(), this.limit);
      this.window.recordRealigned(this.intervals, coveredEnd);
    }


    // flush all work queues
    if (variantCursor != null) {
      this.variantCursor.close();
    }
    // Closes the cursors and drains each worker before flushing its ReadCloneTask, so no forked
    // task is still running when the clone task finishes.
    for (int c = 0; c < matchLists.length; c++) {
      this.cursors[c].close();
      this.altCursors[c].close();
      this.workers[c].finish();
      this.realigners[c].finish();
    }

    // merge overlapping regions
    this.intervals.sort(Interval.START_POS_COMPARATOR);
    // Neighbours merge when they touch or overlap, and c is stepped back so the merged interval is
    // checked against the next one. Example: [10,20], [15,30], [25,40] becomes [10,30] and then
    // [10,40]; [10,20] followed by [21,25] stays apart.
    for (int c = 0; c < this.intervals.size() - 1; c++) {
      final SimpleInterval current = this.intervals.get(c);
      final SimpleInterval next = this.intervals.get(c + 1);
      if (current.getLastPos().getMax() >= next.getFirstPos().getMin()) {
        final int start = current.getFirstPos().getMin();
        final int end = Math.max(current.getLastPos().getMax(), next.getLastPos()
            .getMax());

        this.intervals.set(c, new SimpleInterval(start, end));
        this.intervals.remove(c + 1);
        --c;
      }
    }

    this.elapsedMillis += System.currentTimeMillis();
  }

  private boolean isExhausted() {
    // Only the trailing cursors are checked, since they are the last stage to consume each match.
    for (final ScatteredAlignmentIterator cursor : altCursors) {
      if (cursor.hasNext()) {
        return false;
      }
    }

    return true;
  }


  /**
   * Sums the next index of each trailing cursor, giving the number of matches already handed to
   * workers, which realign() reports against matchCount.
   */
  private long totalProgress() {
    long progress = 0;
    for (final ScatteredAlignmentIterator cursor : altCursors) {
      progress += cursor.getNextIndex();
    }
    return progress;
  }


  private int computeNextStart() {

    // calculate next start from last processed position
    int start = 0;
    // Stays 0 until the window holds any items, so the first window starts at the first match,
    // clamped to at least 0.
    if (window.getItemCount() > 0) {
      start = window.getStart() + this.stepSize;
    }

    // calculate next start from first unprocessed match
    int firstMatchStart = Integer.MAX_VALUE;
    for (final ScatteredAlignmentIterator cursor : cursors) {
      firstMatchStart = Math.min(firstMatchStart,
          cursor.hasNext()
              ? cursor.peek().getMainStartWithPrefix()
              : Integer.MAX_VALUE);
    }
    for (final ScatteredAlignmentIterator cursor : altCursors) {
      firstMatchStart = Math.min(firstMatchStart,
          cursor.hasNext()
              ? cursor.peek().getMainStartWithPrefix()
              : Integer.MAX_VALUE);
    }
    // Starts half a step before the earliest pending match across both cursor sets, but never
    // moves backwards. Example: a window start of 1000, step 1000 and first match at 5000 give
    // max(2000, 4500) = 4500.
    if (firstMatchStart < Integer.MAX_VALUE) {
      start = Math.max(start, firstMatchStart
          - (int) (0.5 * stepSize));
    }

    // calculate next start from intervals
    if (this.intervalIterator != null && window.getItemCount() > 0) {
      // the current start is kept while an interval overlaps the rest of the window
      final boolean overlapping = start < window.getEnd()
          && window.overlapsInterval(start, window.getEnd());
      // With no interval overlapping the rest of the window, the next window jumps to two and a
      // half steps before the next pending interval, or to the end if none remain. Example: an
      // interval at 10000 with step 1000 gives max(4500, 7500) = 7500.
      if (!overlapping) {
        if (!intervalIterator.hasNext()) {
          start = Integer.MAX_VALUE;
        } else {
          int firstIntervalStart = intervalIterator.next().getFirstPos().getMin();
          // Puts the peeked interval back so that skipIntervals still sees it.
          intervalIterator.previous();
          start = Math.max(start, firstIntervalStart
              - (int) (2.5 * stepSize));
        }
      }
    }

    // The result never exceeds the last reference position, including when start was set to
    // Integer.MAX_VALUE.
    return Math.min(start, window.getReferenceLength() - 1);
  }


  private boolean growWindow(final AlignmentState match) {
    // The span includes the prefix and suffix, so clipped ends count toward the width.
    final int delta = match.getMainEndWithSuffix()
        - match.getMainStartWithPrefix();
    if (delta <= stepSize) {
      return false;
    }


    // Requests at least three times the span, so the new step fits the match. Example: a span of
    // 500 with stepSize 300 requests width 1500, giving a step of about 500.
    this.window.ensureWidth(3 * delta);
    this.stepSize = window.getWidth() / 3;
    return true;
  }



  private void skipIntervals() {
    // add pending intervals that overlap the window
    if (intervalIterator == null) {
      return;
    }

    // Intervals ending at or before the window start are consumed and dropped. Intervals starting
    // at or after the window end are put back untouched. Intervals crossing the end are added and
    // also put back, so the next window sees them again.
    while (intervalIterator.hasNext()) {

      final SimpleInterval interval = intervalIterator.next();
      final int start = interval.getFirstPos().getMin();
      final int end = interval.getLastPos().getMax();

      // check for out-of-range intervals
      if (end <= window.getStart()) {
        continue; // interval irrelevant
      } else if (start >= window.getEnd()) {
        intervalIterator.previous(); // return interval for later
        break; // no more relevant intervals
      }
      this.window.addInterval(interval);

      // check for intervals ending inside the window
      if (end < window.getEnd()) {
        continue;
      }

      // interval extends past the window
      intervalIterator.previous(); // return interval for later
      break;
    }
  }


  private void processVariants() {
    if (variantCursor == null) {
      return;
    }

    while (variantCursor.hasNext()) {

      final Variant vcfVariant = this.variantCursor.peek();
      // The alteration is widened by one position on each side before any length or range test.
      int start = vcfVariant.getSequenceAlteration().getStart() - 1;
      int end = vcfVariant
          .getSequenceAlteration().getEnd() + 1;

      // do not attempt to incorporate large variants
      if ((end - start) > this.alignmentParameters.getMaxExtrinsicVariantLength()) {
        variantCursor.next();
        skippedVariants.incrementTotal();
        continue;
      }

      // check for out-of-range variants
      if (window.isBounded()
          && window.getReferenceLength() < end) {
        variantCursor.next();
        skippedVariants.incrementTotal();
        continue;
      }

      // update realignment bounds for in-range variants
      this.updateBounds(start, end);
      if (start < window.getStart()) {
        variantCursor.next();
        skippedVariants.incrementTotal();
        continue;
      } else if (end > window.getEnd()) {
        // A variant that ends past the window is left unconsumed and is reconsidered in the next
        // window or after growth.
        break;
      }

      // try to incorporate variant into graph
      variantCursor.next();
      skippedVariants.incrementTotal();
      if (window.addVariant(vcfVariant)) {
        skippedVariants.incrementFirst();
      }
    }
  }


  private void processCursors() {
    boolean hadGrowth = true;
    // Growth triggered by one cursor can let matches fit that other cursors broke on earlier, so
    // every cursor is rescanned until a full sweep causes no growth.
    while (hadGrowth) {
      hadGrowth = false;
      for (final ScatteredAlignmentIterator cursor : cursors) {
        hadGrowth |= processCursor(cursor);
      }
    }
  }


  private boolean processCursor(final ScatteredAlignmentIterator cursor) {
    boolean hadGrowth = false;
    while (cursor.hasNext()) {

      // skip matches not suitable for realignment
      final AlignmentState match = cursor.peek();
      if (!isRealignable(match)) {
        cursor.next();
        skippedMatches.incrementTotal();
        continue;
      }

      // update realignment bounds and skip matches starting before the window
      this.updateBounds(match.getAdjustedMainStart(), match.getMainEndPosition());
      if (match.getAdjustedMainStart() < window.getStart()) {
        cursor.next();
        skippedMatches.incrementTotal();
        continue;
      }

      // check for growth
      if (growWindow(match)) {
        // The wider window may now cover more intervals and variants, so those are loaded again.
        // limit is reset because earlier crossings were measured against the old window end.
        hadGrowth = true;
        this.skipIntervals();
        this.processVariants();
        this.limit = Integer.MAX_VALUE;
        this.updateBounds(match.getAdjustedMainStart(), match.getMainEndPosition());
      }

      // try to incorporate match into graph
      if (match.getMainEndPosition() > window.getEnd()) {
        // A match ending past the window stays at the cursor head, which ends this cursor's scan
        // for now.
        break;
      }
      cursor.next();
      skippedMatches.incrementTotal();
      window.addMatch(match);
      skippedMatches.incrementFirst();
    }

    return hadGrowth;
  }


  private void updateBounds(final int start,
      final int end) {
    // extend covered window
    if (start < window.getStart()
        && window.getStart() < end) {
      this.coveredEnd = Math.max(this.coveredEnd, end);
    }

    // expand unstable window
    if (start < window.getEnd()
        && window.getEnd() < end) {
      // Example: an item spanning 2800 to 3200 against a window end of 3000 lowers limit to 2799.
      this.limit = Math.min(this.limit, start - 1);
    }
  }


  private void realignReads() throws InterruptedException, ExecutionException {
    for (int c = 0; c < matchLists.length; c++) {
      // locate all realigned reads across all matches
      final ScatteredAlignmentIterator cursor = altCursors[c];
      final ReadCloneTask clone = this.realigners[c];
      final RealignWorker worker = this.workers[c];
      // Matches are taken in order and stop at the first one that is neither passed through nor
      // realignable here, so submission order follows cursor order.
      while (cursor.hasNext()) {

        // check for reads to realign
        final AlignmentState match = cursor.peek();
        // Matches that cannot be realigned, or that overlap something cut off at the window start,
        // are still submitted with force false, so they reach the consumer unchanged and in order.
        if (!isRealignable(match)
            || match.getAdjustedMainStart() < this.coveredEnd) {
          cursor.next();
          this.realignedReads.incrementTotal();
          worker.submit(match, false);
          continue;
        } else if (match.getAdjustedMainStart() < window.getStart()) {
          cursor.next();
          this.realignedReads.incrementTotal();
          worker.submit(match, false);
          continue;
        } else if (match.getMainEndWithSuffix() <= limit
            && match.getMainEndWithSuffix() <= window.getEnd()) {
          cursor.next();
          this.realignedReads.incrementTotal();
          this.realignedReads.incrementFirst();
          worker.submit(match, true);
          continue;
        }

        break;
      }

      // flush remaining work
      worker.finish();
      clone.flush(false);
    }
  }


  private boolean isRealignable(final AlignmentState match) {
    // check for long-read matches
    if ((match.getMainEndPosition() - match.getMainStartPosition()) > 0x2aaaa) {
      return false;
    }

    // check for out-of-range matches
    if (match.getMainEndPosition() > window.getReferenceLength()) {
      return false;
    }

    // check for truncated left edges
    if (match.getMainStartPosition() == 0
        && match.getMatchStartOffset() > 0) {
      return false;
    }

    // check for truncated right edges
    return match.getMainEndPosition() != window.getReferenceLength()
        || match.getMatchEndOffset() <= 0;
  }


  private class RealignTask extends RecursiveAction {

    private AlignmentState match;


    public RealignTask() {
      super();
    }


    @Override
    public void reinitialize() {
      // Clearing the match lets drainDone return the task to the idle stack for reuse.
      super.reinitialize();
      this.match = null;
    }


    public AlignmentState getMatch() {
      return match;
    }


    public void setMatch(final AlignmentState match) {
      this.match = match;
    }


    @Override
    protected void compute() {
      // The thread-local realigner is built with this instance's parameters only on the first task
      // a thread runs.
      VariantRealigner loom = workerState.get();
      if (loom == null) {
        loom = new VariantRealigner(
            alignmentParameters.isForceVariantsEnabled(),
            alignmentParameters.allowInsertionMismatches());
        workerState.set(loom);
      }
      loom.realign(match, window, checkBounds);
    }
  }


  private class RealignWorker {

    private final ForkJoinPool pool;
    private final int parallelism;
    private final ReadCloneTask realigner;
    /**
     * pending keeps tasks in submission order; idle is a stack of reinitialized tasks waiting for
     * reuse.
     */
    private final Deque<RealignTask> pending;
    private final Deque<RealignTask> idle;


    public RealignWorker(final ReadCloneTask realigner) {
      this.pool = ForkJoinTask.getPool();
      this.parallelism = pool.getParallelism();
      this.realigner = realigner;
      this.pending = new ArrayDeque<>();
      this.idle = new ArrayDeque<>();
    }


    public void submit(final AlignmentState match, final boolean force)
        throws InterruptedException, ExecutionException {

      // submit task to pool
      RealignTask task;
      if (this.idle.isEmpty()) {
        task = new RealignTask();
      } else {
        task = this.idle.pop();
      }
      task.setMatch(match);
      this.pending.offer(task);
      // A task that is not forced is cancelled at once, which counts as done, so drainDone
      // forwards its match without running compute.
      if (force) {
        task.fork();
      } else {
        task.cancel(false);
      }
      this.drainDone();

      // control concurrency
      if (this.pending.size() > 2 * parallelism) {
        this.joinOldest();
      }

      // update realigner
      this.drainDone();
    }


    private void joinOldest() {
      // Assumes pending is not empty; both callers ensure this.
      final RealignTask oldestTask = this.pending.peek();
      if (!oldestTask.isDone()) {
        // If the task was still queued on this thread it is taken back, marked cancelled so it
        // counts as done, and computed inline; otherwise the call waits for it.
        if (oldestTask.tryUnfork()) {
          oldestTask.cancel(false);
          oldestTask.compute();
        } else {
          oldestTask.join();
        }
      }
    }


    private void drainDone() {
      // add completed tasks to realigner
      while (!this.pending.isEmpty()) {
        final RealignTask task = this.pending.peek();
        if (task.isDone() || task.isCancelled()) {
          this.pending.poll();
          final AlignmentState realignment = task.getMatch();
          // Per-match statistics are read from the AlignmentState after realignment (or unchanged,
          // for pass-through) and added into the shared start and end tallies.
          startCounts.addToTotal(realignment.getChildCount());
          startCounts.addToFirst(realignment.countMarkedChildren());
          startCounts.addToSecond(realignment.countReplacedChildren());
          endCounts.addToTotal(realignment.countTrimmedEdges());
          endCounts.addToFirst(realignment.countFlaggedBoundaries());
          endCounts.addToSecond(realignment.countFlaggedBoundariesB());
          this.realigner.add(realignment);
          task.reinitialize();
          this.idle.push(task);
        } else {
          break;
        }
      }
    }


    public void finish() throws InterruptedException, ExecutionException {
      // wait for all reads to finish
      while (!this.pending.isEmpty()) {
        this.joinOldest();
        this.drainDone();
      }
    }
  }
}
