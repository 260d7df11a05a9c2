/*
 * Runs the QC analysis over every input sequence list in batches, handing each batch to four
 * analysis calculators that run as callables on a caller-supplied executor and all read the same
 * shared analysis buffer. The constructor scans the lists once to get counts, clamped maximum
 * lengths and the read types present, and sizes the calculators from these. The main thread fills
 * a prefetch buffer while the calculators work on the previous batch, then waits for all of them
 * before handing over the next batch. Unpaired sequences are processed first, then paired ones,
 * and the calculators' results are gathered into one NgsQcAnalysis at the end.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.genomics.base.algo.qc.ReadType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NgsQcAnalysisCalculator {

	/**
	 * Largest number of sequences per batch, so at most this many are held in each of the two
	 * buffers at once.
	 */
	private static final int ANALYSIS_BUFFER_CAPACITY = 10000;
	/**
	 * Per-list maximum lengths above this are clamped to it, so calculators sized by length stay
	 * bounded; for example a 150000-long maximum becomes 100000 and existsLongSequence is set.
	 */
	public static final int MAX_SEQUENCE_LENGTH = 100000;

	/**
	 * Set by the constructor when either clamp applies and passed on to the result.
	 */
	private boolean existsLongSequence;
	private final List<SequenceList> inputSeqLists;
	private final int maxSeqLengthInInputSeqLists;
	private final long cumSeqCountInInputSeqLists;
	/**
	 * Sum of the untruncated lengths of all sequences read; it grows only while calculate
	 * prefetches, so it is 0 before the first run.
	 */
	private long cumSeqLengthsInInputSeqLists;
	private final int maxConsideredSequenceLength;
	/**
	 * Batch the calculators read; only the main thread writes to it, and only while no calculator
	 * task is running.
	 */
	private final List<VeryBasicSequence> analysisBuffer;

	private final BasicAnalysisCalculator basicAnalysisCalculator;
	private QualityAnalysisCalculator qualityAnalysisCalculator;
	private KmerAnalysisCalculator kmerAnalysisCalculator;
	private DuplSeqAnalysisCalculator duplSeqAnalysisCalculator;

	/**
	 * Read types seen among the inputs: paired lists add both R1 and R2, other lists add UNPAIRED.
	 */
	private final Set<ReadType> foundTypes = EnumSet.noneOf(ReadType.class);

	public NgsQcAnalysisCalculator(List<SequenceList> inputSeqLists, int kmerLength, int maxDictSize, int hashFocus) {
		this.inputSeqLists = inputSeqLists;
		this.cumSeqLengthsInInputSeqLists = 0;
		int maxSeqLenUnpaired = 0;
		int maxSeqLenPaired = 0;
		long cumSeqCount = 0;
		long cumUnpairedSeqCount = 0;
		long cumPairedSeqCount = 0;
		this.existsLongSequence = false;
		for (SequenceList seqList: inputSeqLists) {
			if (PairedSequenceListTools.isPairedSequenceList(seqList)) {
				maxSeqLenPaired = Math.max(maxSeqLenPaired, seqList.getStatistics().getMaxSequenceLength());
				cumPairedSeqCount += seqList.size();
				foundTypes.add(ReadType.R1);
				foundTypes.add(ReadType.R2);
			} else {
				maxSeqLenUnpaired = Math.max(maxSeqLenUnpaired, seqList.getStatistics().getMaxSequenceLength());
				foundTypes.add(ReadType.UNPAIRED);
				cumUnpairedSeqCount += seqList.size();
			}
			cumSeqCount += seqList.size();
		}
		// Unpaired and paired maxima are clamped separately because the basic and k-mer
		// calculators take them as separate sizes.
		if (maxSeqLenUnpaired > MAX_SEQUENCE_LENGTH) {
			maxSeqLenUnpaired = MAX_SEQUENCE_LENGTH;
			existsLongSequence = true;
		}
		if (maxSeqLenPaired > MAX_SEQUENCE_LENGTH) {
			maxSeqLenPaired = MAX_SEQUENCE_LENGTH;
			existsLongSequence = true;
		}
		this.maxSeqLengthInInputSeqLists = Math.max(maxSeqLenUnpaired, maxSeqLenPaired);
		this.cumSeqCountInInputSeqLists = cumSeqCount;
		// Always equal to the clamped overall maximum; VeryBasicSequence truncates every sequence
		// to this length.
		this.maxConsideredSequenceLength = maxSeqLengthInInputSeqLists;
		this.analysisBuffer = new ArrayList<VeryBasicSequence>(ANALYSIS_BUFFER_CAPACITY);
		this.basicAnalysisCalculator = new BasicAnalysisCalculator(analysisBuffer, maxSeqLenUnpaired, maxSeqLenPaired);
		this.qualityAnalysisCalculator = new QualityAnalysisCalculator(analysisBuffer, this.maxSeqLengthInInputSeqLists);
		this.kmerAnalysisCalculator = new KmerAnalysisCalculator(analysisBuffer, maxSeqLenUnpaired, maxSeqLenPaired, kmerLength);
		// All four calculators are given the same analysisBuffer instance, which is how each batch
		// reaches them.
		this.duplSeqAnalysisCalculator = new DuplSeqAnalysisCalculator(analysisBuffer, hashFocus, maxDictSize, cumUnpairedSeqCount, cumPairedSeqCount);
	}

	public long getCumSeqLengthsInInputSeqLists() {
		return this.cumSeqLengthsInInputSeqLists;
	}

	public long getCumSeqCountInInputSeqLists() {
		return this.cumSeqCountInInputSeqLists;
	}

	public NgsQcAnalysis calculateSingleThreaded(Activity progressCallback) throws AlgoException, InterruptedException {
		// With a single worker the four calculators run one after another, while the calling
		// thread still prefetches the next batch in parallel.
		ExecutorService threadPool = Executors.newFixedThreadPool(1);
		try {
			return calculate(threadPool, progressCallback);
		} finally {
			// shutdownNow also interrupts a calculator still running if calculate exits early with
			// an exception.
			threadPool.shutdownNow();
		}
	}

	/**
	 * Each pass of a loop analyses the batch fetched by the previous pass, so the first pass runs
	 * the calculators on an empty buffer, and the loop continues while prefetchBuffer is non-empty
	 * so that the last batch fetched is still analysed once the iterator is exhausted. Each loop
	 * ends only with prefetchBuffer empty, so no unpaired sequence carries over into the paired
	 * phase.
	 */
	public NgsQcAnalysis calculate(ExecutorService threadPool, Activity progressCallback)
			throws AlgoException, InterruptedException {
		List<Callable<Integer>> analysisCalculators = getAnalysisCalculatorList();
		CompletionService<Integer> threadService = new ExecutorCompletionService<Integer>(threadPool);
		final List<VeryBasicSequence> prefetchBuffer = new ArrayList<VeryBasicSequence>(ANALYSIS_BUFFER_CAPACITY);
		final Pair<Iterator<BasicSequence>, Iterator<BasicSequence>> inputSequenceIterator = flattenToBasicSequenceIterator(inputSeqLists);
		long currentAbsoluteProgress = 0;
		try { // try-finally to ensure that we clean up the computation buffer
			while (inputSequenceIterator.left().hasNext() || !prefetchBuffer.isEmpty()) {
				bufferedCalculation(analysisCalculators, threadService, prefetchBuffer,
						inputSequenceIterator.left(), ReadType.UNPAIRED);
				// Counts the batch just analysed, for example 10000 after the second pass of 25000
				// sequences, giving progress 0.4.
				currentAbsoluteProgress += analysisBuffer.size();
				updateProgress(currentAbsoluteProgress, progressCallback);
			}
			// In the paired loop the returned type is carried into the next call, so R1/R2 tagging
			// continues across batch boundaries; the unpaired loop starts each call at UNPAIRED.
			ReadType type = ReadType.R1;
			while (inputSequenceIterator.right().hasNext() || !prefetchBuffer.isEmpty()) {
				type = bufferedCalculation(analysisCalculators, threadService, prefetchBuffer,
						inputSequenceIterator.right(), type);
				currentAbsoluteProgress += analysisBuffer.size();
				updateProgress(currentAbsoluteProgress, progressCallback);
			}
		} catch (ExecutionException e) {
			throw new AlgoException(e.getCause());
		} finally {
			// Drops the last batch's references, whether the run ended normally or with an
			// exception.
			analysisBuffer.clear();
		}
		return createNgsQcAnalysis();
	}

	/**
	 * The order matters: the new batch is handed over only after the previous await, so no
	 * calculator reads while the buffer changes, and prefetching happens between submit and await
	 * so reading input overlaps with analysis. Returns the read type for the next sequence.
	 */
	protected ReadType bufferedCalculation(List<Callable<Integer>> analysisCalculators,
			CompletionService<Integer> threadService, List<VeryBasicSequence> prefetchBuffer,
			Iterator<BasicSequence> inputSequenceIterator, ReadType type)
					throws InterruptedException, ExecutionException {
		flushPrefetchBufferToAnalysisBuffer(analysisBuffer, prefetchBuffer);
		rouseAnalysisCalculators(analysisCalculators, threadService);
		type = refillPrefetchBuffer(prefetchBuffer, inputSequenceIterator, type);
		awaitAnalysisCalculators(analysisCalculators, threadService);
		return type;
	}

	private void updateProgress(long currentProgress, Activity progressCallback) {
		if (progressCallback != null) progressCallback.setProgress(
				currentProgress / (double) cumSeqCountInInputSeqLists);
	}

	private void awaitAnalysisCalculators(List<Callable<Integer>> anaCalculators,
			CompletionService<Integer> threadService)
					throws InterruptedException, ExecutionException {
		// Takes exactly as many completions as were submitted, so every calculator of this batch
		// has finished before returning; get rethrows any task failure.
		for (int i = 0, iMax = anaCalculators.size(); i < iMax; i++) threadService.take().get();
	}

	private void rouseAnalysisCalculators(List<Callable<Integer>> anaCalculators,
			CompletionService<Integer> threadService) {
		for (Callable<Integer> i: anaCalculators) threadService.submit(i);
	}

	private void flushPrefetchBufferToAnalysisBuffer(List<VeryBasicSequence> analysisBuffer,
			List<VeryBasicSequence> prefetchBuffer) {
		analysisBuffer.clear();
		analysisBuffer.addAll(prefetchBuffer);
	}

	private ReadType refillPrefetchBuffer(List<VeryBasicSequence> prefetchBuffer,
			Iterator<BasicSequence> seqIter, ReadType type) {
		// Qualities are copied only when a quality calculator exists.
		final boolean prefetchQualities = qualityAnalysisCalculator != null;
		prefetchBuffer.clear();
		while (prefetchBuffer.size() < ANALYSIS_BUFFER_CAPACITY && seqIter.hasNext()) {
			final BasicSequence bs = seqIter.next();
			// Adds the full length, before the truncation done in VeryBasicSequence.
			cumSeqLengthsInInputSeqLists += bs.getLength();
			prefetchBuffer.add(new VeryBasicSequence(bs, maxConsideredSequenceLength, prefetchQualities, type));
			// Advances the type once per sequence, so consecutive paired reads get successive
			// types from nextType.
			type = type.nextType();
		}
		return type;
	}

	/**
	 * Returns the unpaired sequences as the left iterator and the paired ones as the right, each
	 * flattened in input-list order.
	 */
	private Pair<Iterator<BasicSequence>, Iterator<BasicSequence>> flattenToBasicSequenceIterator(List<SequenceList> sequenceLists) {
		List<IoList<BasicSequence>> listOfIoListsUnpaired = new ArrayList<>();
		List<IoList<BasicSequence>> listOfIoListsPaired = new ArrayList<>();
		for (SequenceList seqList: sequenceLists) {
			IoList<BasicSequence> asIoListofBasicSequences = seqList.asIoListofBasicSequences();
			if (PairedSequenceListTools.isPairedSequenceList(seqList)) {
				listOfIoListsPaired.add(asIoListofBasicSequences);
			} else {
				listOfIoListsUnpaired.add(asIoListofBasicSequences);
			}
		}
		return Pair.of(Comprehension.flatten(listOfIoListsUnpaired), Comprehension.flatten(listOfIoListsPaired));
	}

	private List<Callable<Integer>> getAnalysisCalculatorList() {
		List<Callable<Integer>> list = new ArrayList<Callable<Integer>>();
		list.add(basicAnalysisCalculator);
		list.add(qualityAnalysisCalculator);
		list.add(kmerAnalysisCalculator);
		list.add(duplSeqAnalysisCalculator);
		return list;
	}

	private NgsQcAnalysis createNgsQcAnalysis() {
		BasicAnalysis basicAnalysis = getBasicAnalysis();
		QualityAnalysis qualityAnalysis = getQualityAnalysis();
		// The k-mer result is built from the finished basic analysis and the read types found.
		KmerAnalysis kmerAnalysis = getKmerAnalysis(basicAnalysis);
		DuplSeqAnalysis duplSeqAnalysis = getDuplSeqAnalysis();
		return new NgsQcAnalysis(inputSeqLists, maxSeqLengthInInputSeqLists, maxConsideredSequenceLength,
				cumSeqLengthsInInputSeqLists, basicAnalysis, qualityAnalysis, kmerAnalysis, duplSeqAnalysis
				, existsLongSequence);
	}

	private BasicAnalysis getBasicAnalysis() {
		return this.basicAnalysisCalculator.getAnalysis();
	}

	private QualityAnalysis getQualityAnalysis() {
		return this.qualityAnalysisCalculator.getAnalysis();
	}

	private KmerAnalysis getKmerAnalysis(BasicAnalysis basicAnalysis) {
		return this.kmerAnalysisCalculator.getAnalysis(basicAnalysis, foundTypes);
	}

	private DuplSeqAnalysis getDuplSeqAnalysis() {
		return this.duplSeqAnalysisCalculator.getAnalysis();
	}

}
