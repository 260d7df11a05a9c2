/*
 * Builds one or more sequence lists from the selected sequences, sequence lists or alignments, and
 * posts them on a single output channel. calculate first gathers every input and runs
 * validateSequences, which rejects protein and nucleotide mixes or too many sequences, and picks a
 * shared paired read group when the inputs agree on one. It then walks all regular sequences in
 * input order and feeds them to a builder as pairs or singles. The static checkSequences runs the
 * same validation on arbitrary objects without running the algorithm. The class keeps no mutable
 * fields, so state lives only inside each calculate call.
 */
package com.zalvevio.algorithms;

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
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinBasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Creates a sequence list from a given sequence set.
 * If the selection belong to sequence lists with equivalent paired relationships, the objects are merged.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class SequenceListCreator extends Algo {

    // Algo stuff
    public static long serialVersionUID = 42552L;

    // Fields
    public static final String sequenceListName = "Sequence List";
    /**
     * Obtained once when the class loads and shared by every instance; calculate copies input
     * sequences through it.
     */
    private static final SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
    /**
     * Used only by createReadGroup to build read groups for sequence lists that carry none.
     */
    private static final ReadGroupFactory readGroupFactory = FactoryManager.getInstance().getReadGroupFactory();

    // Input channels
    public static final ChannelDescription<BasicSequenceAccessible> sequencesChannel =
            ChannelDescription.create("Sequences", BasicSequenceAccessible.class, "sequences");

    // Output channels
    public static final ChannelDescription<SequenceList> sequenceListChannel =
            ChannelDescription.create("Sequence list", SequenceList.class, "sequence-list");


    /**
     * Registers the one input channel and the one output channel that calculate reads from and
     * posts to.
     */
    public SequenceListCreator(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(sequencesChannel.createDefaultInputChannel());
        addOutputChannel(sequenceListChannel.createDefaultOutputChannel());
    }

    @Override
    public String getClassKey() {
        return "new_sequence_list";
    }

    @Override
    public double getVersion() {
        return 1d;
    }

    @Override
    public String getName() {
        return sequenceListName;
    }

    /**
     * Converts all inputs into new sequence lists, turning validation errors into an AlgoException
     * and warnings into plain messages.
     */
    @Override
    public void calculate(OutputHandler handler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {

        List<BasicSequenceAccessible> inputSequences = new ArrayList<>();
        // All inputs are collected into a list up front because validation, counting and the later
        // sequence iteration each walk the whole selection.
        Iterator<BasicSequenceAccessible> inputObjectsIterator = (Iterator<BasicSequenceAccessible>) getInputObjectsIterator();

        while (inputObjectsIterator.hasNext()) {
            BasicSequenceAccessible sequence = inputObjectsIterator.next();
            inputSequences.add(sequence);
        }

        String newListName = "New sequence list";
        final TemporaryObjectManager temporaryObjectManager = new TemporaryObjectManager();

        // Validate the sequences
        Triple<Boolean, String, ReadGroup> validate = validateSequences(inputSequences);

        // Print any message given by the validation
        if (validate.left() != null) {
            // A TRUE flag aborts before anything is built. FALSE is a warning: the run goes on
            // with a null read group, so the result is unpaired.
            if (validate.left()) {
                throw new AlgoException(validate.middle());
            } else {
                postPlainMessage(handler, validate.middle());
            }
        }

        // Used both for the odd-count check below and as the denominator of the progress fraction.
        long totalNumberOfSequences = SequenceTools.getSequenceCount(SequenceType.REGULAR, inputSequences.toArray());
        ReadGroup readGroup;
        // Paired mode takes sequences two at a time, so an odd total such as 7 would leave the
        // last one unmatched. In that case the read group is dropped and the whole list is built
        // unpaired.
        if (validate.right() != null &&
                isPairedReadGroup(validate.right()) &&
                totalNumberOfSequences % 2 != 0) {
            readGroup = null;
            postPlainMessage(handler,
                    "The sequences are marked as paired but do not contain an even number of sequences");
        } else {
            // With no shared group, for example when no input is a sequence list, readGroup stays
            // null and every sequence is added as a single.
            readGroup = validate.right() != null ? validate.right().createObject() : null;
        }

        // Create a sequence list
        final SequenceListBuilderByReadGroup builder = FactoryManager.getInstance().getSequenceListFactory().
                createBuilderByReadGroup(newListName);
        // Registered so that the finally block's disposeAll releases the builder if iteration or
        // finish throws.
        temporaryObjectManager.registerCleanupable(builder);
        int processedSequences = 0;
        // Masking with 1023 gives zero only at multiples of 1024, so progress is set roughly once
        // per 1024 sequences. In paired mode the count rises by 2 and still lands on those
        // multiples.
        int modulo = (1024 - 1); // 1023 = 01111..1
        // Computed from the final readGroup, so it is false after the odd-count fallback even if
        // the inputs were paired.
        final boolean isPaired = isPairedReadGroup(readGroup);

        // go through the sequences
        Activity childActivity = getActivity().getChildActivity(0.9);
        try {
            Iterator<BasicSequence> sequenceIterator = getSequenceIterator(inputSequences);
            while (sequenceIterator.hasNext()) {

                // Set progress
                if ((processedSequences & modulo) == 0) {
                    // For example, with 5000 sequences and processedSequences at 1024, the child
                    // activity, which covers 0.9 of the overall progress, reports 0.2048.
                    childActivity.setProgress((double) processedSequences / totalNumberOfSequences);
                }

                // add the sequences
                if (isPaired) {

                    // create a copy of the sequences
                    BasicSequence sequence1 = sequenceFactory.createBasicSequence(sequenceIterator.next());
                    // Consecutive sequences in iteration order form a pair. The even-count check
                    // above means the second next() has an element whenever the sequence count
                    // matches what the iterator yields.
                    BasicSequence sequence2 = sequenceFactory.createBasicSequence(sequenceIterator.next());

                    // Sequences marked with the assembly_reverse annotation are
                    // reverse-complemented before being added.
                    if (sequence1.hasAnnotation("assembly_reverse")) {
                        ReverseTools.reverseComplement(sequence1);
                    }
                    if (sequence2.hasAnnotation("assembly_reverse")) {
                        ReverseTools.reverseComplement(sequence2);
                    }

                    // add the pair
                    builder.addPair(readGroup, sequence1, sequence2);
                    // Incremented by 2 so the progress fraction stays in units of sequences, not
                    // pairs. validateSequences caps the total at Integer.MAX_VALUE, which keeps
                    // this int from overflowing.
                    processedSequences += 2;
                } else {

                    // Copy the sequence
                    BasicSequence sequence = sequenceFactory.createBasicSequence(sequenceIterator.next());

                    if (sequence.hasAnnotation("assembly_reverse")) {
                        ReverseTools.reverseComplement(sequence);
                    }

                    // add
                    builder.addSingle(readGroup, sequence);
                    processedSequences++;
                }
            }

            // The builder may return several lists, and each one gets the same name and history
            // below.
            final List<SequenceList> newObjects = builder.finish();

            // The new lists are registered so they are disposed if adding metadata or posting
            // fails. They are deregistered after posting so that disposeAll leaves them alive.
            temporaryObjectManager.registerClcObjects(newObjects);
            temporaryObjectManager.disposeCleanupable(builder);

            // Add metadata
            for (SequenceList newObject : newObjects) {
                // The name and history changes are wrapped in a no-undo block so they do not
                // appear as user edits on the new object.
                newObject.startNoUndoBlock();
                newObject.setName(newListName);
                newObject.addHistory(AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(newObject, this));
                newObject.endNoUndoBlock();
            }

            // Post the object
            post(sequenceListChannel, handler, newObjects);
            temporaryObjectManager.deregisterClcObjects(newObjects);
            setProgress(1);
        } finally {
            temporaryObjectManager.disposeAll();
        }
    }

    /**
     * A group counts as paired only when it has a read orientation. Groups built by
     * createReadGroup for unpaired lists never set one.
     */
    private boolean isPairedReadGroup(ReadGroup readGroup) {
        return readGroup != null && (readGroup.getReadOrientation() != null);
    }

    /**
     * Convert the message and print it to the output handler
     * @param handler the handler receiving the message
     * @param message the message, possibly containing HTML
     */
    public void postPlainMessage(OutputHandler handler, String message) {
        // HTML is stripped because validation messages such as the mixed-pairing warning are
        // written with html tags and line breaks.
        handler.postMessage(StringTools.removeHtml(message), this);
    }

    /**
     * Checks if the given objects are sequences that can be merged into a
     * sequence list.
     *
     * @param objects objects, assumed sequences that should be merged into sequence lists.
     * @return a pair <code>(warning/error, message)</code> indicating whether the operation
     * is permitted and a message describing the problem for the user if any.
     */
    public static Pair<Boolean, String> checkSequences(List<ClcObject> objects) {

        final List<BasicSequenceAccessible> inputSequences = CreateList.of();

        // Check for incompatible objects
        for (ClcObject obj : objects) {
            if (obj instanceof BasicSequenceAccessible) {
                inputSequences.add((BasicSequenceAccessible) obj);
            } else {
                return Pair.of(Boolean.TRUE, "Object does not contain sequences");
            }
        }

        // Validate the sequences to check for mixed content which is prohibited
        Triple<Boolean, String, ReadGroup> validate = validateSequences(inputSequences);
        return Pair.of(validate.left(), validate.middle());
    }

    /**
     * Validates the input sequences.
     * @param sequences sequences.
     * @return a triple <code>(errorFlag, infoMessage, spGroup)</code>.
     * <code>errorFlag</code> is <code>true</code> if an error was encountered and
     * the algorithm aborts. <code>infoMessage</code> is a message giving
     * information to the user, such as a warning or error message.
     */
    private static Triple<Boolean, String, ReadGroup> validateSequences(List<BasicSequenceAccessible> sequences) {

        final Set<ReadGroup> paired = CreateSet.of();
        long seqCount = 0;
        boolean seenProtein = false;
        boolean seenNucleotide = false;

        for (BasicSequenceAccessible seq : sequences) {

            // Check for mix of protein and nucleotide sequences
            boolean isProteinSequence = isProteinSequence(seq);
            // The flags accumulate across inputs, so the error fires on the first input whose kind
            // differs from any earlier one, not just from the one before it.
            seenProtein |= isProteinSequence;
            seenNucleotide |= !isProteinSequence;
            if (seenNucleotide && seenProtein) {
                return Triple.of(Boolean.TRUE, "Cannot mix protein and nucleotide sequences", (ReadGroup) null);
            }

            // Get SP group if possible
            if (seq instanceof SequenceList) {
                ReadGroup readGroup = ((SequenceList) seq).getReadGroup();
                if (readGroup == null) {
                    readGroup = createReadGroup((ClcObject) seq);
                }
                if (readGroup != null) {
                    paired.add(readGroup);
                }
            }

            // check for too many sequences
            seqCount += SequenceTools.getSequenceCount(SequenceType.REGULAR, seq);
            // The count is a long so that the sum can exceed the int range and be detected here,
            // before calculate's int counter would overflow.
            if (seqCount > Integer.MAX_VALUE) {
                return Triple.of(
                        Boolean.TRUE,
                        "Too many sequences selected, please select at max 2147483647 sequences.",
                        (ReadGroup) null
                );
            }
        }

        // Remove duplicate
        removeDuplicateReadGroups(paired);

        // Paired sequences but different distances
        if (paired.size() > 1) {
            return Triple.of(
                    Boolean.FALSE,
                    "<html>Sequences are a mix of single and paired, or differ in pair distance/orientation.<br>" +
                            "The resulting sequence list will be set as unpaired.</html>",
                    (ReadGroup) null
            );
        }

        // Return no sp if none are found
        else if (paired.isEmpty()) {
            return Triple.of((Boolean) null, "", (ReadGroup) null);
        }

        // Return the type if exactly one is found
        else {
            return Triple.of((Boolean) null, "", paired.iterator().next());
        }
    }

    /**
     * An alignment is judged only by its first sequence, at index 0. Any other input is judged by
     * its own type.
     */
    private static boolean isProteinSequence(BasicSequenceAccessible seq) {
        if (seq instanceof Alignment) {
            return ((Alignment)seq).getSequence(0) instanceof ProteinBasicSequenceAccessible;
        } else {
            return seq instanceof ProteinBasicSequenceAccessible;
        }
    }

    /**
     * Each later group is compared only with the first one from the iterator and removed if its
     * minimum distance, maximum distance and orientation match through Null.equals. The set
     * therefore shrinks to one element exactly when every group matches the first.
     */
    private static void removeDuplicateReadGroups(Set<ReadGroup> paired) {
        if (paired.size() < 2) {
            return;
        } else {
            Iterator<ReadGroup> it = paired.iterator();
            ReadGroup first = it.next();
            while (it.hasNext()) {
                ReadGroup second = it.next();
                final boolean same =
                        Null.equals(first.getMinDistance(), second.getMinDistance()) &&
                        Null.equals(first.getMaxDistance(), second.getMaxDistance()) &&
                        Null.equals(first.getReadOrientation(), second.getReadOrientation());
                if (same) {
                    it.remove();
                }
            }
        }
    }

    /**
     * A paired list gets a group carrying its distances and orientation. Any other list gets a
     * group with only a random id and its name as the sample, so isPairedReadGroup treats it as
     * unpaired.
     */
    private static ReadGroup createReadGroup(ClcObject seq) {
        if (PairedSequenceListTools.isPairedSequenceList(seq)) {
            final ReadGroupBuilder readGroupBuilder = readGroupFactory.createReadGroupBuilder();
            readGroupBuilder.setId(UUID.randomUUID().toString());
            readGroupBuilder.setSample(seq.getName());
            readGroupBuilder.setMinDistance(PairedSequenceListTools.getMinDistance(seq));
            readGroupBuilder.setMaxDistance(PairedSequenceListTools.getMaxDistance(seq));
            readGroupBuilder.setReadOrientation(PairedSequenceListTools.getReadOrientation(seq));
            return readGroupBuilder.finish();
        }
        else {
            final ReadGroupBuilder readGroupBuilder = readGroupFactory.createReadGroupBuilder();
            readGroupBuilder.setId(UUID.randomUUID().toString());
            readGroupBuilder.setSample(seq.getName());
            return readGroupBuilder.finish();
        }
    }

    /**
     * Chains the regular sequences of each input, one input after another, so pairs from a paired
     * list stay adjacent in the flattened order that calculate reads two at a time.
     */
    private Iterator<BasicSequence> getSequenceIterator(final List<BasicSequenceAccessible> sequences) {
        return Comprehension.flattenIteratorOfIterators(
                IteratorTools.getMappedIterator(
                        sequences.iterator(),
                        new Mapper<BasicSequenceAccessible, Iterator<BasicSequence>>() {
                            @Override
                            public Iterator<BasicSequence> getMappingOf(BasicSequenceAccessible basicSequenceAccessible) {
                                return basicSequenceAccessible.getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.REGULAR);
                            }
                        }
                )
        );
    }

}
