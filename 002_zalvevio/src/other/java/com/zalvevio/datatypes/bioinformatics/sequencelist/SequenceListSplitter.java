package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

import java.util.List;

/**
 * {@link SequenceListSplitter} is used as helper class when splitting input sequences into a separate lists
 * depending on whether the reads have one read per pair (single) or two reads per pair (paired). The created
 * {@link SequenceList} will be modified according to the read group of the input read group, and named
 * according to the input prefix.
 */
public class SequenceListSplitter implements Cleanupable {
    /**
     * One factory instance is looked up when the class loads and shared by every splitter.
     */
    private static final SequenceListFactory sequenceListFactory = FactoryManager.getInstance().getSequenceListFactory();

    private final String namePrefix;
    private final ReadGroup readGroup;

    private final boolean emitSingle;
    private final boolean emitPaired;

    private final SequenceListBuilder singleBuilder;
    private final SequenceListBuilder pairedBuilder;

    /**
     * Create {@link SequenceListSplitter} producing up to two lists named "&lt;prefix&gt;[&lt;sample name&gt;]
     * (<list type>)". A list is only created if it contains sequences.
     */
    public static SequenceListSplitter create(String namePrefix, ReadGroup readGroup) {
        return new SequenceListSplitter(namePrefix, readGroup, false, false);
    }

    /**
     * Create {@link SequenceListSplitter} producing two lists named "&lt;prefix&gt;[&lt;sample name&gt;]
     * (<list type>)" with the specified list types emitted, independent on whether there are sequences in them.
     */
    public static SequenceListSplitter create(String namePrefix, ReadGroup readGroup, boolean emitSingle, boolean emitPaired) {
        return new SequenceListSplitter(namePrefix, readGroup, emitSingle, emitPaired);
    }

    private SequenceListSplitter(String namePrefix, ReadGroup readGroup, boolean emitSingle, boolean emitPaired) {
        this.namePrefix = namePrefix;
        this.readGroup = readGroup;

        this.emitSingle = emitSingle;
        this.emitPaired = emitPaired;

        // newBuilder reads the readGroup field, so this must stay after that field is assigned.
        // Both builders exist from the start, which is why cleanup always releases both.
        this.singleBuilder = newBuilder();
        this.pairedBuilder = newBuilder();
    }

    /**
     * Add finished sequence lists to the passed list. If this splitter was not created specifying the list types,
     * the lists are only added if there are any sequences.
     */
    public void finishLists(List<SequenceList> outputSequenceLists) {
        // The single list is added to the output before the paired list.
        finishList(outputSequenceLists, singleBuilder, ListType.SINGLE, emitSingle);
        finishList(outputSequenceLists, pairedBuilder, ListType.PAIRED, emitPaired);
    }

    private void finishList(List<SequenceList> output, SequenceListBuilder sequenceListBuilder,
                            ListType listType, boolean emitEmpty) {
        // With emitEmpty set, a list is produced even when the builder holds no sequences.
        // Otherwise an empty builder is never finished and adds nothing to the output.
        if (emitEmpty || sequenceListBuilder.getSequenceCount() > 0) {
            SequenceList list = sequenceListBuilder.finish();
            // The rename and pairing setup happen between these two calls, so the start and end
            // calls must stay paired around the update.
            list.startNoUndoBlock();
            listType.update(list, namePrefix);
            list.endNoUndoBlock();
            output.add(list);
        }
    }

    @Override
    public void cleanup() {
        singleBuilder.cleanup();
        pairedBuilder.cleanup();
    }

    /**
     * Add pair of sequences to the paired sequence list.
     */
    public void addPairedSequences(BasicSequence sequence1, BasicSequence sequence2) {
        // The two mates are added one after the other, so in the paired list each pair is
        // adjacent, with the first mate before the second.
        pairedBuilder.addSequence(sequence1);
        pairedBuilder.addSequence(sequence2);
    }

    private SequenceListBuilder newBuilder() {
        SequenceListBuilder sequenceListBuilder = sequenceListFactory.createBuilder();
        sequenceListBuilder.setReadGroup(readGroup);
        return sequenceListBuilder;
    }

    /**
     * Add single sequence to the single sequence list.
     */
    public void addSingleSequence(BasicSequence sequence) {
        singleBuilder.addSequence(sequence);
    }

    /**
     * Each constant delegates to its own updater, which names the list and, for PAIRED, marks it
     * as paired.
     */
    private enum ListType implements ListUpdater {
        SINGLE(new ListUpdater() {
            @Override
            public void update(SequenceList list, String namePrefix) {
                // Example: prefix "Reads" with sample "S1" gives "Reads [S1] (single)".
                String name = describeReadGroup(list.getReadGroup());
                list.setName(namePrefix + " " + name + " (single)");
            }
        }),
        PAIRED(new ListUpdater() {
            @Override
            public void update(SequenceList list, String namePrefix) {
                ReadGroup readGroup = list.getReadGroup();
                String name = describeReadGroup(readGroup);
                list.setName(namePrefix + " " + name + " (paired)");

                // This uses the most specific pairing the read group supports. With no
                // orientation, the default is used. With an orientation but a missing min or max
                // distance, only the orientation is used. With both distances, the full distance
                // range is used.
                if (readGroup == null || readGroup.getReadOrientation() == null) {
                    PairedSequenceListTools.setPairedSequenceList(list);
                } else {
                    if (readGroup.getMinDistance() == null || readGroup.getMaxDistance() == null) {
                        PairedSequenceListTools.setPairedSequenceList(list, readGroup.getReadOrientation());
                    } else {
                        PairedSequenceListTools.setPairedSequenceList(list, readGroup.getReadOrientation(),
                                readGroup.getMinDistance(), readGroup.getMaxDistance());
                    }
                }
            }
        });

        private final ListUpdater updater;

        ListType(ListUpdater updater) {
            this.updater = updater;
        }

        /**
         * The second argument is the name prefix, whatever the parameter is called.
         */
        @Override
        public void update(SequenceList list, String fileName) {
            updater.update(list, fileName);
        }

        /**
         * A null read group gives "[no read group]" and a null sample gives "[Unknown]", so the
         * name never contains "null".
         */
        private static String describeReadGroup(ReadGroup readGroup) {
            if (readGroup == null) {
                return "[no read group]";
            }

            String sampleName = readGroup.getSample();
            if (sampleName == null) {
                sampleName = "Unknown";
            }
            return "[" + sampleName + "]";
        }
    }

    private interface ListUpdater {
        public void update(SequenceList list, String listName);
    }
}
