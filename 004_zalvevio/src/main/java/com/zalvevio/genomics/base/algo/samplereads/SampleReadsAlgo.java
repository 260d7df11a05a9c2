/*
 * Samples reads from each input nucleotide list and emits every non-empty sample both as an output
 * object and on the sampled-reads channel. calculate first counts all input sequences, then turns
 * the parameters into one target count per list, either by spreading a fixed total in proportion
 * to list sizes or by applying a percentage. It then visits the lists in the same order and hands
 * each list and its count to a fresh sampling alglet as a SampleRequest. Each collected result
 * gets a history entry before it is posted.
 */
package com.zalvevio.genomics.base.algo.samplereads;

import com.zalvevio.api.base.algorithm.ActivityProviders;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.CollectingOutputDataHandler;
import com.zalvevio.api.base.algorithm.InputChannels;
import com.zalvevio.api.base.algorithm.OutputDataHandlers;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activities;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@NonExclusive(minThreads = 1, maxThreads = 1)
public class SampleReadsAlgo extends Algo {
    public static long SERIAL_VERSION_UID = 137263163754645L;
    public static final String CLASS_KEY = "sample_reads";
    public static final double VERSION = 1.2;
    public static final String NAME = "Sample Reads";

    public static final ChannelDescription<NucleotideSequenceList> READS_CHANNEL =
            ChannelDescription.create("Reads", NucleotideSequenceList.class, "reads");

    /**
     * calculate posts each collected result here as well as passing it to the output handler.
     */
    public static final ChannelDescription<NucleotideSequenceList> SAMPLED_READS_CHANNEL =
            ChannelDescription.create("Sampled Reads", NucleotideSequenceList.class, "sampled-reads");

    public SampleReadsAlgo(ApplicationContext context) {
        super(context);
        addInputChannel(READS_CHANNEL.createDefaultInputChannel());
        addOutputChannel(SAMPLED_READS_CHANNEL.createDefaultOutputChannel());
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new ExtractSubSampleOfReadsParametersInterpreter(parameters);
    }

    @Override
    public void checkParametersAndInput(Target<String> target) {
        super.checkParametersAndInput(target);
        // The early return skips the type check below, so a wrong input count yields just this one
        // message.
        if (getInputObjectsCount() != 1) {
            target.put("Exactly one list of nucleotide sequences must be specified");
            return;
        }
        for (ClcObject object : getInputObjectsIteratorProvider()) {
            if (!(object instanceof NucleotideSequenceList)) {
                target.put("Input object " + object.getName() + " is not a nucleotide sequence list.");
            }
        }
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor executor)
            throws AlgoException, InterruptedException {
        // Holds temporary objects made while sampling; the finally block disposes all of them,
        // including when sampling throws or is interrupted.
        final TemporaryObjectManager manager = new TemporaryObjectManager();
        // Used only to add custom parameters to history entries; the sampling choices below read
        // parameterInterpreter.
        final ExtractSubSampleOfReadsParametersInterpreter interpreter =
                new ExtractSubSampleOfReadsParametersInterpreter(getParameters());
        try {
            // Compute the total number of sequences in the input sequence lists:
            // Count is needed for progress information, and to determine the number of sequences
            // to sample from each list if a sample size is set.
            long totalSequenceCount =
                    SequenceTools.getSequenceCount(SequenceType.REGULAR, getInputObjectsIterator());

            // For progress information
            long seenSeqCount = 0;

            // Determine the number of sequences to use from each sequence list
            final ExtractSubSampleOfReadsParametersInterpreter parameterInterpreter =
                    new ExtractSubSampleOfReadsParametersInterpreter(getParameters());
            // This unchecked cast lets non-list elements through until the loop uses them;
            // checkParametersAndInput rejects such input beforehand.
            final Iterable<? extends NucleotideSequenceList> inputSequenceLists =
                    (Iterable<? extends NucleotideSequenceList>) (Iterable<?>) getInputObjectsIteratorProvider();
            // Entry i holds the count for the i-th list of inputSequenceLists; the loop below
            // reads it by seqListCount, so both passes must visit the lists in the same order.
            List<Long> samplesPerList = null;
            switch (parameterInterpreter.sampleSizeType.get()) {
                case SAMPLE_SIZE:
                    samplesPerList =
                            computeSampleSizes(inputSequenceLists, totalSequenceCount, parameterInterpreter.sampleSize.get());
                    break;
                case SAMPLE_PERCENTAGE:
                    samplesPerList = computeSamplePercentages(inputSequenceLists, parameterInterpreter.samplePercentage.get());
                    break;
                default:
                    throw new AlgoException("Unknown SampleSizeType");
            }
            // For messaging the number of empty lists can be counted
            int sequenceListWithNoSamples = 0;
            // Number of sequence list sampled
            int seqListCount = 0;
            for (NucleotideSequenceList list : inputSequenceLists) {
                // Activity that reports the progress of sampling this sequence list
                Activity childMeasurer =
                        createSamplingActivity(samplesPerList.get(seqListCount), list, seqListCount, seenSeqCount,
                                totalSequenceCount, handler);

                // A new alglet is created for each list, so no sampling state carries over from
                // one list to the next.
                SampleReadsAlglet alglet = new SubSampleReadsAlglet();
                InputChannels.putSingleton(alglet.createInputChannel(), new SampleRequest(list,
                        samplesPerList.get(seqListCount),
                        parameterInterpreter.sampleType.get() == ExtractSubSampleOfReadsParametersInterpreter.SampleType.SAMPLE_RANDOM));
                CollectingOutputDataHandler handler2 = OutputDataHandlers.createSingletonCollector();
                alglet.getSampledReadsChannel().addHandler(handler2);
                alglet.calculate(getParameters(), manager, ActivityProviders.singleton(list, childMeasurer));

                // The running total drives overall progress when more than 100 lists are
                // processed, in createSamplingActivity.
                seenSeqCount += list.size();
                // A null result means the alglet emitted nothing for this list; no output or
                // history entry is produced for it.
                if (handler2.getCollected() == null) {
                    // Below ten inputs each empty list is named here; from ten upward the empty
                    // lists are only counted and reported once after the loop.
                    if (getInputObjectsCount() < 10) {
                        handler.postMessage(list.getName() + " no reads sampled", this);
                    }
                    sequenceListWithNoSamples++;
                } else {
                    // The collected list is wrapped so history entries and output posting can take
                    // a list.
                    List<NucleotideSequenceList> result = CreateList.of((NucleotideSequenceList) handler2.getCollected());
                    addHistoryToLists(result, interpreter);
                    handler.postOutputObjects(result, this);
                    postToChannel(SAMPLED_READS_CHANNEL, (NucleotideSequenceList) handler2.getCollected());
                }
                seqListCount++;
            }
            if (sequenceListWithNoSamples > 0 && getInputObjectsCount() >= 10) {
                String countString = StringTools.getCountString(sequenceListWithNoSamples, "sequence list");
                handler.postMessage(countString + " no reads sampled", this);
            }
        } finally {
            manager.disposeAll();
        }
    }

    /**
     * Spreads sampleSize over the lists in proportion to their sequence counts, rounding paired
     * lists down to whole pairs and never exceeding a list's count, then hands out the remainder.
     */
    static List<Long> computeSampleSizes(Iterable<? extends NucleotideSequenceList> inputSequenceLists,
                                         long totalSequenceCount, long sampleSize) {
        List<Long> samplesPerList = new ArrayList<Long>();
        // If the request covers every sequence, each list gives all of them. With a zero total and
        // a non-negative sampleSize this branch is taken, so the division below never gets a zero
        // divisor.
        if (totalSequenceCount <= sampleSize) {
            // Take all the reads from all the sequence lists
            for (NucleotideSequenceList inputSequenceList : inputSequenceLists) {
                // All the reads from this sequence list
                samplesPerList.add(SequenceTools.getSequenceCount(SequenceType.REGULAR, inputSequenceList));
            }
        } else {
            // Distribute the required sample number to the individual lists based on their relative sequence sizes
            long distributedSoFar = 0;
            for (NucleotideSequenceList inputSequenceList : inputSequenceLists) {
                // Set the base number to 1, since pairs are handled below.
                int pairedFactor = 1;
                if (PairedSequenceListTools.isValidPairedSequenceList(inputSequenceList)) {
                    pairedFactor *= 2;
                }
                long sequenceCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, inputSequenceList);
                // The multiplication comes before the divisions, so truncation happens once. For
                // example, a total of 100 with sampleSize 15: an unpaired list of 70 gets 1050 /
                // 100 = 10, and a paired list of 30 gets 450 / 100 = 4, then 4 / 2 * 2 = 4, an
                // even count.
                long numberHere = (sequenceCount * sampleSize / totalSequenceCount / pairedFactor) * pairedFactor;
                // Caps the share at the list's own count, so no list is asked for more sequences
                // than it has.
                numberHere = Math.min(numberHere, sequenceCount);
                samplesPerList.add(numberHere);
                distributedSoFar += numberHere;
            }
            // If any samples were left over, add one at a time to the lists that still have unsampled sequences.
            long remaining = sampleSize - distributedSoFar;
            if (distributedSoFar < sampleSize) {
                int currentList = 0;
                Iterator<? extends NucleotideSequenceList> iterator = inputSequenceLists.iterator();
                // The remainder is handed out in a single pass over the lists. Each visited list
                // gets at most one extra sequence, and only if it has unsampled sequences left.
                // remaining drops by one for every list visited, whether or not that list got one.
                // In the example, the first list gets the extra: 11 and 4.
                while (iterator.hasNext() && remaining > 0) {
                    NucleotideSequenceList inputSequenceList = iterator.next();
                    if (SequenceTools.getSequenceCount(SequenceType.REGULAR, inputSequenceList) >
                            samplesPerList.get(currentList)) {
                        samplesPerList.set(currentList, samplesPerList.get(currentList) + 1);
                    }
                    currentList++;
                    remaining--;
                }
            }
        }
        return samplesPerList;
    }

    static List<Long> computeSamplePercentages(Iterable<? extends NucleotideSequenceList> inputSequenceLists,
                                               int samplePercentage) {
        List<Long> samplesPerList = new ArrayList<Long>();
        // Rounds each list's share to the nearest whole number, with no pair adjustment; for
        // example, 27 reads at 10% gives 2.7, which rounds to 3.
        for (NucleotideSequenceList list : inputSequenceLists) {
            samplesPerList.add(
                    Math.round(
                            SequenceTools.getSequenceCount(SequenceType.REGULAR, list) * (samplePercentage / 100.0)
                    )
            );
        }
        return samplesPerList;
    }

    private void addHistoryToLists(List<NucleotideSequenceList> result, ExtractSubSampleOfReadsParametersInterpreter interpreter) {
        for (ClcObject object : result) {
            addHistoryEntry(object, interpreter);
        }
    }

    private void addHistoryEntry(ClcObject resultObject, ExtractSubSampleOfReadsParametersInterpreter interpreter) {
        // The history entry is added inside a no-undo block, which the method closes again once
        // the entry is stored.
        resultObject.startNoUndoBlock();
        HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(resultObject, this);
        interpreter.enrichHistoryEntryWithCustomParameters(entry, getApplicationContext());
        resultObject.addHistory(entry);
        resultObject.endNoUndoBlock();
    }

    /**
     * The algorithm calculates the sampled reads one NucleotideSequenceList at a time. For each sequence list
     * a child activity is created, unless there are more than 100 input lists; then the overall progress
     * is updated instead.
     *
     * @param list   the NucleotideSequenceList
     * @param index  the loop counter used to iterate the input objects
     * @param handler the handler that provide user information
     * @return the child measurer
     * @throws InterruptedException if the user cancels the process
     */
    private Activity createSamplingActivity(long requestedSamplesForThisList, SequenceList list, int index, long seenSeqCount, long totalSequenceCount, OutputHandler handler) throws InterruptedException {
        Activity act = null;
        // Up to 100 lists, each list gets its own child activity, weighted by its share of all
        // sequences. For example, a list of 200 sequences out of 1000 gets 0.2 of the progress
        // range.
        if (getInputObjectsCount() <= 100) {
            int listSequenceCount = list.size();
            double fractionOfAll = listSequenceCount / (double) totalSequenceCount;
            act = getChildMeasurer(fractionOfAll);
            // Paired lists are reported in pairs, so the requested count and the list size are
            // both halved. The shown count is never more than the list holds.
            if (PairedSequenceListTools.isValidPairedSequenceList(list)) {
                String msg = String.format("Sampling %,d pairs of reads from %s  (%,d pairs of reads)",
                        Math.min(requestedSamplesForThisList / 2, listSequenceCount / 2), list.getName(), listSequenceCount / 2);
                act.setCurrentActivity(msg);
                handler.postStatus(msg, this);
            } else {
                String msg = String.format("Sampling %,d reads from %s  (%,d reads)",
                        Math.min(requestedSamplesForThisList, listSequenceCount), list.getName(), listSequenceCount);
                act.setCurrentActivity(msg);
                handler.postStatus(msg, this);
            }
        } else {
            // Above 100 lists, the overall status message is posted only once, for the first list.
            if (index == 0) {
                String msg = String.format("Sampling %,d sequencelists, having %,d reads",
                        getInputObjectsCount(), totalSequenceCount);
                handler.postStatus(msg, this);
            }
            // checkStop gives cancellation a chance on every list in this branch. Overall progress
            // is then set from the sequences already seen, for example 500 of 1000 gives 0.5.
            checkStop();
            setProgress(seenSeqCount / (double) totalSequenceCount);
            // The alglet gets a read-only view of the main activity rather than a child measurer,
            // so it cannot change this algorithm's progress.
            act = Activities.getReadOnlyWrapper(getActivity());
        }
        return act;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }
}
