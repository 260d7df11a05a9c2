/*
 * Draws a random subsample of one sequence list and posts it on the nucleotide or protein output
 * channel, depending on the list's type. calculate turns the parameters into a target read count
 * and derives a seed. runSampling then makes one selection pass that keeps input order and treats
 * a mate pair as one unit. If shuffling is on, each kept read gets a random rank, and a sort on
 * that rank follows the pass. A TemporaryObjectManager holds the builder and the output until they
 * are handed on, and its finally block disposes whatever is still registered.
 */
package com.zalvevio.genomics.base.algo.samplereads;

import com.zalvevio.algorithms.sequencelist.common.SequenceListChannels;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;

@NonExclusive(minThreads = 1, maxThreads = 1)
public class ExtractSubSampleOfReadsAlgo extends Algo implements DefaultPermissionController {
    /**
     * Key of the per-read random rank written by runSampling when shuffling is requested;
     * RankComparator reads it back and fails if it is absent.
     */
    private static final String RANK_ANNOTATION_KEY = "sample_rank";

    public static final String ID = "sample_reads";
    public static final String NAME = "Subsample Sequence List";

    public static final double VERSION = 1.3;
    public static long algoVersionUID = -9116175072895687199L;

    public static final ChannelDescription<SequenceList> INPUT = ChannelDescription.create(SequenceListChannels.SEQUENCE_LIST.getName(),
                SequenceList.class,
                "reads");

    public static final ChannelDescription<NucleotideSequenceList> NUCLEOTIDE_OUTPUT = ChannelDescription.create(SequenceListChannels.NUCLEOTIDE_SEQUENCE_LIST.getName(),
                                NucleotideSequenceList.class,
                                "sampled-reads");
    public static final ChannelDescription<ProteinSequenceList> PROTEIN_OUTPUT = SequenceListChannels.PROTEIN_SEQUENCE_LIST;

    public static final String TAG = "sampled";
    /**
     * Shared generator used only to draw seeds in random mode; reproducible mode never touches it.
     */
    private static final Random RANDOM_FOR_SEED = new Random();

    public ExtractSubSampleOfReadsAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(NUCLEOTIDE_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(PROTEIN_OUTPUT.createDefaultOutputChannel());
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new ExtractSubSampleOfReadsParametersInterpreter(parameters);
    }

    @Override
    public String getName() {
        return NAME;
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
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);
        // Returns early on a wrong count so the type check below runs only for a single input.
        if (getInputObjectsCount() != 1) {
            problems.put("Exactly one list of sequences must be specified");
            return;
        }
        Iterator iterator = getInputObjectsIteratorProvider().iterator();
        ClcObject object;
        while (iterator.hasNext()) {
            object = (ClcObject) iterator.next();
            if (!(object instanceof SequenceList)) {
                problems.put("Input object " + object.getName() + " is not a sequence list.");
            }
        }
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        final TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            // Taking just the first input relies on checkParametersAndInput having required
            // exactly one sequence list.
            final SequenceList input = (SequenceList) getInputObjectsIterator().next();
            final int readCount = input.size();

            final ExtractSubSampleOfReadsParametersInterpreter p = new ExtractSubSampleOfReadsParametersInterpreter(getParameters());

            final int targetReadCount;
            switch (p.sampleSizeType.get()) {
                case SAMPLE_SIZE:
                    // The sample size is a long but is capped at the int read count, so the cast
                    // cannot overflow; e.g. 500 reads with sample size 1,000,000 gives 500.
                    targetReadCount = (int) Math.min(readCount, p.sampleSize.get());
                    break;
                case SAMPLE_PERCENTAGE:
                    int samplePct = p.samplePercentage.get();
                    // Counts reads, not pairs, and rounds half up; e.g. 1,001 reads at 20% gives
                    // 200.2, rounded to 200; runSampling later halves this for paired lists.
                    targetReadCount = (int) Math.round(readCount * (samplePct / 100D));
                    break;
                default:
                    throw new AlgoException("Unknown SampleSizeType");
            }


            final Activity activity = getActivity();

            boolean shuffle = p.shuffle.get();
            // When shuffling, the sort gets 80% of the progress bar and sampling gets the
            // remaining 20%; without shuffling, sampling reports on the whole activity.
            double shuffleRelativeProgress = 0.8;
            final Activity sampleActivity;
            if (shuffle) {
                sampleActivity = activity.getChildActivity(1 - shuffleRelativeProgress);
            } else {
                sampleActivity = activity;
            }

            final String sampleMessage = getSampleMessage(targetReadCount, input);
            activity.setCurrentActivity(sampleMessage);
            handler.postStatus(sampleMessage, this);
            // The seed is chosen before sampling and is posted and written to history, so a random
            // run can be traced from its output.
            long seed = getRandomSeed(readCount, targetReadCount, p.sampleType.get());
            handler.postStatus("Randomization seed will be "+seed, this);

            Random random = new Random(seed);
            // Passing shuffle makes runSampling attach the rank annotations that the sort below
            // needs; sorting without them throws.
            final SequenceList outputSequenceList = runSampling(input, targetReadCount, random, shuffle, tom, sampleActivity);
            sampleActivity.setProgress(1.0);

            // Registered so that a failure during shuffling or naming disposes the output; it is
            // deregistered once it is finished, so the finally block does not dispose the list
            // that gets posted.
            tom.registerClcObject(outputSequenceList);

            // If we want randomization, do it here
            if (shuffle) {
                final Activity shuffleActivity = activity.getChildActivity(shuffleRelativeProgress);
                shuffleActivity.setCurrentActivity("Randomizing order");
                handler.postStatus("Randomizing order...", this);
                outputSequenceList.startNoUndoBlock();
                // Sorting by independent random ranks yields a random order; both mates carry the
                // same rank, so they compare equal and end up next to each other unless another
                // entity draws the very same double.
                outputSequenceList.asIoListofBasicSequences().sort(RankComparator.INSTANCE, shuffleActivity);
                outputSequenceList.endNoUndoBlock();
                handler.postStatus("Done randomizing order", this);
                shuffleActivity.setProgress(1.0);
            }

            outputSequenceList.startNoUndoBlock();
            final String name = AlgoOutputNamingTools.createExtraTaggedName(input.getName(), TAG);
            outputSequenceList.setName(name);

            // The history entry holds the seed next to the usual parameters, so a random sample
            // can be rebuilt later.
            final HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(this);
            historyEntry.addParameterEntry("Randomization seed", Long.toString(seed));
            outputSequenceList.addHistory(historyEntry);

            outputSequenceList.endNoUndoBlock();

            tom.deregisterClcObject(outputSequenceList);

            // The list's own type decides the channel; the cast matches the check.
            if (outputSequenceList.isNucleotide()) {
                post(NUCLEOTIDE_OUTPUT, handler, (NucleotideSequenceList) outputSequenceList);
            } else {
                post(PROTEIN_OUTPUT, handler, (ProteinSequenceList) outputSequenceList);
            }
        } finally {
            // Disposes whatever is still registered: the builder if sampling failed before finish,
            // and the output if it never reached deregistration.
            tom.disposeAll();
        }
    }

    /**
     * For a valid paired list the counts are halved into pairs; e.g. sample size 200 from 2,000
     * reads prints 100 pairs of 1,000; %,d adds grouping separators.
     */
    private static String getSampleMessage(long sampleSize, SequenceList sl) {
        final int readCount = sl.size();
        if (PairedSequenceListTools.isValidPairedSequenceList(sl)) {
            return String.format("Sampling %,d pairs of reads from %s  (%,d pairs of reads)",
                    sampleSize / 2,
                    sl.getName(),
                    readCount / 2);
        }
        return String.format("Sampling %,d sequences from %s  (%,d sequences)",
                sampleSize,
                sl.getName(),
                readCount);
    }

    /**
     * Get a random subset of a sequence list.
     */
    static SequenceList runSampling(SequenceList reads,
                                                   int targetReadCount,
                                                   Random random,
                                                   boolean prepareShuffling,
                                                   final TemporaryObjectManager tom,
                                                   Activity activity) throws InterruptedException {
        // An entity is one read, or a mate pair for a valid paired list, so sampling never splits
        // a pair.
        final boolean paired = PairedSequenceListTools.isValidPairedSequenceList(reads);
        final int readsInEntity = paired ? 2 : 1;

        final int inputReadCount = reads.size();
        final int targetEntityCount;
        final int inputEntityCount;
        // Integer division drops an odd leftover read; e.g. a paired target of 7 reads becomes 3
        // pairs, giving 6 reads.
        targetEntityCount = targetReadCount / readsInEntity;
        inputEntityCount = inputReadCount / readsInEntity;

        final SequenceListBuilder slb = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
        final ReadGroup readGroup = reads.getReadGroup();
        if (readGroup != null) {
            // The output builder takes a read-group object made from the input's read group when
            // the input has one.
            slb.setReadGroup(readGroup.createObject());
        }
        // Registered so that an exception or stop before finish still cleans up the builder.
        tom.registerCleanupable(slb);
        final SequenceFactory sf = FactoryManager.getInstance().getSequenceFactory();

        int targetEntityIndex = 0;
        // Selection sampling: each entity is kept with probability (still needed)/(still
        // available), which keeps exactly targetEntityCount entities in input order; e.g. for 2 of
        // 4 the first is kept with 0.5, and once the needed and available counts are equal the
        // probability is 1, so every remaining entity is taken; the loop stops as soon as the
        // target is met.
        for (int inputEntityIndex = 0; inputEntityIndex < inputEntityCount && targetEntityIndex < targetEntityCount; ++inputEntityIndex) {
            double probability = (1d * targetEntityCount - targetEntityIndex) / (1d * inputEntityCount - inputEntityIndex);
            // One draw per visited entity plus one rank draw per kept entity when shuffling;
            // changing this order changes which reads a given seed selects.
            double d = random.nextDouble();
            if (d < probability) {
                if (paired) {
                    final BasicSequence bsCopy = sf.createBasicSequence(reads.getBasicSequence(2 * inputEntityIndex));
                    final BasicSequence mateCopy = sf.createBasicSequence(reads.getBasicSequence(2 * inputEntityIndex + 1));

                    if (prepareShuffling) {
                        final double rank = random.nextDouble();
                        // Both mates get the same rank so the later sort keeps them together.
                        bsCopy.addAnnotation(RANK_ANNOTATION_KEY, rank);
                        mateCopy.addAnnotation(RANK_ANNOTATION_KEY, rank);
                    }

                    // To maintain the assertion NumberOfSequences % 2 == 0
                    slb.addSequence(bsCopy);
                    slb.addSequence(mateCopy);
                } else {
                    final BasicSequence bsCopy = sf.createBasicSequence(reads.getBasicSequence(inputEntityIndex));

                    if (prepareShuffling) {
                        final double rank = random.nextDouble();
                        bsCopy.addAnnotation(RANK_ANNOTATION_KEY, rank);
                    }
                    slb.addSequence(bsCopy);
                }
                ++targetEntityIndex;
            }

            // Progress is updated and a stop is checked at index 0 and then every 65,535 entities,
            // which keeps the overhead low on large lists.
            if (inputEntityIndex % 0xffff == 0) {
                activity.setProgress(inputEntityIndex, inputEntityCount);
                activity.checkStop();
            }
        }

        SequenceList sequenceList = slb.finish();

        // Deregister slb from cleanup because we've already called finish
        tom.deregisterCleanupable(slb);
        // Set paired or not if supported on the original
        if (PairedSequenceListTools.isPairedEndSupported(reads)) {
            sequenceList.startNoUndoBlock();
            // Carries the paired-end status of the input over to the new list, and only does so
            // where the input supports paired-end status.
            PairedSequenceListTools.copyPairedEndStatus(reads, sequenceList);
            sequenceList.endNoUndoBlock();
        }

        return sequenceList;
    }

    private static long getRandomSeed(long readCount, long sampleSize, ExtractSubSampleOfReadsParametersInterpreter.SampleType sampleType) {
        switch (sampleType) {
            case SAMPLE_REPRODUCIBLE:
                // The seed depends only on the input size and the target, so the same list and
                // size give the same sample; e.g. 1,000 reads with target 100 gives 13,000 + 1,900
                // = 14,900.
                return 13L * readCount + 19L * sampleSize;
            case SAMPLE_RANDOM:
                return RANDOM_FOR_SEED.nextLong();
            default:
                // Only reachable if a new SampleType constant is added without a matching seed
                // rule.
                throw new IllegalArgumentException("Unexpected sample type "+sampleType);
        }
    }

    /**
     * Orders sequences by the rank that runSampling stored, ascending; every compared sequence
     * must carry that rank.
     */
    private static class RankComparator implements Comparator<BasicSequence> {
        public static final Comparator<BasicSequence> INSTANCE = new RankComparator();
        @Override
        public int compare(BasicSequence o1, BasicSequence o2) {
            final Double r1 = (Double)o1.getAnnotation(RANK_ANNOTATION_KEY);
            final Double r2 = (Double)o2.getAnnotation(RANK_ANNOTATION_KEY);
            // Missing ranks mean the list was not sampled with shuffling prepared, so the sort
            // stops with an exception rather than giving an arbitrary order.
            if (r1 == null) {
                throw new IllegalStateException("Had no rank on " + o1);
            }
            if (r2 == null) {
                throw new IllegalStateException("Had no rank on " + o2);
            }

            return r1.compareTo(r2);
        }
    }
}
