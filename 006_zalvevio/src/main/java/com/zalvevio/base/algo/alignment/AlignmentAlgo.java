/*
 * Aligns two or more nucleotide or protein sequences into one Alignment. Input arrives on the
 * single input channel and is validated by static checks that the facade also reuses. calculate
 * then flattens sequence lists, optionally splits existing alignments, drops empty sequences,
 * builds a score matrix, sizes threads and memory, and runs a MultiAligner. Memory is reserved and
 * allocated from the shared LazyReferenceCache before aligning, and a finally block gives it back.
 * The result gets a history entry and a name, then goes to both the output handler and the output
 * channel.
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

@NonExclusive(minThreads = 1, maxThreads = -1)
public class AlignmentAlgo extends Algo implements PermissionController {

    /**
     * Returned as the class key, so it identifies this algorithm.
     */
    public static final String ID = "alignment";
    public static final double VERSION = 1.02;

    public static long algoVersionUID = -6213016262013464065L;

    /**
     * Maximum number of sequences accepted for alignment.
     */
    public static final int MAX_SEQUENCE_COUNT = 100000;

    /**
     * Maximum total length (bp/aa) of the sequences accepted for alignment.
     */
    public static final long MAX_TOTAL_SEQUENCE_LENGTH = 20000000L;


    /**
     * The only input channel; it accepts SequenceSource objects, which collectInput later casts
     * every input object to.
     */
    public static final ChannelDescription<SequenceSource> INPUT = ChannelDescription.create(
            "Sequences",
            SequenceSource.class,
            "sequences");

    /**
     * Receives the finished alignment in calculate, in addition to the objects posted to the
     * handler.
     */
    public static final ChannelDescription<Alignment> OUTPUT = ChannelDescription.create(
            "Alignment",
            Alignment.class,
            "alignment");

    /**
     * Called on each new history entry after the parameters have enriched it; it is
     * HistoryEntryEnricher.NULL when the one-argument constructor is used.
     */
    private final HistoryEntryEnricher historyEnricher;

    /**
     * Maximum memory allowed. Use -1 for automatic selection.
     */
    private int maxMemoryMb = -1;

    /**
     * Maximum number of threads. Use -1 for automatic selection.
     */
    private int maxThreads = -1;

    /**
     * The number of states used in the aligner.
     */
    private final static int ALIGNER_STATES = 3;

    /**
     * Convenience constructor used by the facades, with no extra history enrichment.
     */
    public AlignmentAlgo(ApplicationContext applicationContext) {
        this(applicationContext, HistoryEntryEnricher.NULL);
    }

    /**
     * Registers exactly one input channel and one output channel, built from INPUT and OUTPUT.
     */
    public AlignmentAlgo(ApplicationContext applicationContext, HistoryEntryEnricher historyEnricher) {
        super(applicationContext);
        this.historyEnricher = historyEnricher;
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return "Create Alignment";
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
    public boolean isSuspendable() {
        return true;
    }

    /**
     * Wraps raw parameters in AlignmentParameters, the same view that calculate builds from
     * getParameters.
     */
    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new AlignmentParameters(parameters);
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);
        checkCompleteInput(collectInput(), problems);
    }

    /**
     * Partial checks run first and may already add a message. For example, a single sequence
     * longer than MAX_TOTAL_SEQUENCE_LENGTH gets both 'Data set too large' and the two-sequence
     * message.
     */
    static void checkCompleteInput(final List<SequenceSource> input, final Target<String> problems) {
        checkPartialInput(input, problems);
        long sequenceCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, input);
        if (sequenceCount < 2) {
            problems.put("At least two sequences are required for alignment");
        }
    }

    /**
     * These checks also hold for an unfinished selection, so the facade can test each candidate as
     * it is added. At most one message is added, because each failing test returns.
     */
    static void checkPartialInput(final List<SequenceSource> input, final Target<String> problems) {
        long sequenceCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, input);
        // An input with no regular sequences gets no message here; the minimum count is left to
        // checkCompleteInput.
        if (sequenceCount == 0) {
            return;
        }
        // The first source sets the expected type, and any later source of the other type stops
        // the check with the mixture message. For example, two DNA sequences followed by one
        // protein trigger it.
        boolean isNucleotide = SequenceTools.isNucleotide(input.get(0));
        for (SequenceSource s : input) {
            if (isNucleotide != SequenceTools.isNucleotide(s)) {
                problems.put("Cannot align a mixture of nucleotide and protein sequences");
                return;
            }
        }
        // The count limit is tested before the length limit, so an input that breaks both, such as
        // 100,001 long sequences, reports only the count.
        if (MAX_SEQUENCE_COUNT < sequenceCount) {
            problems.put(String.format("Cannot align more than %,d sequences", MAX_SEQUENCE_COUNT));
            return;
        }
        long totalSequenceLength = SequenceTools.getSequenceLength(SequenceType.REGULAR, input);
        if (MAX_TOTAL_SEQUENCE_LENGTH < totalSequenceLength) {
            problems.put("Data set too large");
        }
    }

    /**
     * Any value of zero or less means automatic sizing, since calculate uses this field only when
     * it is above zero. A positive value is still capped by what the cache can reserve.
     */
    public void setMaximumMemory(final int mb) {
        maxMemoryMb = mb;
    }

    /**
     * Values of zero or less mean automatic. A positive value is capped at the processor count and
     * later at the thread parameter.
     */
    public void setMaximumThreads(final int threads) {
        maxThreads = threads;
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {

        // Parameters are read once here; this same object then supplies the redo, fix-point, gap
        // and mode settings.
        AlignmentParameters p = new AlignmentParameters(getParameters());

        List<SequenceSource> input = collectInput();

        // expand Alignment objects, if necessary
        List<SequenceSource> objectsToAlign = new ArrayList<SequenceSource>();
        // Stays true only if no input is an Alignment and every collected sequence has trace data.
        // One sequence without trace data, or any Alignment, turns the warning off.
        boolean warnAboutTraceData = true;
        for (SequenceSource o: input) {
            if (o instanceof Alignment) {
                Alignment alignment = (Alignment) o;
                warnAboutTraceData = false;
                // With redoAlignments set, an existing alignment is split into its sequences and
                // realigned from scratch; otherwise it is passed whole to the aligner.
                if (p.redoAlignments.get()) {
                    int n = alignment.getSequenceCount();
                    for (int i = 0; i < n; i++) {
                        objectsToAlign.add(alignment.getSequence(i));
                    }
                } else {
                    objectsToAlign.add(alignment);
                }
            } else {
                // Sequence lists are flattened so the aligner sees individual sequences; any other
                // non-alignment object is cast to a single Sequence.
                if (o instanceof SequenceList) {
                    for (Sequence s : ((SequenceList) o).asListOfSequences()) {
                        objectsToAlign.add(s);
                        warnAboutTraceData = warnAboutTraceData && TraceDataTools.hasTraceData(s);
                    }
                } else {
                    Sequence s = (Sequence) o;
                    objectsToAlign.add(s);
                    warnAboutTraceData = warnAboutTraceData && TraceDataTools.hasTraceData(s);
                }
            }
        }

        // The hint about the assembly tools is posted only for the two product kinds tested here,
        // and it does not stop the run.
        if (warnAboutTraceData && (ProgramInfo.isMainProduct() || ProgramInfo.isNgsProduct())) {
            handler.postMessage(String.format("Warning: Sequences have trace data. Consider using '%s' or '%s' instead.",
                    "Assemble Sequences", "Assemble Sequences to Reference"), this);
        }

        // Total length is taken before empty sequences are dropped, which does not change it,
        // since empty sequences add no residues.
        long totalSequenceLength = SequenceTools.getSequenceLength(SequenceType.REGULAR, objectsToAlign);
        int sequenceCount = 0;
        Iterator<SequenceSource> it = objectsToAlign.iterator();
        while (it.hasNext()) {
            SequenceSource object = it.next();
            // Only standalone Sequence objects of length zero are removed. An Alignment kept whole
            // stays in the list, and its regular sequences are added to the count that later
            // drives thread sizing.
            if (object instanceof Sequence && ((Sequence) object).getLength() == 0) {
                it.remove();
            } else {
                sequenceCount += SequenceTools.getSequenceCount(SequenceType.REGULAR, object);
            }
        }
        // If every object was empty, the run ends with a message and no output, before any memory
        // is reserved.
        if (objectsToAlign.size() == 0) {
            handler.postMessage("No non-empty sequences to align", this);
            return;
        }

        // Sequence type comes from the first original input object, which the input checks require
        // to match all the others.
        boolean isNucleotide = SequenceTools.isNucleotide(input.get(0));
        final int[][] scoreMatrix;
        if (isNucleotide) {
            scoreMatrix = ModelTools.getDefDnaScore();
        } else {
            Matrix m = Blosum62Matrix.getMatrix();
            // BLOSUM62 entries are scaled by ten and truncated to ints in a 21 by 21 table; the
            // last row and column stay zero. For example, an entry of 4 becomes 40, matching the
            // gap costs, which getAligner also scales by ten.
            scoreMatrix = new int[21][21];
            for (int i = 0; i < 20; i++) {
                for (int j = 0; j < 20; j++) {
                    scoreMatrix[i][j] = (int) (m.getEntry(i, j) * 10);
                }
            }
        }

        final MultiAligner aligner = getAligner(p, scoreMatrix, objectModificationExecutor);

        LazyReferenceCache cache = LazyReferenceCache.INSTANCE;
        int threadsNeeded = threadsNeeded(p, sequenceCount);
        aligner.setThreads(threadsNeeded);

        // Bytes to reserve. With a positive maxMemoryMb it is that size capped by the cache limit,
        // so 512 MB against a 400 MB limit gives 400 MB. Otherwise the estimate is used, capped at
        // half the unallocated memory, but that cap is never below 50 MB.
        long memoryToReserve = 1;
        if (maxMemoryMb > 0) {
            memoryToReserve = Math.min(maxMemoryMb * 1024L * 1024L, cache.getMaxReservable());
        } else {
            long needed = estimateMemoryNeeded(objectsToAlign, threadsNeeded);
            // If we have a lot of memory laying around, try not to eat it all.
            // We go for half of what's left, but at least 50 MB.
            long memoryLeft = cache.getMaxReservable() - cache.getAllocated();
            memoryToReserve = Math.min(needed, Math.max(50 * 1024L * 1024L, memoryLeft / 2));
        }
        // Converted to whole megabytes by truncation and raised to at least 1 MB for the aligner,
        // even when the byte amount reserved in the cache is smaller. For example, 38,400,000
        // bytes give 36 MB.
        int memoryToReserveMb = (int) (memoryToReserve / 1024L / 1024L);
        if (memoryToReserveMb < 1) {
            memoryToReserveMb = 1;
        }
        aligner.setMemoryMb(memoryToReserveMb);

        // This activity covers 95 percent of the progress; setProgress(1) completes the rest after
        // the output is posted.
        Activity aligning = startActivity(handler, String.format("Aligning %s (%,d%s)", StringTools.getCountString(sequenceCount, "sequence"), totalSequenceLength,
                isNucleotide ? "bp" : "aa"), 0.95);
        aligner.setActivity(aligning);

        // Allocate the memory in one chunk. It might be a lot of memory, and it
        // is best to allocate it all at once instead of having the aligner trying
        // to allocate chunks on its own.
        cache.reserveMemory(memoryToReserve);
        // Reserve comes before allocate, and the finally block undoes them in reverse order,
        // release then unreserve. This way the memory is returned even if aligning throws or is
        // interrupted.
        cache.allocateMemory(memoryToReserve);
        try {
            // Fix points are used only when requested and when at least one object to align
            // actually has them.
            Alignment alignment = aligner.align(objectsToAlign, p.useFixPoints.get() && FixPointTools.hasFixPoints(objectsToAlign));
            // Edits made while building the alignment are dropped from undo, and the history and
            // name below are set inside a no-undo block. As a result, the new object starts with
            // no undoable steps.
            alignment.getUndoManager().discardAllEdits();
            endActivity(aligning);
            alignment.startNoUndoBlock();
            HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(alignment, this);
            p.enrichHistoryEntry(entry);
            historyEnricher.enrich(entry);
            alignment.addHistory(entry);
            // Named after the first original input object, e.g. 'seq1 alignment'.
            alignment.setName(input.get(0).getName() + " alignment");
            alignment.endNoUndoBlock();
            handler.postOutputObjects(CreateList.of(alignment), this);
            postToChannel(OUTPUT, alignment);
            setProgress(1);
        } finally {
            // Clean up
            cache.releaseMemory(memoryToReserve);
            cache.unreserveMemory(memoryToReserve);
        }
    }

    /**
     * A positive maxThreads is capped at the processor count; otherwise the count is one thread
     * per sequence pair, up to AbstractAligner.DEFAULT_THREADS. The result is raised to at least 1
     * and then capped by the thread parameter. For example, 5 sequences give 10 pairs, so min(10,
     * DEFAULT_THREADS) threads, while one sequence gives 0 pairs, raised to 1.
     */
    private int threadsNeeded(AlignmentParameters p, int sequenceCount) {
        int threadsNeeded;
        if (maxThreads > 0) {
            threadsNeeded = Math.min(maxThreads, Platform.getMaxProcessorCount());
        } else {
            // number of sequence pairs, computed as long to avoid overflow
            threadsNeeded = (int) Math.min((long) sequenceCount * (sequenceCount - 1) / 2, AbstractAligner.DEFAULT_THREADS);
        }
        if (threadsNeeded < 1) {
            threadsNeeded = 1;
        }
        threadsNeeded = Math.min(p.keyThreads.get(), threadsNeeded);
        return threadsNeeded;
    }

    /**
     * Assumes one int matrix per aligner state and per thread, sized by the two longest sequences
     * across all objects, including every sequence inside kept alignments. For example, lengths
     * 1000 and 800 with 3 states and 4 threads give 1000*800*3*4*4 = 38,400,000 bytes. With only
     * one sequence, secondLongest stays 0 and the estimate is 0.
     */
    private long estimateMemoryNeeded(List<SequenceSource> objectsToAlign, final int threads) {

        // Get the first and second longest sequences.
        long longest = 0;
        long secondLongest = 0;
        for(SequenceSource src: objectsToAlign) {
            final Iterator<BasicSequence> it = src.getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.ALL);
            while(it.hasNext()) {
                final int length = it.next().getLength();
                // A new maximum pushes the old one down to second place, and an equal length still
                // fills secondLongest, so two sequences of 500 give 500 and 500.
                if(length > longest) {
                    secondLongest = longest;
                    longest = length;
                } else if(length > secondLongest) {
                    secondLongest = length;
                }
            }
        }


        // Estimate a very conservative estimate of memory needed for the matrices.
        // Each thread needs memory relative to the second longest * longest sequences.
        // 4 is the number of bytes per int.
        return longest * secondLongest * ALIGNER_STATES * threads * 4L;
    }

    /**
     * Posts the description as status, takes a child progress measurer for the given fraction, and
     * calls checkStop so a stop request can end the run before the aligner starts.
     */
    private Activity startActivity(OutputHandler handler, String description, double fraction) throws InterruptedException {
        handler.postStatus(description, this);
        Activity child = getChildMeasurer(fraction);
        child.setCurrentActivity(description);
        child.checkStop();
        return child;
    }

    private void endActivity(Activity activity) {
        activity.setProgress(1);
    }

    /**
     * Copies the input objects in iterator order, casting each to SequenceSource. The order
     * matters because the first object fixes the sequence type and the alignment name.
     */
    private List<SequenceSource> collectInput() {
        List<SequenceSource> input = new ArrayList<SequenceSource>();
        Iterator it = getInputObjectsIteratorProvider().iterator();
        while (it.hasNext()) {
            ClcObject o = (ClcObject) it.next();
            input.add((SequenceSource) o);
        }
        return input;
    }

    private MultiAligner getAligner(final AlignmentParameters p, final int[][] scoreMatrix, final CallableExecutor objectModificationExecutor) {
        int maxEndGap;
        boolean endGapsAreExtensions;
        // Maps the end-gap setting to two aligner values: CHEAP gives 10 with extensions, FREE
        // gives 0 with extensions, and DEFAULT gives -1 without.
        switch (p.endGapCost.get()) {
        case CHEAP:
            maxEndGap = 10;
            endGapsAreExtensions = true;
            break;
        case FREE:
            maxEndGap = 0;
            endGapsAreExtensions = true;
            break;
        case DEFAULT:
            maxEndGap = -1;
            endGapsAreExtensions = false;
            break;
        default:
            throw new NullPointerException("null end gap cost");
        }

        // Gap costs are negated, scaled by ten and rounded to match the scaled score matrix, so an
        // open cost of 10.0 becomes -100.
        final MultiAligner aligner = new MultiAligner(
                scoreMatrix,
                (int) Math.round(-p.gapOpenCost.get() * 10),
                (int) Math.round(-p.gapExtensionCost.get() * 10),
                maxEndGap,
                endGapsAreExtensions,
                objectModificationExecutor
        );
        // The fast distance and fast tree steps are always on; only the multi-alignment step
        // follows the FAST mode setting.
        aligner.setFastDistances(true);
        aligner.setFastTree(true);
        aligner.setFastMultiAlignment(p.alignmentMode.get() == AlignmentParameters.AlignmentMode.FAST);
        return aligner;
    }

    /**
     * Deny all permissions to other algorithms while we are running to prevent disturbances.
     */
    public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
        Permissions permissions = Permissions.ALL_PERMISSIONS;
        return permissions;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    /**
     * Reason text that goes with the permissions this controller reports.
     */
    public String getReason() {
        return "Alignment in progress";
    }

}
