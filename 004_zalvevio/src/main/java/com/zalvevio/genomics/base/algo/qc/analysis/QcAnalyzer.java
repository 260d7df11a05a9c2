/*
 * Drives QC over a set of sequence lists, feeding reads in batches of up to BATCH_SIZE to four
 * analysis tasks that all read one shared batch list. Each loop iteration copies the prefetched
 * records into that list, submits all four tasks, and prefetches the next batch on the calling
 * thread while they run. It then waits for all four tasks before touching the list again. Each
 * task keeps its own counters across batches. After the input is exhausted, buildResult() asks
 * each task for its summary, building basic first because the k-mer analysis depends on it. The
 * accumulated state means one analyzer should be run only once.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An encapsulation of the QC analysis algorithm.
 */
public class QcAnalyzer {

  private final List<SequenceList> sequenceLists;

  private final int maxSequenceLength;

  private final long sequenceCount;

  private long processedBases;

  private final int maxReadLength;

  /**
   * Every task holds a reference to this same list, so it is changed in place and never replaced.
   */
  private final List<SequenceRecord> batch;

  private final BasicAnalysisTask basicTask;

  private QualityAnalysisTask qualityTask;

  public static final int BATCH_SIZE = 10000;

  private KmerAnalysisTask kmerTask;

  private DuplSeqAnalysisTask duplSeqTask;

  /**
   * Constructor.
   *
   * @param sequenceLists the list of sequence lists
   * @param kmerLength the length of a Kmer
   * @param duplMaxEntries the maximum amount of entries
   * @param duplReadLength the length of the sequence
   */
  public QcAnalyzer(
      List<SequenceList> sequenceLists, int kmerLength, int duplMaxEntries, int duplReadLength) {

    // store properties
    this.sequenceLists = sequenceLists;
    this.processedBases = 0;
    long sequenceCount = 0;
    int maxSequenceLength = 0;
    for (SequenceList sl : sequenceLists) {
      // The loop computes the longest sequence across all lists and the total sequence count,
      // which drive array sizes and the progress ratio.
      maxSequenceLength = Math.max(maxSequenceLength, sl.getStatistics().getMaxSequenceLength());
      sequenceCount += sl.size();
    }
    this.maxSequenceLength = maxSequenceLength;
    this.sequenceCount = sequenceCount;

    // create batch and tasks
    this.maxReadLength = Math.min(BATCH_SIZE, this.maxSequenceLength);
    this.batch = new ArrayList<>(BATCH_SIZE);
    this.basicTask = new BasicAnalysisTask(batch, maxReadLength);
    // The quality task is sized by maxSequenceLength, which is never smaller than the
    // maxReadLength that the records are truncated to.
    this.qualityTask = new QualityAnalysisTask(batch, this.maxSequenceLength);
    this.kmerTask = new KmerAnalysisTask(batch, maxReadLength, kmerLength);
    // The duplicate task truncates its keys independently, to duplReadLength.
    this.duplSeqTask = new DuplSeqAnalysisTask(batch, duplReadLength, duplMaxEntries, sequenceCount);
  }

  public long getProcessedBases() {
    return processedBases;
  }

  public long getSequenceCount() {
    return sequenceCount;
  }

  /**
   * Analyze the sequences in this collection. This method will create a single-threaded
   * {@link java.util.concurrent.ExecutorService} and use this service to power computation.
   *
   * @param activity the {@link com.zalvevio.api.base.process.Activity} instance to report progress to
   * @return Analysis results
   * @throws AlgoException if any error occurs during analysis
   * @throws InterruptedException if the computation is interrupted
   */
  public QcAnalysisResult analyze(Activity activity) throws AlgoException, InterruptedException {

    // With a single thread, the four tasks run one after another, but still overlap with batch
    // prefetching on the calling thread.
    ExecutorService consumers = Executors.newFixedThreadPool(1);
    try {
      return analyzeWith(consumers, activity);
    } finally {
      // shutdownNow also interrupts any task still running if the analysis exits early.
      consumers.shutdownNow();
    }
  }

  /**
   * Analyze the sequences in this collection.
   *
   * @param executorService the executor service to use
   * @param activity the {@link com.zalvevio.api.base.process.Activity} instance to report progress to
   * @return Analysis results
   * @throws AlgoException if any error occurs during analysis
   * @throws InterruptedException if the computation is interrupted
   */
  public QcAnalysisResult analyzeWith(ExecutorService executorService, Activity activity) throws AlgoException, InterruptedException {

    List<Callable<Integer>> analysisTasks = createTasks();

    CompletionService<Integer> completionService = new ExecutorCompletionService<>(executorService);

    List<SequenceRecord> nextBatch = new ArrayList<>(BATCH_SIZE);
    Iterator<BasicSequence> i = sequenceIterator(sequenceLists);

    long processedBasesSoFar = 0;
    try {
      // The first pass runs the tasks on an empty batch while loading the first real batch. The
      // loop keeps going until the iterator is exhausted and no prefetched records are left.
      while (i.hasNext() || !nextBatch.isEmpty()) {
        replaceBatch(batch, nextBatch);
        submitAll(analysisTasks, completionService);
        fillBatch(nextBatch, i);
        // Waiting here is required: the next replaceBatch would otherwise rewrite the list while
        // tasks are still reading it.
        awaitAll(analysisTasks, completionService);
        // This counts records, not bases, and is divided by sequenceCount to give progress.
        processedBasesSoFar += batch.size();
        reportProgress(processedBasesSoFar, activity);
      }
    } catch (ExecutionException ex) {
      // A failed task surfaces here, unwrapped to its original cause.
      throw new AlgoException(ex.getCause());
    } finally {
      batch.clear();
    }

    return buildResult();
  }

  private void reportProgress(long processedBases2, Activity activity) {
    // calculate progress
    if (activity != null) {
      double progress = ((double) processedBases2) / sequenceCount;
      activity.setProgress(progress);
    }
  }

  private void awaitAll(List<Callable<Integer>> analysisTasks, CompletionService<Integer> completionService) throws InterruptedException, ExecutionException {
    for (int i = 0, endN = analysisTasks.size(); i < endN; i++) {
      // Takes exactly one completion per submitted task; get() rethrows a task's exception as an
      // ExecutionException.
      completionService.take().get();
    }
  }

  private void submitAll(List<Callable<Integer>> analysisTasks, CompletionService<Integer> completionService) {
    for (Callable<Integer> task : analysisTasks) {
      completionService.submit(task);
    }
  }

  private void replaceBatch(List<SequenceRecord> batch, List<SequenceRecord> nextBatch) {
    batch.clear();
    batch.addAll(nextBatch);
  }

  private void fillBatch(List<SequenceRecord> nextBatch, Iterator<BasicSequence> i) {
    BasicSequence sequence;
    boolean hasQuality = qualityTask != null;

    nextBatch.clear();
    while (nextBatch.size() < BATCH_SIZE && i.hasNext()) {
      sequence = i.next();
      // Adds the untruncated sequence length, so the base total counts every base even when
      // records are shortened.
      processedBases += sequence.getLength();
      nextBatch.add(
          new SequenceRecord(
              sequence,
              maxReadLength,
              hasQuality));
    }
  }

  private Iterator<BasicSequence> sequenceIterator(List<SequenceList> sequenceLists) {

    List<Iterable<BasicSequence>> sequenceIterables = new ArrayList<>();
    for (SequenceList sl : sequenceLists) {
      // Builds one iterable per list, in list order, for Comprehension.flatten to merge into the
      // single iterator that fillBatch drains.
      sequenceIterables.add(sl.asIoListofBasicSequences());
    }

    return Comprehension.flatten(sequenceIterables);
  }

  private List<Callable<Integer>> createTasks() {
    List<Callable<Integer>> tasks = new ArrayList<>();
    // Tasks are submitted in this order, but with a multi-threaded executor they may finish in any
    // order.
    tasks.add(basicTask);
    tasks.add(qualityTask);
    tasks.add(kmerTask);
    tasks.add(duplSeqTask);

    return tasks;
  }

  private QcAnalysisResult buildResult() {

    BasicAnalysis basicAnalysis = collectBasicAnalysis();
    QualityAnalysis qualityAnalysis = collectQualityAnalysis();
    // The k-mer analysis uses the base totals from basicAnalysis, so that analysis must be built
    // first.
    KmerAnalysis kmerAnalysis = collectKmerAnalysis(basicAnalysis);
    DuplSeqAnalysis duplSeqAnalysis = collectDuplSeqAnalysis();

    QcAnalysisResult result =
        new QcAnalysisResult(
            sequenceLists,
            this.maxSequenceLength,
            this.maxReadLength,
            this.processedBases,
            basicAnalysis,
            qualityAnalysis,
            kmerAnalysis,
            duplSeqAnalysis);
    return result;
  }

  private BasicAnalysis collectBasicAnalysis() {
    return basicTask.buildBasicAnalysis();
  }

  private QualityAnalysis collectQualityAnalysis() {
    return qualityTask.buildQualityAnalysis();
  }

  private KmerAnalysis collectKmerAnalysis(BasicAnalysis basics) {
    KmerAnalysis kmerAnalysis = kmerTask.buildKmerAnalysis(basics);
    return kmerAnalysis;
  }

  private DuplSeqAnalysis collectDuplSeqAnalysis() {
    return duplSeqTask.buildDuplSeqAnalysis();
  }
}
