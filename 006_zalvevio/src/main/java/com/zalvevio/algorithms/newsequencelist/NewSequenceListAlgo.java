/*
 * Builds new sequence lists from the selected inputs that hold sequences, copying every regular
 * sequence into a builder grouped by read group. calculate first validates the inputs through
 * checkInputAndReadGroup, which refuses mixes of protein and nucleotide data or too many sequences
 * and tries to merge the inputs' read groups into one. It then decides between paired and single
 * reads and streams all sequences through getInputIterator into the builder. Finally it names each
 * resulting list, adds history and posts it to the nucleotide or protein channel. A
 * TemporaryObjectManager owns the builder and lists until they are posted, and the permission
 * methods deny sequence and list changes while the algorithm holds an object.
 */
package com.zalvevio.algorithms.newsequencelist;

import com.zalvevio.algorithms.sequencelist.common.SequenceListChannels;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Triple;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.readgroup.ReadGroupTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinBasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@NonExclusive(minThreads = 1, maxThreads = 1)
public class NewSequenceListAlgo extends Algo implements PermissionController {

    private static final String ID = "new_sequence_list";
    private static final double VERSION = 1.1;
    public static long algoVersionUID = 10922209L;
    public static final String NAME = "Create Sequence List";
    /**
     * Returned by checkInput as a fatal error when any input object cannot supply sequences.
     */
    private static final String WRONG_TYPE = "Object does not contain sequences";
    /**
     * Posted as a warning when the merged read group is paired but the total count is odd; the run
     * then continues with unpaired output.
     */
    private static final String NOT_EVEN = "The sequences are marked as paired but do not contain an even number of sequences";
    /**
     * Each read taken from the input iterator is passed through this factory, and the resulting
     * BasicSequence is the one checked, reverse-complemented and handed to the builder.
     */
    private static final SequenceFactory FACTORY = FactoryManager.getInstance().getSequenceFactory();
    public static final ChannelDescription<BasicSequenceAccessible> INPUT_SEQUENCES = ChannelDescription.create("Sequences", BasicSequenceAccessible.class, "sequences");
    public static final ChannelDescription<NucleotideSequenceList> OUTPUT_NUCLEOTIDE_SEQUENCES = SequenceListChannels.NUCLEOTIDE_SEQUENCE_LIST;
    public static final ChannelDescription<ProteinSequenceList> OUTPUT_PROTEIN_SEQUENCES = SequenceListChannels.PROTEIN_SEQUENCE_LIST;

    /**
     * Two output channels are registered, but each run posts to only one of them, chosen by the
     * kind of lists the builder returns.
     */
    public NewSequenceListAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(INPUT_SEQUENCES.createDefaultInputChannel());
        addOutputChannel(OUTPUT_NUCLEOTIDE_SEQUENCES.createDefaultOutputChannel());
        addOutputChannel(OUTPUT_PROTEIN_SEQUENCES.createDefaultOutputChannel());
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

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        // Get the objects
        List<BasicSequenceAccessible> inputs = new ArrayList<>();
        // The cast assumes the input channel only delivers BasicSequenceAccessible objects;
        // anything else fails here with a ClassCastException.
        for (ClcObject input : getInputObjectsIteratorProvider()) {
            inputs.add((BasicSequenceAccessible) input);
        }
        String name = "New sequence list";
        // Create temporary object manager
        TemporaryObjectManager tom = new TemporaryObjectManager();
        // Check the input and find the common read group
        Triple<Boolean, String, ReadGroup> result = checkInputAndReadGroup(inputs);
        // The left flag has three states: null means no message, TRUE means a fatal error that
        // stops the run, and FALSE means a warning that is posted before the run continues.
        if (result.left() != null) {
            if (result.left()) {
                throw new AlgoException(result.middle());
            } else {
                postMessage(handler, result.middle());
            }
        }
        // The count is held as a long and serves both the progress fraction and the parity check
        // below.
        final long totalSequenceCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, inputs.toArray());
        final ReadGroup rg;
        if (result.right() != null) {
            // Paired copying consumes two sequences per step, so an odd total would run past the
            // last one; for example, 5 reads in a paired group give 5 % 2 = 1, the warning is
            // posted and rg becomes null.
            if (isPaired(result.right()) && totalSequenceCount % 2 != 0) {
                postMessage(handler, NOT_EVEN);
                rg = null;
            } else {
                ReadGroup orig = result.right();
                // The builder receives the object returned by orig.createObject() rather than the
                // merged group itself.
                rg = orig.createObject();
            }
        } else {
            rg = null;
        }
        // Create builder
        SequenceListBuilderByReadGroup builder = FactoryManager.getInstance().getSequenceListFactory().createBuilderByReadGroup(name);
        // Registering the builder lets disposeAll in the finally block clean it up if copying is
        // stopped or fails.
        tom.registerCleanupable(builder);
        // Iterate over the input
        int copied = 0;
        // Reads are only copied as pairs when a read group survived and has a read orientation; a
        // null rg always means single reads.
        boolean paired = isPaired(rg);
        // The copy loop reports into 90% of the overall progress, and setProgress(1) completes the
        // remainder once the lists are posted.
        Activity child = getActivity().getChildActivity(0.9);
        // Copy the sequences
        try {
            for (Iterator<BasicSequence> it = getInputIterator(inputs); it.hasNext(); ) {
                // Progress and stop checks run only when the low ten bits of copied are zero, that
                // is at 0, 1024, 2048 and so on. Because paired mode adds 2 each time, copied
                // stays even and still lands on those multiples.
                if ((copied & 0x03FF) == 0) {
                    child.checkStop();
                    child.setProgress((double) copied / totalSequenceCount);
                }
                // A pair is made of two consecutive sequences in the flattened order, so a pair
                // can span the end of one input and the start of the next.
                if (paired) {
                    BasicSequence read1 = FACTORY.createBasicSequence(it.next());
                    BasicSequence read2 = FACTORY.createBasicSequence(it.next());
                    // Reads carrying the assembly_reverse annotation are reverse-complemented
                    // before being stored, and each mate is checked on its own.
                    if (read1.hasAnnotation("assembly_reverse")) {
                        ReverseTools.reverseComplement(read1);
                    }
                    if (read2.hasAnnotation("assembly_reverse")) {
                        ReverseTools.reverseComplement(read2);
                    }
                    builder.addPair(rg, read1, read2);
                    copied += 2;
                } else {
                    BasicSequence read1 = FACTORY.createBasicSequence(it.next());
                    if (read1.hasAnnotation("assembly_reverse")) {
                        ReverseTools.reverseComplement(read1);
                    }
                    builder.addSingle(rg, read1);
                    copied += 1;
                }
            }
            // Get lists
            List<SequenceList> lists = builder.finish();
            // Add them to temporary object manager
            tom.registerClcObjects(lists);
            // Remove builder
            tom.disposeCleanupable(builder);
            // Set history
            for (SequenceList sl : lists) {
                // Renaming and adding history happen inside a no-undo block, so these setup edits
                // are not recorded as undoable steps.
                sl.startNoUndoBlock();
                sl.setName("New sequence list");
                HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(sl, this);
                sl.addHistory(entry);
                sl.endNoUndoBlock();
            }
            // Now output
            if (lists.stream().allMatch(NucleotideSequenceList.class::isInstance)) {
                post(OUTPUT_NUCLEOTIDE_SEQUENCES, handler, lists.stream().map(NucleotideSequenceList.class::cast).collect(Collectors.toList()));
            } else {
                post(OUTPUT_PROTEIN_SEQUENCES, handler, lists.stream().map(ProteinSequenceList.class::cast).collect(Collectors.toList()));
            }
            // Remove them from the temporary object manager
            tom.deregisterClcObjects(lists);
            // Done
            setProgress(1);
        } finally {
            tom.disposeAll();
        }
    }

    /**
     * A null group or a group without orientation both count as unpaired.
     */
    private boolean isPaired(ReadGroup rg) {
        return rg != null && rg.getReadOrientation() != null;
    }

    /**
     * HTML is stripped because the mixed-read-group warning is built with html and br tags.
     */
    public void postMessage(OutputHandler handler, String msg) {
        handler.postMessage(StringTools.removeHtml(msg), this);
    }

    /**
     * Static check usable before a run. It returns TRUE with WRONG_TYPE at the first object that
     * cannot supply sequences; otherwise it returns the same flag and message as
     * checkInputAndReadGroup, without the read group.
     */
    public static Pair<Boolean, String> checkInput(List<ClcObject> input) {
        // Check the type first
        List<BasicSequenceAccessible> inputs = CreateList.of();
        for (ClcObject obj : input) {
            if (obj instanceof BasicSequenceAccessible) {
                inputs.add((BasicSequenceAccessible) obj);
            } else {
                return Pair.of(Boolean.TRUE, WRONG_TYPE);
            }
        }
        // Then check sequence kinds, count and read groups
        Triple<Boolean, String, ReadGroup> result = checkInputAndReadGroup(inputs);
        return Pair.of(result.left(), result.middle());
    }

    /**
     * Returns a flag, a message and the merged read group. A null flag means no problem, TRUE is
     * fatal, and FALSE is a warning that comes with a null group. The group is null whenever no
     * input supplied one.
     */
    private static Triple<Boolean, String, ReadGroup> checkInputAndReadGroup(List<BasicSequenceAccessible> inputs) {
        Set<ReadGroup> groups = CreateSet.of();
        long totalSequenceCount = 0;
        boolean hasNucleotide = false,  hasProteins = false;
        for (BasicSequenceAccessible input : inputs) {
            final boolean isProtein = isProtein(input);
            hasProteins |= isProtein;
            hasNucleotide |= !isProtein;
            // The check fires at the first input that makes both flags true, for example a
            // nucleotide list followed by a protein sequence.
            if (hasNucleotide && hasProteins) {
                return Triple.of(true, "Cannot mix protein and nucleotide sequences", null);
            }
            // Only sequence lists contribute read groups. A list without one falls back to
            // getReadGroupWhenMissing, and if that also gives null the list adds nothing to the
            // set.
            if (input instanceof SequenceList) {
                SequenceList sequenceList = (SequenceList) input;
                ReadGroup rg = sequenceList.getReadGroup();
                if (rg == null)
                    rg = ReadGroupTools.getReadGroupWhenMissing(sequenceList);
                if (rg != null) {
                    groups.add(rg);
                }
            }
            totalSequenceCount += SequenceTools.getSequenceCount(SequenceType.REGULAR, input);
            // The long total is checked after each input against 2147483647, which also keeps the
            // int copied counter in calculate from overflowing.
            if (totalSequenceCount > Integer.MAX_VALUE) {
                return Triple.of(Boolean.TRUE, "Too many sequences selected, please select at max " + Integer.MAX_VALUE + " sequences.", null);
            }
        }
        // With no read groups at all, the result carries no message and no group, and calculate
        // copies single reads.
        if (groups.isEmpty()) {
            return Triple.of(null, "", null);
        }
        ReadGroup merged = ReadGroupTools.getMergedReadGroupWhenPossible(groups);
        // A failed merge is only a warning: the group is dropped and the output becomes unpaired.
        if (merged == null) {
            return Triple.of(Boolean.FALSE, "<html>Sequences are a mix of single and paired, or differ in pair distance/orientation." +
                    "<br>The resulting sequence list will be set as unpaired.</html>", null);
        }
        return Triple.of(null, "", merged);
    }

    /**
     * An alignment is classified by its first sequence only.
     */
    private static boolean isProtein(BasicSequenceAccessible input) {
        if (input instanceof Alignment) {
            Alignment aln = (Alignment) input;
            Sequence seq = aln.getSequence(0);
            return seq instanceof ProteinBasicSequenceAccessible;
        } else {
            return input instanceof ProteinBasicSequenceAccessible;
        }
    }

    /**
     * The per-input sequence iterators are chained in input order, and each one is mapped from its
     * source only as the flattening reaches that input.
     */
    private Iterator<BasicSequence> getInputIterator(List<BasicSequenceAccessible> inputs) {
        return Comprehension.flattenIteratorOfIterators(
                IteratorTools.getMappedIterator(
                        inputs.iterator(),
                        (BasicSequenceAccessible source) -> source.getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.REGULAR)
                )
        );
    }

    /**
     * The same denial is returned for every object and seeker, blocking any change to sequences or
     * sequence lists while the algorithm holds them.
     */
    public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
        // Deny changes to the input sequences and sequence lists while in use
        return Permissions.union(Permissions.SEQUENCE_ANY_CHANGE, Permissions.SEQUENCE_LIST_ANY_CHANGE);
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
     * The reason text is built from getName, so it reads "Create Sequence List is using the
     * element."
     */
    public String getReason() {
        return getName() + " is using the element.";
    }

}
