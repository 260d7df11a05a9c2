/*
 * Checks a set of sequence inputs and aligns them into a single Alignment with a MultiAligner,
 * which it then posts along with a history entry. checkParametersAndInput reports problems to a
 * Target: mixed nucleotide and protein input, too many sequences, too much total length, or fewer
 * than two sequences. calculate gathers the inputs into one list, drops empty sequences, picks a
 * scoring matrix and builds the aligner. It then sets the aligner's thread count and memory budget
 * and holds that budget in the shared LazyReferenceCache while aligning. The class is also a
 * PermissionController that denies every permission and gives "Alignment in progress" as the
 * reason.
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
import com.zalvevio.api.base.framework.ProgramInfo;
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
import com.zalvevio.base.algo.alignment.multi.MultiAligner;
import com.zalvevio.base.algo.alignment.pairwise.AbstractAligner;
import com.zalvevio.base.algo.alignment.scoring.ModelTools;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPointTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Algo with one input channel of sequence sources and one output channel carrying the finished
 * Alignment; the two setters must be called before calculate to take effect.
 */
@NonExclusive(minThreads = 1, maxThreads = -1)
@SuppressWarnings({"unchecked"})
public class CreateAlignment extends Algo implements PermissionController {

    // Serves both as the class key and as the name of the output channel.
    public static final String ALIGNMENT_KEY = "alignment";
    public static final double VERSION = 1.02;
    public static long serialVersionUID = -6213016262013464065L;
    // Upper limits enforced by validateSequences: the count applies to regular sequences, and the
    // length is the summed length of all regular sequences.
    public static final int MAX_SEQUENCE_COUNT = 100000;
    public static final long MAX_SEQUENCE_LENGTH = 20000000L;
    // Applied to the history entry after the parameters have added their own details; the
    // one-argument constructor passes HistoryEntryEnricher.NULL.
    private final HistoryEntryEnricher historyEntryEnricher;

    public CreateAlignment(ApplicationContext context) {
        this(context, HistoryEntryEnricher.NULL);
    }

    public CreateAlignment(ApplicationContext context, HistoryEntryEnricher historyEntryEnricher) {
        super(context);
        this.historyEntryEnricher = historyEntryEnricher;
        // The channel descriptions are static fields declared at the end of the class, so they are
        // initialised before any constructor runs.
        addInputChannel(SEQUENCE_CHANNEL.createDefaultInputChannel());
        addOutputChannel(ALIGNMENT_CHANNEL.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return "Create Alignment";
    }

    @Override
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

    // Problems are collected as messages in target rather than thrown, so one call can report
    // several of them.
    @Override
    public void checkParametersAndInput(Target<String> target) {
        super.checkParametersAndInput(target);
        checkSequenceCount(getInputSequences(), target);
    }

    // Both checks can report: with no regular sequences, validateSequences returns at once and the
    // "at least two" message is still added.
    static void checkSequenceCount(List<SequenceSource> sequences, Target<String> target) {
        validateSequences(sequences, target);
        if (SequenceTools.getSequenceCount(SequenceType.REGULAR, sequences) < 2) {
            target.put("At least two sequences are required for alignment");
        }
    }

    // Reports at most one message, testing in this order: type mixing, sequence count, total
    // length; 100,000 sequences pass and 100,001 fail.
    static void validateSequences(List<SequenceSource> sequences, Target<String> target) {
        long sequenceCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, sequences);
        if (sequenceCount == 0) {
            // If there are no sequences, then nothing more to check
            return;
        }
        // The type of the first source is the reference every source is compared against,
        // including the first itself.
        boolean isNucleotide = SequenceTools.isNucleotide(sequences.get(0));
        for (SequenceSource seq : sequences) {
            if (isNucleotide != SequenceTools.isNucleotide(seq)) {
                target.put("Cannot align a mixture of nucleotide and protein sequences");
                return;
            }
        }
        if (MAX_SEQUENCE_COUNT < sequenceCount) {
            target.put(String.format("Cannot align more than %,d sequences", MAX_SEQUENCE_COUNT));
            return;
        }
        long totalLength = SequenceTools.getSequenceLength(SequenceType.REGULAR, sequences);
        if (MAX_SEQUENCE_LENGTH < totalLength) {
            target.put("Data set too large");
        }
    }

    // -1 means unset; calculate uses these only when they are positive.
    private int maxMemoryMb = -1;
    private int maxThreads = -1;

    public void setMaxMemoryMb(final int maxMemoryMb) {
        this.maxMemoryMb = maxMemoryMb;
    }

    public void setMaxThreads(final int maxThreads) {
        this.maxThreads = maxThreads;
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
        AlignmentParameters parameters = new AlignmentParameters(getParameters());
        final List inputs = getInputSequences();
        final List sequences = new ArrayList();

        // Detect trace data and issue warning later
        boolean hasTraceData = true;

        // Add sequences and alignments from input to local list
        for (Object in : inputs) {
            // With redoAlignments, an input alignment is split into its sequences and realigned;
            // otherwise the whole alignment is added as one SequenceSource.
            if (in instanceof Alignment) {
                final Alignment alignmentIn = (Alignment) in;
                hasTraceData = false;
                if (parameters.redoAlignments.get()) {
                    // Re-align
                    for (int i = 0, n = alignmentIn.getSequenceCount(); i < n; ++i) {
                        sequences.add(alignmentIn.getSequence(i));
                    }
                } else {
                    // Reuse
                    sequences.add(alignmentIn);
                }
            } else if (in instanceof SequenceList) {
                // Sequence lists are flattened, so each member sequence is added separately and
                // has its trace data checked.
                for (Sequence seq : ((List<Sequence>) ((SequenceList) in).asListOfSequences())) {
                    sequences.add(seq);
                    hasTraceData = hasTraceData && TraceDataTools.hasTraceData(seq);
                }
            } else {
                // Any input that is neither an Alignment nor a SequenceList is cast to a single
                // Sequence.
                final Sequence seq = (Sequence) in;
                sequences.add(seq);
                hasTraceData = hasTraceData && TraceDataTools.hasTraceData(seq);
            }
        }

        // Issue warning if sequences with trace data was detected
        if (hasTraceData && (ProgramInfo.isMainProduct() || ProgramInfo.isNgsProduct())) {
            String warning = String.format("Warning: Sequences have trace data. Consider using '%s' or '%s' instead.", "Assemble Sequences", "Assemble Sequences to Reference");
            handler.postMessage(warning, this);
        }

        // Find total input length and number of sequences
        final long totalLength = SequenceTools.getSequenceLength(SequenceType.REGULAR, sequences);
        // Total number of sequences may be different from sequences.size() since SequenceSources
        // may be SequenceLists
        int totalNumSequences = 0;

        // Remove zero-length sequences
        for (final Iterator i = sequences.iterator(); i.hasNext(); ) {
            final SequenceSource seq = (SequenceSource) i.next();

            if ((seq instanceof Sequence) && ((Sequence) seq).getLength() == 0) {
                i.remove();
                continue;
            }

            totalNumSequences += SequenceTools.getSequenceCount(SequenceType.REGULAR, seq);

        }
        // Check that at least one sequence remains
        if (sequences.size() == 0) {
            handler.postMessage("No non-empty sequences to align", this);
            return;
        }

        // The type comes from the first original input, not the first entry left after empty
        // sequences were removed.
        final boolean isNucleotide = SequenceTools.isNucleotide((ClcObject) inputs.get(0));

        final int[][] matrix;
        // For proteins, BLOSUM62 is scaled by 10 into the top-left 20x20 of a 21x21 array, leaving
        // row and column 20 at zero; an entry of 4 becomes 40.
        if (isNucleotide) {
            matrix = ModelTools.getDefDnaScore();
        } else {
            final Matrix blosum = Blosum62Matrix.getMatrix();
            matrix = new int[21][21];
            for (int i = 0; i < 20; ++i) {
                for (int j = 0; j < 20; ++j) {
                    matrix[i][j] = (int) (10 * blosum.getEntry(i, j));
                }
            }
        }

        // createAligner scales the gap costs by the same factor of 10, so gaps and substitutions
        // are scored on one scale.
        final MultiAligner aligner = createAligner(parameters, matrix, callableExecutor);
        final LazyReferenceCache tc = LazyReferenceCache.INSTANCE;

        final int numProcesses = getThreadCount(parameters, totalNumSequences);
        aligner.setThreads(numProcesses);

        final long maxMemoryBytes;
        // An explicit limit is converted from MB to bytes and capped at what the cache can
        // reserve, so 512 becomes 536,870,912 bytes.
        if (maxMemoryMb > 0) {
            // Use size specified
            maxMemoryBytes = Math.min(maxMemoryMb * 1024L * 1024L, tc.getMaxReservable());
        } else {
            // Estimate memory
            final long estMemoryBytes = estimateMemory(sequences, numProcesses);
            final long allowedMemoryBytes = tc.getMaxReservable() - tc.getAllocated();
            maxMemoryBytes = Math.min(estMemoryBytes, Math.max(50 * 1024 * 1024, allowedMemoryBytes / 2));
        }
        // The memory budget in whole megabytes becomes the aligner's memory limit, with a floor of 1; a
        // 200 MB budget gives 200.
        int maxAlignmentsInMemory = (int) (maxMemoryBytes / 1024L / 1024L);
        if (maxAlignmentsInMemory < 1) {
            maxAlignmentsInMemory = 1;
        }
        aligner.setMemoryMb(maxAlignmentsInMemory);

        // The alignment is given 95% of the progress range, and the message reads, for example,
        // "Aligning 5 sequences (1,234bp)".
        final Activity activity =
                startActivity(handler, String.format("Aligning %s (%,d%s)",
                        StringTools.getCountString(totalNumSequences, "sequence"), totalLength, isNucleotide ? "bp" : "aa"),
                        0.95);
        aligner.setActivity(activity);

        // The budget is reserved and allocated before the try block, and the finally block
        // releases and unreserves it in reverse order, even when aligning throws or is
        // interrupted.
        tc.reserveMemory(maxMemoryBytes);
        tc.allocateMemory(maxMemoryBytes);
        try {
            // Fix points are used only when the parameter asks for them and at least some of the
            // sequences carry them.
            boolean useFixPoints = parameters.useFixPoints.get()
                && FixPointTools.hasFixPoints(sequences);
            final Alignment alignment = aligner.align(sequences, useFixPoints);
            // Discarding edits leaves the new alignment with no undo history; the no-undo block
            // below keeps the history and name changes from adding any.
            alignment.getUndoManager().discardAllEdits();
            finishActivity(activity);

            alignment.startNoUndoBlock();
            final HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(alignment, this);
            parameters.enrichHistoryEntry(historyEntry);
            historyEntryEnricher.enrich(historyEntry);
            alignment.addHistory(historyEntry);
            // The name is taken from the first original input, whatever happened to it during
            // filtering.
            alignment.setName(((SequenceSource) inputs.get(0)).getName() + " alignment");
            alignment.endNoUndoBlock();
            // The result goes both to the handler and to the output channel.
            handler.postOutputObjects(CreateList.of(alignment), this);
            postToChannel(ALIGNMENT_CHANNEL, alignment);

            setProgress(1.0);

        } finally {
            tc.releaseMemory(maxMemoryBytes);
            tc.unreserveMemory(maxMemoryBytes);
        }
    }

    // Without an explicit limit, allows one thread per sequence pair, capped at the aligner's
    // default; 4 sequences give 6 pairs. The result is at least 1 before the parameter limit
    // applies.
    private int getThreadCount(final AlignmentParameters parameters, final int totalNumSequences) {
        int cores;
        if (maxThreads > 0) {
            // An explicit limit is still capped by the processor count, so 16 requested on an
            // 8-processor machine gives 8.
            cores = Math.min(maxThreads, Platform.getMaxProcessorCount());
        } else {
            cores = Math.min(totalNumSequences * (totalNumSequences - 1) / 2, AbstractAligner.DEFAULT_THREADS);
        }
        if (cores < 1) {
            cores = 1;
        }
        // The thread count from the parameters is applied last and can lower the result further.
        return Math.min(parameters.keyThreads.get(), cores);
    }

    // Finds the two longest basic sequences across all sources, counting every sequence type, and
    // multiplies longest × next longest × 3 bytes × 4 matrices × processes; lengths 1,000 and 800
    // with 2 processes give 19,200,000 bytes.
    private long estimateMemory(final List<SequenceSource> sequences, final int processes) {
        long longest = 0;
        long nextLongest = 0;
        for (SequenceSource seq : sequences) {
            final Iterator iterator = seq.getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.ALL);
            while (iterator.hasNext()) {
                final BasicSequence s = (BasicSequence) iterator.next();
                final int len = s.getLength();
                // Two equal lengths fill both slots: a second 1,000 fails the first test and
                // becomes nextLongest. With a single sequence nextLongest stays 0 and the estimate
                // is 0, which calculate raises to 1 MB.
                if (len > longest) {
                    nextLongest = longest;
                    longest = len;
                } else if (len > nextLongest) {
                    nextLongest = len;
                }
            }
        }
        final int bytesPerCell = 3;
        final int matrices = 4;
        long minMemory = longest * nextLongest * bytesPerCell * processes * matrices;
        return minMemory;
    }

    // Posts the message as status, creates a child progress measurer for the given share, and
    // checks for a stop request before work begins.
    private Activity startActivity(OutputHandler handler, final String message, final double share) throws InterruptedException {
        handler.postStatus(message, this);
        final Activity activity = getChildMeasurer(share);
        activity.setCurrentActivity(message);
        activity.checkStop();
        return activity;
    }

    private void finishActivity(final Activity activity) {
        activity.setProgress(1);
    }

    // Casts every input object to SequenceSource; both the input check and calculate read the
    // inputs through this.
    private List<SequenceSource> getInputSequences() {
        final List<SequenceSource> sequences = new ArrayList<SequenceSource>();
        for (Object o : getInputObjectsIteratorProvider()) {
            sequences.add((SequenceSource) o);
        }

        return sequences;
    }

    // DEFAULT passes -1 with no estimation, CHEAP passes 10 and FREE passes 0, both with
    // estimation; any value outside these three cases ends in a NullPointerException.
    private MultiAligner createAligner(final AlignmentParameters parameters, final int[][] matrix, CallableExecutor callableExecutor) {
        final int endGapCost;
        final boolean estimateEndGapCost;
        switch (parameters.endGapCost.get()) {
            case DEFAULT:
                estimateEndGapCost = false;
                endGapCost = -1;
                break;
            case CHEAP:
                estimateEndGapCost = true;
                endGapCost = 10;
                break;
            case FREE:
                estimateEndGapCost = true;
                endGapCost = 0;
                break;
            default:
                throw new NullPointerException("null end gap cost");
        }
        // Gap costs are negated, scaled by 10 and rounded to match the matrix, so an open cost of
        // 10.0 becomes -100 and an extension cost of 1.0 becomes -10.
        final MultiAligner aln = new MultiAligner(matrix,
                (int) Math.round((-parameters.gapOpenCost.get()) * 10),
                (int) Math.round((-parameters.gapExtensionCost.get()) * 10),
                endGapCost,
                estimateEndGapCost, callableExecutor);

        // Fast distances and a fast tree are always on; only fast multiple alignment depends on
        // the chosen alignment mode.
        aln.setFastDistances(true);
        boolean fastMultiAlignment = parameters.alignmentMode.get() == AlignmentParameters.AlignmentMode.FAST;
        aln.setFastTree(true);
        aln.setFastMultiAlignment(fastMultiAlignment);

        return aln;
    }

    // The constructor uses this to create the input channel, and getInputSequences reads what
    // arrives on it.
    public static final ChannelDescription<SequenceSource> SEQUENCE_CHANNEL =
            ChannelDescription.create("Sequences", SequenceSource.class, "sequences");

    public static final ChannelDescription<Alignment> ALIGNMENT_CHANNEL =
            ChannelDescription.create("Alignment", Alignment.class, ALIGNMENT_KEY);

    // Every permission on any target is denied to any requester, while the notify, warn and
    // reserved sets below are all empty.
    public Permissions getDeniedPermissions(ClcObject target, Object requester) {
        return Permissions.ALL_PERMISSIONS;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject target, Object requester) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject target, Object requester) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject target, Object requester) {
        return Permissions.NO_PERMISSIONS;
    }

    // The message given alongside the permissions denied above.
    public String getReason() {
        return "Alignment in progress";
    }
}
