/*
 * Alglet that takes one SampleRequest and posts a sub-sample of its nucleotide reads as a new
 * list. For a valid paired list, entries 2i and 2i+1 form one unit, so counts and indices are in
 * pairs; otherwise each read is a unit. The requested count is converted to units and capped at
 * the number available. selectIndices then chooses unit indices, either reproducibly from a fixed
 * seed or from an unseeded generator, and the chosen entries are rebuilt into a
 * SequenceListBuilder in their original order. On every path that reaches the output, the channel
 * is opened and closed, and a list is posted only when at least one read was selected.
 */
package com.zalvevio.genomics.base.algo.samplereads;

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
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.util.BitSet;
import java.util.List;
import java.util.Random;

/**
 * Alglet that extracts a sub-sample of reads from a sequence list.
 */
public class SubSampleReadsAlglet extends AbstractAlglet implements SampleReadsAlglet {

    /**
     * Factories are looked up once when the class loads and are shared by all instances.
     */
    private static final SequenceListFactory sequenceListFactory = FactoryManager.getInstance().getSequenceListFactory();
    private static final SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();

    /**
     * Both sentinels are zero-length and are compared by identity (==) in calculateInner. Only
     * these exact instances signal the empty or full case, and their contents are never read.
     */
    final static BitSet emptySelection = new BitSet(0);
    final static BitSet fullSelection = new BitSet(0);

    public SubSampleReadsAlglet() {

        // The channel keys "reads" and "sampled reads" must match those used in createInputChannel
        // and getSampledReadsChannel.
        super(
                CreateList.of(
                        InputChannels.createDefaultChannel("Input reads and sample sizes", "Input reads and sample sizes", SampleRequest.class, "reads")
                ),
                CreateList.of(
                        OutputChannels.createDefaultChannel("Sampled reads", "Sampled reads", NucleotideSequenceList.class, "sampled reads")
                )
        );
    }

    //CHECKSTYLE:OFF
    public List<AlgoParametersInterpreter> getParameterInterpreters(final AlgoParameters parameters) {
        return CreateList.of(this.<AlgoParametersInterpreter>createInterpreter(parameters));
    }

    protected void calculateInner(final AlgoParameters args, final TemporaryObjectManager manager, final ActivityProvider activityProvider) throws AlgoException, InterruptedException {

        SampleRequest request = InputChannels.takeSingleton(createInputChannel());
        NucleotideSequenceList list = request.reads;
        Activity activity = activityProvider.getActivityFor(list);
        // A valid paired list is treated as units of two consecutive entries, which halves both
        // the requested count and the available count.
        int pairCount = 1;
        if (PairedSequenceListTools.isValidPairedSequenceList(list)) {
            pairCount = 2;
        }
        int listSize = list.size();
        // Integer division works in units. For example, a request of 1001 reads on a paired list
        // gives 500 pairs, and a request of 1 gives 0.
        long sampleSize = request.sampleCount / pairCount;
        // A zero-unit request still opens and closes the output channel, so downstream sees a
        // finished channel with no objects.
        if (sampleSize == 0) {
            getSampledReadsChannel().startPosting();
            getSampledReadsChannel().endPosting();
            return;
        }
        // Number of units available. A paired list of 10 entries gives 5, and an odd count drops
        // the last entry.
        int max_reads = listSize / pairCount;

        // Caps the request at what exists. For example, a request of 700 pairs on 500 pairs gives
        // 500, which makes selectIndices return fullSelection.
        long totalToGet = Math.min(sampleSize, max_reads);

        SequenceListBuilder builder = sequenceListFactory.createBuilder();

        builder.setReadGroup(list.getReadGroup());
        // Registered so the builder is released if sampling is interrupted or throws before the
        // explicit disposal below.
        manager.registerCleanupable(builder);


        // An empty list leaves the builder empty, so nothing is posted, but the channel is still
        // opened and closed below.
        if (listSize > 0) {/*Only if there are reads in the list*/
            IoList ioList;
            int current = 1;
            // The cast cannot overflow because totalToGet is at most max_reads, which is an int.
            BitSet selection = selectIndices(max_reads, (int) totalToGet, request.randomSampling);
            // When every unit is selected, the raw list is copied entry by entry. For a paired
            // list this copies both mates without any index arithmetic.
            if (selection == fullSelection) {
                for (Object ab : list.asIoListofBasicSequences()) {
                    BasicSequence s = (BasicSequence) ab;
                    builder.addSequence(sequenceFactory.createBasicSequence(s));
                    current++;
                    activity.setProgress(current, totalToGet);
                }
            } else {
                if (pairCount == 2) {
                    ioList = list.asIoListofBasicSequences();
                    // Unit index i maps to entries 2i and 2i+1, so mates stay adjacent and in
                    // order. For example, index 3 copies entries 6 and 7.
                    for (int index = selection.nextSetBit(0); index >= 0; index = selection.nextSetBit(index + 1)) {
                        builder.addSequence(sequenceFactory.createBasicSequence((BasicSequence) ioList.get(index * 2)));
                        builder.addSequence(sequenceFactory.createBasicSequence((BasicSequence) ioList.get(index * 2 + 1)));
                        current += 2;
                        activity.setProgress(current, totalToGet);
                    }
                } else {
                    ioList = list.asIoListofBasicSequences();
                    for (int index = selection.nextSetBit(0); index >= 0; index = selection.nextSetBit(index + 1)) {
                        builder.addSequence(sequenceFactory.createBasicSequence((BasicSequence) ioList.get(index)));
                        current += 1;
                        activity.setProgress(current, totalToGet);
                    }
                }
            }
        }
        getSampledReadsChannel().startPosting();
        // Posting is skipped when no read was added, leaving an opened and closed channel with no
        // output object.
        if (builder.getSequenceCount() > 0) {
            postSampledList(getSampledReadsChannel(), builder, list.getName() + " sampled", list);
        }
        manager.disposeCleanupable(builder);
        getSampledReadsChannel().endPosting();
    }


    /**
     * Finishes the builder into a list, renames it, and copies the paired-end status from the
     * source, so a sample of a paired list is also marked as paired.
     */
    private void postSampledList(final OutputChannel<NucleotideSequenceList> outputChannel, SequenceListBuilder builder, final String newName, final NucleotideSequenceList oldList) {
        if (builder.getSequenceCount() > 0) {
            NucleotideSequenceList output = (NucleotideSequenceList) builder.finish();
            output.startNoUndoBlock();
            output.setName(newName);
            if (oldList != null) {
                PairedSequenceListTools.copyPairedEndStatus(oldList, output);
            }
            if (oldList.getReadGroup() != null) {
                builder.setReadGroup(oldList.getReadGroup().createObject());
            }
            output.endNoUndoBlock();

            outputChannel.postOutputObject(output);
        }
    }


    /*Randomly selects desiredSize indices in the interval [0, listSize) and stores them in a BitSet.
    Returns the shared empty or full selection when nothing or everything is requested.

    The generator is seeded from listSize and desiredSize unless randomInit is set, so the
    sample is reproducible by default.

    If more than half of the list is requested, the complement is selected instead and the
    set is inverted before returning.
    A first pass turns on each index with probability (target / listSize); any remaining
    indices are then picked uniformly at random until the target count is reached.
    */
    static BitSet selectIndices(int listSize, int desiredSize, boolean randomInit) {
        // Rejects requests outside 0 to listSize before any random work is done.
        if (desiredSize > listSize || desiredSize < 0) {
            throw new IndexOutOfBoundsException("Sample size of " + desiredSize + " doesn't with list size of " + listSize);
        }
        if (desiredSize == 0) {
            return emptySelection;
        }
        if (desiredSize == listSize) {
            return fullSelection;
        }

        //Set a seed if we want determinism, or don't set it if we want random
        Random generator;
        if (randomInit) {
            generator = new Random();
        } else {
            // Fixed seed from the two sizes. For example, 100 and 30 give 100·13 + 30·19 = 1870,
            // so the same sizes always yield the same sample. The long literals keep the product
            // from overflowing.
            generator = new Random(listSize * 13L + desiredSize * 19L);
        }
        // Works on the smaller side. For example, 70 of 100 sets 30 bits and inverts them at the
        // end, so the filling loop below never has to work in a mostly full set.
        int targetHits = Math.min(desiredSize, listSize - desiredSize); //Number of hits we are looking. If we are asked for more than half the list, we are looking for the inverted set.
        int currentHits = 0;

        BitSet result = new BitSet(listSize);
        //Decision threshold
        double rate = ((double) targetHits) / listSize;
        // The first pass sets each index with probability target/listSize and stops once the
        // target is reached. It can finish with fewer hits than the target, in which case the loop
        // below makes up the difference.
        for (int i = 0; i < listSize && currentHits < targetHits; i++) {
            if (generator.nextDouble() <= rate) {
                result.set(i);
                currentHits++;
            }
        }
        // Rejection sampling on unset indices. It terminates because the target is at most half of
        // listSize, so free slots always remain.
        while (currentHits < targetHits) {
            int x = generator.nextInt(listSize);
            if (!result.get(x)) {
                result.set(x);
                currentHits++;
            }
        }
        // For 70 of 100, the 30 chosen indices are flipped into the 70 that are returned.
        if (targetHits != desiredSize) { /*Inverts the set before returning*/
            result.flip(0, listSize);
        }
        return result;
    }


    public ExtractSubSampleOfReadsParametersInterpreter createInterpreter(final AlgoParameters args) {
        return new ExtractSubSampleOfReadsParametersInterpreter(args);
    }


    public InputChannel<SampleRequest> createInputChannel() {
        return getInputChannel(SampleRequest.class, "reads");
    }

    public OutputChannel<NucleotideSequenceList> getSampledReadsChannel() {
        return getOutputChannel(NucleotideSequenceList.class, "sampled reads");
    }

}
