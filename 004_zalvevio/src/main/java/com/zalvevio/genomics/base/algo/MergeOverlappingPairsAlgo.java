/*
 * Merges overlapping read pairs in each input paired sequence list by running a PairedReadMerger
 * child once per list. For each list, singleton collectors catch the child's merged, not-merged
 * and report outputs. Non-null results get a history entry, are posted to the output handler right
 * away, and are gathered so each output channel receives one collection at the end. A single
 * TemporaryObjectManager is shared by all children and disposed in finally, including when an
 * exception ends the run. Progress is measured in reads counted up front, and with more than 100
 * inputs the algorithm's own activity is updated directly instead of per-list child activities.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.algorithm.ActivityProviders;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.CollectingOutputDataHandler;
import com.zalvevio.api.base.algorithm.InputChannels;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputDataHandlers;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.MergeOverlappingPairsInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activities;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.report.Report;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Algorithm for merging pairs of reads, where the reads overlap. The
 * resulting reads are longer than the original reads, as they are concatenated
 * over the overlapping region.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class MergeOverlappingPairsAlgo extends Algo {

    public static long SERIAL_VERSION_UID = -1720729966341071675L;
    /**
     * The channel accepts any NucleotideSequenceSource, but calculate rejects inputs that are not
     * a NucleotideSequenceList.
     */
    public static final ChannelDescription<NucleotideSequenceSource> READS_CHANNEL = ChannelDescription.create("Reads", NucleotideSequenceSource.class, "reads");
    public static final ChannelDescription<NucleotideSequenceList> MERGED_READS_CHANNEL = ChannelDescription.create("Merged reads", NucleotideSequenceList.class, "merged-reads");
    public static final ChannelDescription<NucleotideSequenceList> NOT_MERGED_READS_CHANNEL = ChannelDescription.create("Not merged reads", NucleotideSequenceList.class, "not-merged-reads");
    public static final ChannelDescription<Report> REPORT_CHANNEL = ChannelDescription.create("Report", Report.class, "report");
    public static final String NAME = "Merge Overlapping Pairs";

    /**
     * Create a new instance.
     *
     * @param applicationContext
     */
    public MergeOverlappingPairsAlgo(ApplicationContext applicationContext) {
        // Registers one reads input and three outputs: merged reads, not-merged reads and the
        // report.
        super(applicationContext);
        addInputChannel(READS_CHANNEL.createDefaultInputChannel());
        addOutputChannel(MERGED_READS_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(NOT_MERGED_READS_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(REPORT_CHANNEL.createDefaultOutputChannel());
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
        return new MergeOverlappingPairsInterpreter(params);
    }

    @Override
    public void calculate(OutputHandler out, final CallableExecutor executor) throws AlgoException, InterruptedException {
        // Set up temporary object manager
        TemporaryObjectManager tmpManager = new TemporaryObjectManager();
        // The finally block disposes temporaries created by every child run, whether the loop
        // completes or throws.
        try {
            // Get Parameter Interpreter
            final MergeOverlappingPairsInterpreter interpreter = new MergeOverlappingPairsInterpreter(getParameters());
            // Setup progress tracker
            long seqCount = countSequences();
            // Reads in lists already processed, used as the progress numerator when there are more
            // than 100 inputs.
            long beforeSeqCount = 0;
            // Zero-based index of the current list; startMergeActivity posts its one-time summary
            // status only when this is 0.
            int listNo = 0;
            KnownEndIterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();

            // Counts lists that yielded no merged reads, for the summary message used with 10 or
            // more inputs.
            int countWithoutMergedSequences = 0;
            Collection<NucleotideSequenceList> allNotMergedSequenceLists = CreateList.of();
            Collection<Report> reports = CreateList.of();
            Collection<NucleotideSequenceList> allMergedSequenceLists = CreateList.of();
            while (inputObjectsIterator.hasNext()) {
                final ClcObject in = inputObjectsIterator.next();

                // A non-list input aborts the whole run with AlgoException, after earlier lists'
                // results have already been posted.
                if (!(in instanceof NucleotideSequenceList)) {
                    throw new AlgoException("Input object " + in.getName() + " is not a nucleotide sequence list.");
                }

                NucleotideSequenceList pairedList = (NucleotideSequenceList) in;
                // Calculate & manipulate activity
                Activity mergeActivity = startMergeActivity(pairedList, listNo, beforeSeqCount, seqCount, out);
                // Calculate
                MergeOverlappingPairsAlglet child = new PairedReadMerger(this.getApplicationContext());
                // Feed the list to the child algorithm's input
                InputChannels.putSingleton(child.getReadsInput(), pairedList);
                // Collectors of output handlers
                CollectingOutputDataHandler mergedPairedSequenceList = OutputDataHandlers.createSingletonCollector();
                // Each collector holds at most one object, and getCollected stays null if the
                // child never emitted on that output.
                CollectingOutputDataHandler notMergedSequenceList = OutputDataHandlers.createSingletonCollector();
                CollectingOutputDataHandler createdReport = OutputDataHandlers.createSingletonCollector();
                // Handlers must be attached before child.calculate runs, or the child's outputs
                // would not be captured.
                child.getMergedOutput().addHandler(mergedPairedSequenceList);
                child.getNotMergedOutput().addHandler(notMergedSequenceList);
                child.getReportOutput().addHandler(createdReport);
                // Calculate and commit results
                child.calculate(getParameters(), tmpManager, ActivityProviders.singleton(pairedList, mergeActivity));
                // Advances only after the child finishes, so progress for the next list starts
                // from all reads processed so far.
                beforeSeqCount += pairedList.size();
                // Check if paired was merged, and add output and report to current output.
                boolean merged;
                // A list counts as merged only when a merged output was produced, regardless of
                // the other two outputs.
                merged = mergedPairedSequenceList.getCollected() != null;
                // With fewer than 10 inputs each unmerged list gets its own message; otherwise one
                // summary is posted after the loop.
                if (!merged && getInputObjectsCount() < 10) {
                    out.postMessage(pairedList.getName() + " did not contain overlapping paired-reads", this);
                }
                if (merged) {
                    // The not-merged list or report may be null here; recordHistoryForAll drops
                    // null entries before posting.
                    List<ClcObject> lst = CreateList.of(
                            (ClcObject) mergedPairedSequenceList.getCollected(),
                            (ClcObject) notMergedSequenceList.getCollected(),
                            (ClcObject) createdReport.getCollected());
                    recordHistoryForAll(lst, interpreter);
                    out.postOutputObjects(lst, this);
                    // Accumulated for the single channel post after the loop, while the same
                    // objects are also posted to out immediately.
                    allMergedSequenceLists.add((NucleotideSequenceList) mergedPairedSequenceList.getCollected());
                    allNotMergedSequenceLists.add((NucleotideSequenceList) notMergedSequenceList.getCollected());
                    if (createdReport.getCollected() != null) {
                        reports.add((Report) createdReport.getCollected());
                    }

                } else {
                    // Counted even when the child produced no not-merged output either, in which
                    // case nothing is posted for this list.
                    countWithoutMergedSequences++;
                    if (notMergedSequenceList.getCollected() != null) {
                        List<ClcObject> lst = CreateList.of(
                                (ClcObject) notMergedSequenceList.getCollected(),
                                (ClcObject) createdReport.getCollected());
                        recordHistoryForAll(lst, interpreter);
                        out.postOutputObjects(lst, this);
                        allNotMergedSequenceLists.add((NucleotideSequenceList) notMergedSequenceList.getCollected());
                        if (createdReport.getCollected() != null) {
                            reports.add((Report) createdReport.getCollected());
                        }

                    }
                }
                listNo++;
            }
            // For 10 or more inputs, the unmerged lists are reported once as a count.
            if (countWithoutMergedSequences > 0 && getInputObjectsCount() >= 10) {
                String inputSummary = StringTools.getCountString(countWithoutMergedSequences, "sequence list");
                out.postMessage(inputSummary + " did not contain overlapping paired-reads", this);
            }
            // Each channel receives one collection covering all lists, and only if that collection
            // is non-empty.
            if (!allMergedSequenceLists.isEmpty()) {
                postToChannel(MERGED_READS_CHANNEL, allMergedSequenceLists);
            }
            if (!allNotMergedSequenceLists.isEmpty()) {
                postToChannel(NOT_MERGED_READS_CHANNEL, allNotMergedSequenceLists);
            }
            if (!reports.isEmpty()) {
                postToChannel(REPORT_CHANNEL, reports);
            }
        } finally {
            tmpManager.disposeAll();
        }
    }

    @Override
    public void checkParametersAndInput(Target<String> messages) {
        // Base checks run first, and then every input is validated; problems are added as messages
        // without stopping the loop.
        super.checkParametersAndInput(messages);
        for (ClcObject each : getInputObjectsIteratorProvider()) {
            if (PairedSequenceListTools.isValidPairedSequenceList(each)) {
                // Valid paired lists must use forward-reverse orientation; any other orientation
                // produces a message naming the list.
                if (PairedSequenceListTools.getReadOrientation(each) != PairedSequenceListTools.ReadOrientation.FORWARD_REVERSE) {
                    messages.put("Orientation of read for " + each.getName() + " should be Forward-Reverse");
                }
            } else {
                messages.put(each.getName() + " is not a valid paired sequence list");
            }
        }
    }

    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> channels, Target<String> messages) {
        super.alignParametersToChannelUse(channels, messages);
        MergeOverlappingPairsInterpreter interpreter = new MergeOverlappingPairsInterpreter(getParameters());
        // Report creation is switched on only when something consumes REPORT_CHANNEL.
        interpreter.createReport.put(channels.contains(REPORT_CHANNEL));
    }

    /**
     * Removes null entries from lst through its iterator while adding history to the rest, so the
     * caller posts only existing objects.
     */
    private void recordHistoryForAll(List<ClcObject> lst, MergeOverlappingPairsInterpreter parameters) {
        Iterator<ClcObject> it = lst.iterator();
        while (it.hasNext()) {
            ClcObject each = it.next();
            if (each != null) {
                recordHistory(each, parameters);
            } else {
                it.remove();
            }
        }
    }

    /**
     * The history entry is added in a no-undo block, so it is not an undoable edit on the object.
     */
    private void recordHistory(ClcObject each, MergeOverlappingPairsInterpreter parameters) {
        each.startNoUndoBlock();
        each.addHistory(AlgoHistoryTools.createEnrichedEntry(each, this));
        each.endNoUndoBlock();
    }

    private Activity startMergeActivity(SequenceList pairedList, int listNo, long beforeSeqCount, long seqCount, OutputHandler out) throws InterruptedException {
        // Above 100 inputs, per-list child activities are skipped: the parent progress is set to
        // beforeSeqCount/seqCount, for example 300 of 1000 reads gives 0.3.
        if (getInputObjectsCount() > 100) {
            if (listNo == 0) {
                out.postStatus(String.format("Merging %,d sequencelists, having %,d reads", getInputObjectsCount(), seqCount), this);
            }
            checkStop();
            setProgress(beforeSeqCount / (double) seqCount);
            // The child receives the parent activity in a read-only wrapper rather than its own
            // measurer.
            return Activities.getReadOnlyWrapper(getActivity());
        } else {
            int mergeSeqCount = pairedList.size();
            // The child's share of progress is its read fraction, for example 250 reads out of
            // 1000 gives a weight of 0.25.
            Activity mergeActivity = getChildMeasurer(mergeSeqCount / (double) seqCount);
            String statusMsg = String.format("Merging %s: %,d reads", pairedList.getName(), mergeSeqCount);
            mergeActivity.setCurrentActivity(statusMsg);
            out.postStatus(statusMsg, this);
            return mergeActivity;
        }
    }

    /**
     * Sums regular-sequence counts over all inputs with a separate iterator, so calculate's own
     * iteration is unaffected.
     */
    private long countSequences() {
        long seqCount = 0;
        Iterator<? extends ClcObject> it = getInputObjectsIterator();
        while (it.hasNext()) {
            seqCount += SequenceTools.getSequenceCount(SequenceType.REGULAR, it.next());
        }
        return seqCount;
    }

    @Override
    public String getClassKey() {
        // Fixed identifier of this algorithm, used together with getVersion.
        return "merge_overlapping_pairs";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
