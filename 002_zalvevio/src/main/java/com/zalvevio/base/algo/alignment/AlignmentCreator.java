/*
 * Runs multiple sequence alignment as an algorithm with one sequence input channel and one
 * alignment output channel. Input checks reject sets with fewer than two regular sequences, a mix
 * of nucleotide and protein, or too many sequences or residues. calculate flattens the inputs and
 * drops empty sequences. It picks a scoring table and configures an AlignmentEngine with gap
 * costs, a thread count and a memory budget held in LazyReferenceCache for the run. It then names
 * the result, adds history and posts it to the output handler and the channel. As a
 * PermissionController it reports every permission as denied for any object, giving "Alignment in
 * progress" as the reason.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.algo.alignment.AlignmentParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.HistoryEntryEnricher;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.Blosum62Matrix;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;
import com.zalvevio.base.algo.alignment.multi.AlignmentEngine;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPointTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Algo for general multiple sequence alignment
 */
@NonExclusive(minThreads = 1, maxThreads = -1)
public class AlignmentCreator extends Algo implements PermissionController {

    public static final String ALIGNMENT_KEY = "alignment";
    public static final double VERSION = 1.02;
    public static long SERIAL_VERSION_UID = -6213016262013464065L;
    /**
     * Upper bound on the number of regular sequences that checkSequenceSet accepts.
     */
    public static final int MAX_SEQUENCES = 100000;
    /**
     * Upper bound on the length value SequenceTools.getSequenceLength reports for the whole set;
     * above it validation reports "Data set too large".
     */
    public static final long MAX_SEQUENCE_LENGTH = 20000000;

    /**
     * Input channel; getInputSequences reads every input object back as a SequenceSource.
     */
    public static final ChannelDescription<SequenceSource> SEQUENCES_CHANNEL =
            ChannelDescription.create("Sequences", SequenceSource.class,
                                      "sequences");
    /**
     * Output channel; calculate posts the finished alignment here as well as to the output
     * handler.
     */
    public static final ChannelDescription<Alignment> ALIGNMENT_CHANNEL =
            ChannelDescription.create("Alignment", Alignment.class,
                                      "alignment");
    /**
     * Extra hook applied to the history entry after the parameters have enriched it; the
     * one-argument constructor passes HistoryEntryEnricher.NULL.
     */
    private final HistoryEntryEnricher historyEnricher;
    /**
     * A value above zero caps the memory reservation in MiB; the default -1 leaves the size to
     * estimateMemory.
     */
    private int memoryLimitMb = -1;
    /**
     * A value above zero replaces the pair-count bound in computeThreadCount with min(limit,
     * processor count); -1 leaves it unset.
     */
    private int threadLimit = -1;

    public AlignmentCreator(ApplicationContext context) {
        this(context, HistoryEntryEnricher.NULL);
    }

    public AlignmentCreator(ApplicationContext context, HistoryEntryEnricher historyEnricher) {
        super(context);
        this.historyEnricher = historyEnricher;
        this.addInputChannel(SEQUENCES_CHANNEL.createDefaultInputChannel());
        this.addOutputChannel(ALIGNMENT_CHANNEL.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return "Create Alignment";
    }

    public String getClassKey() {
        return ALIGNMENT_KEY;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    public boolean isSuspendable() {
        return true;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new AlignmentParameters(parameters);
    }

    @Override
    public void checkParametersAndInput(Target<String> validator) {
        super.checkParametersAndInput(validator);
        // Runs after the base parameter checks, so input problems are added to the same validator.
        validateSequences(getInputSequences(), validator);
    }

    /**
     * Adds the set checks of checkSequenceSet plus a minimum of two regular sequences. Zero
     * sequences yields only the minimum-count message. A single sequence passes the set checks and
     * then fails the minimum.
     */
    static void validateSequences(List<SequenceSource> sequences, Target<String> validator) {
        checkSequenceSet(sequences, validator);
        long sequenceCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, sequences);
        if (sequenceCount < 2) {
            validator.put("At least two sequences are required for alignment");
        }
    }

    /**
     * Reports at most one problem: the checks run in the order mixture, count, length, and each
     * returns after its message. A set with zero regular sequences returns at once, before
     * sequences.get(0) is read.
     */
    static void checkSequenceSet(List<SequenceSource> sequences, Target<String> validator) {
        long sequenceCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, sequences);
        if (sequenceCount == 0) {
            return;
        }
        boolean nucleotide = SequenceTools.isNucleotide(sequences.get(0));
        // Each source is compared with the first, so one protein source among nucleotides, or the
        // reverse, is enough to reject the set.
        for (SequenceSource sequence : sequences) {
            if (nucleotide != SequenceTools.isNucleotide(sequence)) {
                validator.put("Cannot align a mixture of nucleotide and protein sequences");
                return;
            }
        }
        if (MAX_SEQUENCES < sequenceCount) {
            validator.put(String.format("Cannot align more than %,d sequences", MAX_SEQUENCES));
            return;
        }
        long sequenceLength = SequenceTools.getSequenceLength(SequenceType.REGULAR, sequences);
        if (MAX_SEQUENCE_LENGTH < sequenceLength) {
            validator.put("Data set too large");
        }
    }

    public void setMemoryLimitMb(int mb) {
        this.memoryLimitMb = mb;
    }

    public void setThreadLimit(int threadLimit) {
        this.threadLimit = threadLimit;
    }

    @Override
    public void calculate(OutputHandler context, CallableExecutor coworkerExecutor)
            throws AlgoException, InterruptedException {
        AlignmentParameters parameters = new AlignmentParameters(getParameters());
        List<SequenceSource> sequences = getInputSequences();
        List<SequenceSource> alignmentInput = new ArrayList<SequenceSource>();
        // Stays true only when no input is an Alignment and every plain or listed sequence carries
        // trace data; it only triggers an advisory message.
        boolean allTraced = true;
        for (SequenceSource s : sequences) {
            if (s instanceof Alignment) {
                Alignment a = (Alignment) s;
                allTraced = false; // Already aligned, so ignore
                // With redoAlignments set, the existing alignment is split into its sequences and
                // realigned from scratch; otherwise the alignment goes to the engine as one unit.
                if (parameters.redoAlignments.get()) {
                    for (int i = 0, n = a.getSequenceCount(); i < n; i++) {
                        alignmentInput.add(a.getSequence(i));
                    }
                } else {
                    alignmentInput.add(a);
                }
            } else if (s instanceof SequenceList) {
                // Lists are expanded so each member sequence is aligned and trace-checked on its
                // own.
                for (Sequence seq : ((SequenceList) s).asListOfSequences()) {
                    alignmentInput.add(seq);
                    allTraced = allTraced && TraceDataTools.hasTraceData(seq);
                }
            } else {
                // Any other input must be a Sequence; a different SequenceSource type throws
                // ClassCastException here.
                Sequence seq = (Sequence) s;
                alignmentInput.add(seq);
                allTraced = allTraced && TraceDataTools.hasTraceData(seq);
            }
        }
        if (allTraced) {
            context.postMessage("Warning: Sequences have trace data and are probably best aligned using the Sequencing Data Analysis tools", this);
        }
        // Measured before empty sequences are removed, and used only in the status text.
        final long sequenceLength = SequenceTools.getSequenceLength(SequenceType.REGULAR, alignmentInput);
        int sequenceCount = 0;
        // Drops zero-length Sequence entries and counts the regular sequences in what remains; an
        // Alignment kept whole adds all its sequences to the count. E.g. inputs of lengths 120, 0
        // and 95 leave two entries and a count of 2.
        for (Iterator<SequenceSource> iterator = alignmentInput.iterator(); iterator.hasNext(); ) {
            SequenceSource sequenceSource = iterator.next();
            if (sequenceSource instanceof Sequence && ((Sequence) sequenceSource).getLength() == 0) {
                iterator.remove();
            } else {
                sequenceCount += SequenceTools.getSequenceCount(SequenceType.REGULAR, sequenceSource);
            }
        }
        // Reached when every input was an empty Sequence or nothing was given; the run ends with a
        // message and no output.
        if (alignmentInput.size() == 0) {
            context.postMessage("No non-empty sequences to align", this);
            return;
        }

        // The type comes from the first original input; validation has already required all inputs
        // to agree on it.
        boolean nucleotide = SequenceTools.isNucleotide(sequences.get(0));
        int[][] scores;
        if (nucleotide) {
            scores = NucleotideScoring.getMatrix();
        } else {
            // Entries are scaled by 10 and truncated to int, e.g. 4 becomes 40 and -2 becomes -20;
            // row and column 20 keep Java's default of 0.
            Matrix matrix = Blosum62Matrix.getMatrix();
            // 21 x 21 table, only the first 20 rows and columns are taken from BLOSUM62
            scores = new int[21][21];
            for (int i = 0; i < 20; i++) {
                for (int j = 0; j < 20; j++) {
                    scores[i][j] = (int) (10 * matrix.getEntry(i, j));
                }
            }
        }

        AlignmentEngine engine = createEngine(parameters, scores, coworkerExecutor);
        LazyReferenceCache cache = LazyReferenceCache.INSTANCE;
        // Uses the sequence count taken after empty sequences were dropped.
        final int threadCount = computeThreadCount(parameters, sequenceCount);
        engine.setThreadCount(threadCount);
        final long memoryToReserve;
        // With a limit set, the reservation is the limit in bytes capped by what the cache can
        // reserve, e.g. 512 MiB gives 536870912 bytes. Otherwise it is the estimate, capped by the
        // larger of 50 MiB and half of the cache's reservable memory not yet allocated.
        if (memoryLimitMb > 0) {
            memoryToReserve = Math.min(memoryLimitMb * 1024L * 1024L, cache.getMaxReservable());
        } else {
            memoryToReserve = Math.min(estimateMemory(alignmentInput, engine, threadCount),
                                       Math.max(50 * 1024 * 1024, (cache.getMaxReservable() - cache.getAllocated()) / 2));
        }
        // Integer division rounds down, so a reservation below 1 MiB would give 0. The floor of 1
        // keeps the engine's limit positive while the cache still reserves the exact byte count.
        int memoryToReserveMb = (int) (memoryToReserve / 1024 / 1024);
        if (memoryToReserveMb < 1) {
            memoryToReserveMb = 1;
        }
        engine.setMemoryMb(memoryToReserveMb);
        // The activity covers 0.95 of this algorithm's progress; setProgress(1) after posting
        // completes the rest.
        final Activity alignmentActivity = startActivity(context, String.format("Aligning %s (%,d%s)",
                                                                                StringTools.getCountString(sequenceCount, "sequence"),
                                                                                sequenceLength,
                                                                                nucleotide ? "bp" : "aa"),
                                                         0.95);
        engine.setProgressMeasurer(alignmentActivity);
        // The finally block undoes reservation and allocation in reverse order, so the budget is
        // returned whether alignment succeeds or throws.
        cache.reserveMemory(memoryToReserve);
        cache.allocateMemory(memoryToReserve);
        try {
            // Fix points are used only when the parameter is on and at least two input sequences
            // carry fix points.
            final Alignment alignment = engine.align(alignmentInput, parameters.useFixPoints.get() &&
                                                                     FixPointTools.hasFixPointsInTwoSequences(alignmentInput));
            // The undo history is cleared and the history and name changes are wrapped in a
            // no-undo block, so the new alignment starts without these setup steps as edits.
            alignment.getUndoManager().discardAllEdits();
            finishActivity(alignmentActivity);
            alignment.startNoUndoBlock();
            // The entry is built from the algorithm and its referred inputs, enriched first by the
            // parameters and then by the injected enricher, before it is attached.
            final HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(alignment, this);
            parameters.enrichHistoryEntry(entry);
            historyEnricher.enrich(entry);
            alignment.addHistory(entry);
            // Named after the first original input, e.g. "geneA" gives "geneA alignment".
            alignment.setName(sequences.get(0).getName() + " alignment");
            alignment.endNoUndoBlock();
            context.postOutputObjects(CreateList.of(alignment), this);
            postToChannel(ALIGNMENT_CHANNEL, alignment);
            setProgress(1);
        } finally {
            cache.releaseMemory(memoryToReserve);
            cache.unreserveMemory(memoryToReserve);
        }
    }

    /**
     * Without a thread limit, the bound is the number of sequence pairs, n(n-1)/2, capped at
     * PairwiseAligner.MAX_THREADS; e.g. 3 sequences give 3. The bound is raised to at least 1,
     * since fewer than two sequences give 0 pairs, and the keyThreads parameter can only lower it.
     */
    private int computeThreadCount(AlignmentParameters parameters, int sequenceCount) {
        int maxDimension = threadLimit > 0
                           ? Math.min(threadLimit, Platform.getMaxProcessorCount())
                           : Math.min(sequenceCount * (sequenceCount - 1) / 2, PairwiseAligner.MAX_THREADS);
        if (maxDimension < 1) {
            maxDimension = 1;
        }
        return Math.min(parameters.keyThreads.get(), maxDimension);
    }

    /**
     * Estimates the bytes for pairwise work from the two longest basic sequences as length product
     * × 3 × threads × 4 bytes per int. E.g. lengths 1000 and 800 with 4 threads give
     * 1000*800*3*4*4 = 38,400,000 bytes.
     */
    private long estimateMemory(List<SequenceSource> sequences, AlignmentEngine engine, int threadCount) {
        long maxSequenceLength = 0;
        long nextToMaxSequenceLength = 0;
        for (final SequenceSource sequenceSource : sequences) {
            final Iterator<BasicSequence> iterator = sequenceSource.getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.ALL);
            while (iterator.hasNext()) {
                final BasicSequence sequence = iterator.next();
                final int sl = sequence.getLength();
                // Keeps the two largest lengths. A length equal to the maximum falls to the second
                // branch, so two sequences of 500 give 500 and 500.
                if (sl > maxSequenceLength) {
                    nextToMaxSequenceLength = maxSequenceLength;
                    maxSequenceLength = sl;
                } else if (sl > nextToMaxSequenceLength) {
                    nextToMaxSequenceLength = sl;
                }
            }
        }
        return maxSequenceLength * nextToMaxSequenceLength * 3 * threadCount * (Integer.SIZE / Byte.SIZE);
    }

    /**
     * Posts the status, takes a child measurer for the given share of progress, and checks for a
     * stop request before the caller starts the long step.
     */
    private Activity startActivity(OutputHandler context, String message, double relativeProgress)
            throws InterruptedException {
        context.postStatus(message, this);
        final Activity activity = getChildMeasurer(relativeProgress);
        activity.setCurrentActivity(message);
        activity.checkStop();
        return activity;
    }

    private void finishActivity(Activity activity) {
        activity.setProgress(1);
    }

    /**
     * Casts every input object to SequenceSource and builds a fresh list on each call.
     */
    private List<SequenceSource> getInputSequences() {
        List<SequenceSource> sequences = new ArrayList<SequenceSource>();
        for (ClcObject o : this.getInputObjectsIteratorProvider()) {
            SequenceSource sequenceSource = (SequenceSource) o;
            sequences.add(sequenceSource);
        }
        return sequences;
    }

    /**
     * Maps the end-gap option to the engine's cost and flag: FREE gives 0 and free, DEFAULT gives
     * -1 and not free, CHEAP gives 10 and free. A null option throws NullPointerException at the
     * switch itself; any other constant reaches the default branch.
     */
    private AlignmentEngine createEngine(AlignmentParameters parameters,
                                         int[][] scores,
                                         CallableExecutor executor) {
        int endGapCost;
        boolean free;
        switch (parameters.endGapCost.get()){
            case FREE:
                endGapCost = 0;
                free = true;
                break;
            case DEFAULT:
                endGapCost = -1;
                free = false;
                break;
            case CHEAP:
                endGapCost = 10;
                free = true;
                break;
            default:
                throw new NullPointerException("null end gap cost");
        }
        // Gap costs are negated and scaled by 10 to match the scaled score table, e.g. a gap-open
        // cost of 10.0 becomes -100.
        AlignmentEngine engine = new AlignmentEngine(scores,
                                                     (int) Math.round(10 * -parameters.gapOpenCost.get()),
                                                     (int) Math.round(10 * -parameters.gapExtensionCost.get()),
                                                     endGapCost,
                                                     free,
                                                     executor);
        // The distance and tree steps always use the fast variants; only the multi-alignment step
        // follows the FAST alignment mode.
        engine.setFastDistances(true);
        engine.setFastTree(true);
        engine.setFastMultiAlignment(parameters.alignmentMode.get() == AlignmentParameters.AlignmentMode.FAST);
        return engine;
    }

    /**
     * Returns the full permission set as denied for any object and argument; the notify, warn and
     * reserved methods below return empty sets.
     */
    public Permissions getDeniedPermissions(ClcObject object, Object o) {
        return Permissions.ALL_PERMISSIONS;
    }

    public Permissions getNotifyPermissions(ClcObject object, Object o) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject object, Object o) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getReservedPermissions(ClcObject object, Object o) {
        return Permissions.NO_PERMISSIONS;
    }

    /**
     * A string that describes why using the datatype is not allowed. This should preferably be a end-user readable
     * string, but also otherwise explain the reason for the reservation. Must not return null.
     *
     * @return A reason for the reservation
     */
    public String getReason() {
        return "Alignment in progress";
    }
}
