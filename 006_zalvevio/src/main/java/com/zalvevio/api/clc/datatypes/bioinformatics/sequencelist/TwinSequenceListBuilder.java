/*
 * Collects reads into two separate sequence lists, one for single reads and one for pairs, built
 * by two builders that share one read group. Callers feed reads through addSingle and addPair,
 * then call addLists once to finish, name and collect the lists, and call cleanup to release both
 * builders. The PAIRED kind also marks its list as paired, using as much of the read group's
 * orientation and distance data as is set.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

import java.util.List;

public class TwinSequenceListBuilder implements Cleanupable {
    public static final boolean THREADED = true;
    private final String name;
    private final ReadGroup readGroup;
    private final boolean allowEmptySingleReadList;
    private final boolean allowEmptyPairedReadList;
    private final SequenceListBuilder singleBuilder;
    private final SequenceListBuilder pairedBuilder;

    public static TwinSequenceListBuilder create(String name, ReadGroup readGroup) {
        // With both flags false, addLists skips any list that received no reads.
        return new TwinSequenceListBuilder(name, readGroup, false, false);
    }

    public static TwinSequenceListBuilder createPossiblyEmptyLists(String name, ReadGroup readGroup, boolean allowEmptySingleReadList,
                                                                   boolean allowEmptyPairedReadList)
    {
        return new TwinSequenceListBuilder(name, readGroup, allowEmptySingleReadList, allowEmptyPairedReadList);
    }

    private TwinSequenceListBuilder(String name, ReadGroup readGroup, boolean allowEmptySingleReadList,
                                    boolean allowEmptyPairedReadList)
    {
        this.name = name;
        this.readGroup = readGroup;
        this.allowEmptySingleReadList = allowEmptySingleReadList;
        this.allowEmptyPairedReadList = allowEmptyPairedReadList;
        // Both builders are made after readGroup is assigned, because createBuilder reads that
        // field.
        singleBuilder = createBuilder();
        pairedBuilder = createBuilder();
    }

    public void addLists(List<SequenceList> result) {
        // The single-read list is added to result before the paired list whenever both are
        // included.
        addBuilder(result, singleBuilder, ListKind.SINGLE, allowEmptySingleReadList);
        addBuilder(result, pairedBuilder, ListKind.PAIRED, allowEmptyPairedReadList);
    }

    private void addBuilder(List<SequenceList> result, SequenceListBuilder builder, ListKind listKind,
                            boolean allowEmpty)
    {
        // An empty builder is finished only when its allow-empty flag is set; otherwise nothing is
        // added for that kind.
        if (allowEmpty || builder.getSequenceCount() > 0)
        {
            SequenceList sequenceList = builder.finish();

            // The kind's renaming and paired setup run between startNoUndoBlock and endNoUndoBlock
            // on the finished list, before it is added to result.
            sequenceList.startNoUndoBlock();
            listKind.update(sequenceList, name);
            sequenceList.endNoUndoBlock();

            result.add(sequenceList);
        }
    }

    public interface ListUpdater {
        void update(SequenceList l, String name);
    }

    public enum ListKind implements ListUpdater {
        SINGLE(new ListUpdater() {
            @Override
            public void update(SequenceList list, String name) {
                String readGroupName = getReadGroupName(list.getReadGroup());
                // With name "Run" and sample "S1" this gives "Run [S1] (single)".
                list.setName(name + " " + readGroupName + " (single)");
            }
        }),
        PAIRED(new ListUpdater() {
            @Override
            public void update(SequenceList list, String name) {
                ReadGroup readGroup = list.getReadGroup();
                String readGroupName = getReadGroupName(readGroup);
                list.setName(name + " " + readGroupName + " (paired)");
                // Picks the setPairedSequenceList call by what the read group holds: no group or
                // no orientation uses the no-argument form; an orientation with either distance
                // missing passes only the orientation; all three present pass orientation plus
                // minimum and maximum distance.
                if (readGroup == null || readGroup.getReadOrientation() == null) {
                    PairedSequenceListTools.setPairedSequenceList(list);
                } else if (readGroup.getMinDistance() == null || readGroup.getMaxDistance() == null) {
                    PairedSequenceListTools.setPairedSequenceList(list, readGroup.getReadOrientation());
                } else {
                    PairedSequenceListTools.setPairedSequenceList(list, readGroup.getReadOrientation(), readGroup.getMinDistance(), readGroup.getMaxDistance());
                }
            }
        });

        private final ListUpdater listUpdater;

        ListKind(ListUpdater listUpdater) {
            this.listUpdater = listUpdater;
        }

        @Override
        public void update(SequenceList l, String name) {
            listUpdater.update(l, name);
        }

        private static String getReadGroupName(ReadGroup readGroup) {
            // A null read group gives "[no read group]", and a group with a null sample gives
            // "[Unknown]".
            if (readGroup == null) {
                return "[no read group]";
            } else {
                String sample = readGroup.getSample();
                return "[" + (sample == null ? "Unknown" : sample) + "]";
            }
        }
    }

    @Override
    public void cleanup() {
        singleBuilder.cleanup();
        pairedBuilder.cleanup();
    }

    public void addPair(BasicSequence first, BasicSequence second) {
        // The two mates are added one after the other, so each pair sits as two adjacent entries
        // in the paired list.
        pairedBuilder.addSequence(first);
        pairedBuilder.addSequence(second);
    }

    private SequenceListBuilder createBuilder() {
        // Each builder comes from the shared sequence list factory and gets this object's read
        // group, so both lists report the same group that the kinds read back when naming.
        SequenceListBuilder builder = FactoryManager.getInstance().getSequenceListFactory().createMultithreadedBuilder();
        builder.setReadGroup(readGroup);
        return builder;
    }

    public void addSingle(BasicSequence read) {
        singleBuilder.addSequence(read);
    }
}
