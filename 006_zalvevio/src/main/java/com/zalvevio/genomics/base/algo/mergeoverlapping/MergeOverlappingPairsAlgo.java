/*
 * Merges overlapping read pairs for each input sequence list in turn. Each list goes to a fresh
 * MergeOverlappingPairsAlglet, whose merged list, non-merged list and report are caught by
 * singleton collectors. Every non-null output gets a history entry and is posted to the handler as
 * soon as its list is done. After the loop, all collected lists and reports are posted together to
 * the MERGED_READS, NON_MERGED_READS and REPORT channels. Progress is shared out by read count,
 * and input checks accept only valid paired lists with forward-reverse orientation.
 */
package com.zalvevio.genomics.base.algo.mergeoverlapping;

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
 * Interface to the merge overlapping paired reads
 */
@NonExclusive(minThreads=1, maxThreads=1)
public class MergeOverlappingPairsAlgo extends Algo {
    public static long algoVersionUID = -1720729966341071675L;

    public static final ChannelDescription<NucleotideSequenceSource> READS = ChannelDescription.create("Reads", NucleotideSequenceSource.class, "reads");
    public static final ChannelDescription<NucleotideSequenceList> MERGED_READS = ChannelDescription.create("Merged reads", NucleotideSequenceList.class, "merged-reads");
    public static final ChannelDescription<NucleotideSequenceList> NON_MERGED_READS = ChannelDescription.create("Not merged reads", NucleotideSequenceList.class, "not-merged-reads");
    public static final ChannelDescription<Report> REPORT = ChannelDescription.create("Report", Report.class, "report");

    private static final String ID = "merge_overlapping_pairs";
    public static final String NAME = "Merge Overlapping Pairs";
    private static final double VERSION = 1.0;

    /**
     * Constructor
     * @param context The ApplicationContext in which the algo is called.
     */
    public MergeOverlappingPairsAlgo(ApplicationContext context) {
        super(context);
        addInputChannel(READS.createDefaultInputChannel());
        addOutputChannel(MERGED_READS.createDefaultOutputChannel());
        addOutputChannel(NON_MERGED_READS.createDefaultOutputChannel());
        addOutputChannel(REPORT.createDefaultOutputChannel());
    }

    /**
     * @param parameters parameters
     * @return AlgoParametersInterpreter interpreting the parameters for this algo
     */
    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new MergeOverlappingPairsInterpreter(parameters);
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        // Temporary objects made by the alglets for all lists are held here and disposed in the
        // finally block, even when a list fails or the run is interrupted.
        TemporaryObjectManager tom = new TemporaryObjectManager();
        MergeOverlappingPairsInterpreter interpreter = new MergeOverlappingPairsInterpreter(getParameters());
        try {

            // The total is computed in a separate pass before merging starts, so each list can get
            // its share of progress; lists of 300 and 700 reads get fractions 0.3 and 0.7.
            long totalReadCount = getReadCount();
            long readsDone = 0;

            KnownEndIterator<? extends ClcObject> it = getInputObjectsIterator();
            // Zero-based index of the current list; startActivity uses i == 0 to post the
            // many-inputs summary status only once.
            int i = 0;
            int failed = 0;
            Collection<NucleotideSequenceList> nonMerged = CreateList.of();
            Collection<Report> reports = CreateList.of();
            Collection<NucleotideSequenceList> merged = CreateList.of();

            while (it.hasNext()) {
                ClcObject o = it.next();
                // A single input that is not a nucleotide sequence list aborts the whole run with
                // an AlgoException, even if earlier lists were already merged and posted.
                if (!(o instanceof NucleotideSequenceList)) {
                    throw new AlgoException("Input object " + o.getName() + " is not a nucleotide sequence list.");
                }
                NucleotideSequenceList currentlist = (NucleotideSequenceList) o;

                Activity merging = startActivity(currentlist, i, readsDone, totalReadCount, handler);

                // A new alglet is created for each list, so no alglet state carries over from one
                // list to the next.
                MergeOverlappingPairsAlglet alglet = new MergeOverlappingPairsAlgletImpl(getApplicationContext());
                InputChannels.putSingleton(alglet.getPairedSequenceListInputChannel(), currentlist);

                // Each collector keeps at most one object; the code below treats a null
                // getCollected() as nothing produced on that channel.
                CollectingOutputDataHandler<NucleotideSequenceList, NucleotideSequenceList> collectorMerged = OutputDataHandlers.createSingletonCollector();
                CollectingOutputDataHandler<NucleotideSequenceList, NucleotideSequenceList> collectorNonMerged = OutputDataHandlers.createSingletonCollector();
                CollectingOutputDataHandler<Report, Report> collectorReport = OutputDataHandlers.createSingletonCollector();
                alglet.getMergedPairsOutputChannel().addHandler(collectorMerged);
                alglet.getNonMergedPairsOutputChannel().addHandler(collectorNonMerged);
                alglet.getReportOutputChannel().addHandler(collectorReport);

                // The call runs synchronously, so all three collectors are filled before the
                // following lines read them.
                alglet.calculate(getParameters(), tom, ActivityProviders.singleton(currentlist, merging));

                // readsDone feeds the progress fraction that startActivity sets when there are
                // more than 100 inputs.
                readsDone += currentlist.size();
                if (collectorMerged.getCollected() == null) {
                    // With fewer than 10 inputs, a message is posted for each failing list; with
                    // more, one summary is posted after the loop instead.
                    if (getInputObjectsCount() < 10) {
                        handler.postMessage(currentlist.getName() + " did not contain overlapping paired-reads", this);
                    }
                    failed++;

                    // Even with nothing merged, the non-merged list and its report are still
                    // output; a null report is dropped by finalize.
                    if (collectorNonMerged.getCollected() != null) {

                        List<ClcObject> output = CreateList.of(
                                (ClcObject) collectorNonMerged.getCollected(),
                                collectorReport.getCollected());

                        // finalize strips null entries and stamps history on the rest, so only
                        // real objects reach postOutputObjects.
                        finalize(output, interpreter);
                        handler.postOutputObjects(output, this);

                        nonMerged.add(collectorNonMerged.getCollected());
                        if (collectorReport.getCollected() != null) {
                            reports.add(collectorReport.getCollected());
                        }
                    }

                } else {

                    // Outputs are posted per list in the order merged, non-merged, report; any
                    // null among them is removed by finalize first.
                    List<ClcObject> output = CreateList.of(
                            (ClcObject) collectorMerged.getCollected(),
                            collectorNonMerged.getCollected(),
                            collectorReport.getCollected());

                    finalize(output, interpreter);

                    handler.postOutputObjects(output, this);

                    merged.add(collectorMerged.getCollected());
                    nonMerged.add(collectorNonMerged.getCollected());
                    if (collectorReport.getCollected() != null) {
                        reports.add(collectorReport.getCollected());
                    }
                }

                i++;
            }
            // For example, 12 inputs with 3 failures give one message built by
            // StringTools.getCountString instead of three separate ones.
            if (failed > 0 && getInputObjectsCount() >= 10) {
                String s = StringTools.getCountString(failed, "sequence list");
                handler.postMessage(s + " did not contain overlapping paired-reads", this);
            }

            // Each channel gets all of its lists at once, and only if at least one was collected,
            // so an empty collection is never posted.
            if (!merged.isEmpty()) {
                postToChannel(MERGED_READS, merged);
            }

            if (!nonMerged.isEmpty()) {
                postToChannel(NON_MERGED_READS, nonMerged);
            }

            if (!reports.isEmpty()) {
                postToChannel(REPORT, reports);
            }

        } finally {
            tom.disposeAll();
        }
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);
        // Every input is checked and each problem is put separately, so all bad inputs are
        // reported in one pass rather than stopping at the first.
        for (Iterator<?> iterator = getInputObjectsIteratorProvider().iterator(); iterator.hasNext(); ) {
            ClcObject o = (ClcObject) iterator.next();
            if (PairedSequenceListTools.isValidPairedSequenceList(o)) {
                PairedSequenceListTools.ReadOrientation orient = PairedSequenceListTools.getReadOrientation(o);
                // Only FORWARD_REVERSE pairs pass; any other orientation of a valid paired list is
                // a problem.
                if (orient != PairedSequenceListTools.ReadOrientation.FORWARD_REVERSE) {
                    problems.put("Orientation of read for " + o.getName() + " should be Forward-Reverse");
                }
            } else {
                problems.put(o.getName() + " is not a valid paired sequence list");
            }
        }
    }

    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems) {
        super.alignParametersToChannelUse(usedChannels, alignmentProblems);
        // createReport is set to true exactly when the REPORT output channel is in use.
        MergeOverlappingPairsInterpreter p = new MergeOverlappingPairsInterpreter(getParameters());
        p.createReport.put(usedChannels.contains(REPORT));
    }

    /**
     * This is a private overload taking a list and an interpreter, not an override of
     * Object.finalize. The explicit iterator lets nulls be removed while looping; every remaining
     * object gets a history entry.
     */
    private void finalize(List<ClcObject> output, MergeOverlappingPairsInterpreter p) {
        for (Iterator<ClcObject> it = output.iterator(); it.hasNext(); ) {
            ClcObject l = it.next();
            if (l != null) {
                addHistory(l, p);
            } else {
                it.remove();
            }
        }
    }

    /**
     * The history entry is added between startNoUndoBlock and endNoUndoBlock on the same object,
     * so the block is always closed right after the single addHistory call.
     */
    private void addHistory(ClcObject list, MergeOverlappingPairsInterpreter p) {
        list.startNoUndoBlock();
        list.addHistory(AlgoHistoryTools.createEnrichedEntry(list, this));
        list.endNoUndoBlock();
    }

    /**
     * There are two modes. With up to 100 inputs, each list gets its own child activity weighted
     * by its reads. With more, the algo's own activity is reused and only its overall progress is
     * updated.
     */
    private Activity startActivity(SequenceList sl, int i, long readsDone, long totalReadCount, OutputHandler handler) throws InterruptedException {
        if (getInputObjectsCount() <= 100) {
            int readCount = sl.size();
            // The weight is this list's share of all reads; 250 reads out of 1000 gives a child
            // measurer of 0.25.
            Activity activity = getChildMeasurer(readCount / (double) totalReadCount);
            // The %,d format groups digits, so 12345 reads shows as 12,345.
            String currentActivity = String.format("Merging %s: %,d reads", sl.getName(), readCount);
            activity.setCurrentActivity(currentActivity);
            handler.postStatus(currentActivity, this);
            return activity;
        }

        if (i == 0) {
            // This summary status is posted only once, for the first list.
            handler.postStatus(String.format("Merging %,d sequencelists, having %,d reads", getInputObjectsCount(), totalReadCount), this);
        }
        // checkStop gives one cancellation point per list in the many-inputs mode.
        checkStop();
        // For example, 400 of 1000 reads done sets progress to 0.4.
        setProgress(readsDone / (double) totalReadCount);
        // The alglet gets a read-only wrapper of the shared activity instead of a per-list child
        // measurer.
        return Activities.getReadOnlyWrapper(getActivity());
    }

    /**
     * A fresh input iterator is used here, independent of the one that calculate loops over;
     * REGULAR sequence counts are summed across all inputs.
     */
    private long getReadCount() {
        long totalReadCount = 0;
        Iterator<? extends ClcObject> it = getInputObjectsIterator();
        while (it.hasNext()) {
            totalReadCount += SequenceTools.getSequenceCount(SequenceType.REGULAR, it.next());
        }
        return totalReadCount;
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
