/*
 * Splits paired reads into pairs that overlap and were merged into one sequence and reads that
 * stayed unmerged, and can also build a report on the run. calculateInner checks that the input is
 * a valid Forward-Reverse paired list. It then hands slices of reads to OverlapMergeTask workers
 * on a fixed thread pool. Results are collected into two list builders and an optional report
 * calculator. postList names each non-empty list and posts it. The three output channels are
 * opened before posting and closed afterwards.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.algorithm.AbstractAlglet;
import com.zalvevio.api.base.algorithm.ActivityProvider;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.InputChannels;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputChannels;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.MergeOverlappingPairsInterpreter;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupFactory;
import com.zalvevio.api.free.datatypes.report.Report;
import lombok.SneakyThrows;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PairedReadMerger extends AbstractAlglet implements MergeOverlappingPairsAlglet{

	/**
	 * The factories are fetched once, when the class loads, and shared by every instance.
	 */
	private static final ReadGroupFactory readGroupFactory = FactoryManager.getInstance().getReadGroupFactory();
	private static final SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
	private static final SequenceListFactory sequenceListFactory = FactoryManager.getInstance().getSequenceListFactory();
	/**
	 * The context is used only to create the report calculator.
	 */
	private final ApplicationContext context;


	/**
	 * The last argument of each channel is the key that getReadsInput, getMergedOutput,
	 * getNotMergedOutput and getReportOutput use to look it up, so these strings must stay in step
	 * with those getters.
	 */
	public PairedReadMerger(ApplicationContext context) {
		super(CreateList.of(InputChannels.createDefaultChannel("Paired reads", "Paired reads", NucleotideSequenceList.class, "reads")),
			  CreateList.of(OutputChannels.createDefaultChannel("Merged reads","Merged reads", NucleotideSequenceList.class, "merged reads"),
					OutputChannels.createDefaultChannel("Non merged reads", "Non merged reads", NucleotideSequenceList.class, "not merged reads"),
					OutputChannels.createDefaultChannel("Report","Report", Report.class, "report")
			  )
		);
		this.context = context;
	}

	public List<AlgoParametersInterpreter> getParameterInterpreters(AlgoParameters params) {
		return CreateList.of(createInterpreter(params));
	}

	@Override
	@SneakyThrows
	protected void calculateInner(AlgoParameters params, TemporaryObjectManager tempObjects, ActivityProvider activityProvider) throws AlgoException, InterruptedException {
		final NucleotideSequenceList reads = InputChannels.takeSingleton(getReadsInput());
		validatePairedReads(reads);

		final MergeOverlappingPairsInterpreter param = new MergeOverlappingPairsInterpreter(params);
		final boolean makeReport;
		makeReport = param.createReport.get();

		// When no report is wanted the calculator is null, and each use below checks for that.
		final MergedReadsReportCalculator calculator = makeReport ? new MergedReadsReportCalculator(context) : null;
		final Activity activity = activityProvider.getActivityFor(reads);
		final SequenceListBuilder mergedListBuilder = sequenceListFactory.createBuilder();
		// The merged list gets a new read group with a random id but the input's platform and
		// sample; without an input read group it gets none.
		if(reads.getReadGroup() != null){
				final ReadGroupBuilder builder = readGroupFactory.createReadGroupBuilder();
			builder.setId(UUID.randomUUID().toString());
			builder.setPlatform(reads.getReadGroup().getPlatform());
			builder.setSample(reads.getReadGroup().getSample());
			mergedListBuilder.setReadGroup(builder.finish());
		}
		// Both builders are registered for cleanup so that an exception before posting still
		// releases them; after a normal run they are disposed explicitly once posted.
		tempObjects.registerCleanupable(mergedListBuilder);
		final SequenceListBuilder notMergedListBuilder = sequenceListFactory.createBuilder();
		tempObjects.registerCleanupable(notMergedListBuilder);
		final int nThreads = Platform.getMaxProcessorCount();
		final ExecutorService exSvc = Executors.newFixedThreadPool(nThreads);
		try {
			// Reads are handled in rounds of at most nThreads tasks of up to 10000 reads each. For
			// example, with 25000 reads and 2 threads, the first round covers 0–10000 and
			// 10000–20000, and the second covers 20000–25000.
			for(int position = 0; position < reads.size();){
				final List<Future<OverlapMergeTask.OverlapMergeResult>> futures = CreateList.of();
				for (int i = 0; i < nThreads && position < reads.size(); i++) {
					final int readsPerTask = Math.min(10000, reads.size() - position);
					// Each task's share of progress is its slice size over the total, e.g.
					// 10000/25000 = 0.4.
					final Activity subActivity = activity.getChildActivity((double) readsPerTask / (double) reads.size());
					futures.add(exSvc.submit(new OverlapMergeTask(reads, position, position + readsPerTask, param, subActivity)));
					position += readsPerTask;
				}
				for(Future<OverlapMergeTask.OverlapMergeResult> future : futures){
					// Futures are read in the order they were submitted, so output sequences keep
					// the input order whatever order the tasks finish in. get() also blocks until
					// the whole round is done before the next round starts.
					final OverlapMergeTask.OverlapMergeResult result = future.get();
					for(BasicSequence sequence : result.getMergedSequences()){
						mergedListBuilder.addSequence(sequence);
					}
					for(BasicSequence sequence : result.getUnmergedSequences()){
						// Unmerged reads are added as new basic sequences built from the task's
						// sequences, whereas merged sequences are added as they are.
						notMergedListBuilder.addSequence(sequenceFactory.createBasicSequence(sequence));
					}
					if(calculator != null){
						calculator.addCounts(result.getMergedReadCount(), result.getUnmergedReadCount());
						calculator.addDistributions(result.getScores(), result.getPairLengths(), result.getOverlapLengths(), result.getMergedLengths());
					}
					// A result's sequences are dropped only after they and its counts have been
					// copied out.
					result.clearSequences();
				}
			}
			// All three channels are opened even when nothing ends up posted to one of them.
			getMergedOutput().startPosting();
			getNotMergedOutput().startPosting();
			getReportOutput().startPosting();
			// If no merged reads, only post non merged reads
			if(mergedListBuilder.getSequenceCount() == 0){
				tempObjects.disposeCleanupable(mergedListBuilder);
				postList(getNotMergedOutput(), notMergedListBuilder, reads.getName() + " not merged", reads);
				tempObjects.disposeCleanupable(notMergedListBuilder);
			} else {
				// Merged reads are posted without a paired format because they are no longer
				// pairs. The unmerged list copies its paired-end status from the input.
				postList(getMergedOutput(), mergedListBuilder, reads.getName() + " merged", null);
				tempObjects.disposeCleanupable(mergedListBuilder);
				postList(getNotMergedOutput(), notMergedListBuilder, reads.getName() + " not merged", reads);
				tempObjects.disposeCleanupable(notMergedListBuilder);
			}
			if(calculator != null){
				// Building the report reports no progress.
				final Report report = calculator.createReport(NullActivity.INSTANCE);
				report.startNoUndoBlock();
				report.setName(reads.getName() + " overlapping pairs");
				report.endNoUndoBlock();
				getReportOutput().postOutputObject(report);
			}
			getMergedOutput().endPosting();
			getNotMergedOutput().endPosting();
			getReportOutput().endPosting();

		} catch (ExecutionException e) {
			// A worker's InterruptedException is rethrown as an interruption; any other cause is
			// wrapped in an AlgoException.
			final Throwable t = e.getCause();
			if(t instanceof InterruptedException){
				throw (InterruptedException)t;
			} else {
				throw new AlgoException(t);
			}
		} finally{
			// shutdownNow runs on every exit path and interrupts any task still running after a
			// failure or interruption.
			exSvc.shutdownNow();
		}
	}

	/**
	 * An empty builder is neither finished nor posted, so a channel may get no list at all. The
	 * name and paired status are set inside a no-undo block.
	 */
	private void postList(OutputChannel<NucleotideSequenceList> channel, SequenceListBuilder listBuilder, String name, NucleotideSequenceList preferredPairedFormat) {
		if(listBuilder.getSequenceCount() > 0) {
			final NucleotideSequenceList mergedList = (NucleotideSequenceList) listBuilder.finish();
			mergedList.startNoUndoBlock();
			mergedList.setName(name);
			if (preferredPairedFormat != null) {
				PairedSequenceListTools.copyPairedEndStatus(preferredPairedFormat, mergedList);
			}
			mergedList.endNoUndoBlock();
			channel.postOutputObject(mergedList);
		}
	}

	/**
	 * The paired-list check runs before the orientation check.
	 */
	private void validatePairedReads(NucleotideSequenceList reads) throws AlgoException {
		if (!PairedSequenceListTools.isValidPairedSequenceList(reads)) {
			throw new AlgoException("Reads are not paired, or the sequencelist constains doesn't contain an even number of reads");
		}

		final PairedSequenceListTools.ReadOrientation orientation = PairedSequenceListTools.getReadOrientation(reads);
		// Only Forward-Reverse orientation is accepted; every other orientation fails the
		// algorithm.
		if (orientation != PairedSequenceListTools.ReadOrientation.FORWARD_REVERSE) {
			throw new AlgoException("Orientation of the reads should be Forward-Reverse, please check orientation of the reads");
		}
	}

	@Override
	public MergeOverlappingPairsInterpreter createInterpreter(AlgoParameters algoParameters) {
		return new MergeOverlappingPairsInterpreter(algoParameters);
	}

	@Override
	public InputChannel<NucleotideSequenceList> getReadsInput() {
		return getInputChannel(NucleotideSequenceList.class, "reads");
	}

	@Override
	public OutputChannel<NucleotideSequenceList> getMergedOutput() {
		return getOutputChannel(NucleotideSequenceList.class, "merged reads");
	}

	@Override
	public OutputChannel<NucleotideSequenceList> getNotMergedOutput() {
		return getOutputChannel(NucleotideSequenceList.class, "not merged reads");
	}

	@Override
	public OutputChannel<Report> getReportOutput(){
		return getOutputChannel(Report.class, "report");
	}

}
