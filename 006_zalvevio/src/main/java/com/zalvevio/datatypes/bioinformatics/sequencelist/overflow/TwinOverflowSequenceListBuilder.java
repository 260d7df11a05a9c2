/*
 * Pairs two overflow builders for one read group, one for single reads and one for paired reads,
 * both threaded and both capped at the same maximum list length. Reads are appended as they
 * arrive. At finish, each non-empty builder becomes an overflow list whose lists are updated from
 * the shared name and given a per-index suffix, while an empty builder is cleaned up and reported
 * as absent. cleanup releases both builders when the work is abandoned.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist.overflow;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.TwinSequenceListBuilder;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow.OverflowSequenceList;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow.OverflowSequenceListBuilder;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow.OverflowSequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

import java.util.List;
import java.util.Optional;

public class TwinOverflowSequenceListBuilder implements Cleanupable {
    private final String name;
    private final ReadGroup readGroup;
    private final int maxSequenceListLength;
    private final OverflowSequenceListBuilder singleBuilder;
    private final OverflowSequenceListBuilder pairedBuilder;

    public TwinOverflowSequenceListBuilder(final String name, final ReadGroup readGroup,
            int maxSequenceListLength) {
        // A pair is added as two consecutive sequences, so an even maximum keeps both mates in the
        // same list. With a maximum of 4, three pairs give lists of two pairs and one pair. A
        // maximum of 3 would put the second pair's mates in different lists.
        if (maxSequenceListLength % 2 != 0) {
            throw new IllegalArgumentException("The maximum sequence length has to be even");
        }

        this.name = name;
        this.readGroup = readGroup;
        this.maxSequenceListLength = maxSequenceListLength;

        this.singleBuilder = createBuilder();
        this.pairedBuilder = createBuilder();
    }

    private OverflowSequenceListBuilder createBuilder() {
        return OverflowSequenceListFactory.getInstance().beginSequenceListBuilder().threaded(true)
                .readGroup(readGroup).maxSequenceListLength(maxSequenceListLength).finish();
    }

    public void addSingle(final BasicSequence read) {
        singleBuilder.addSequence(read);
    }

    public void addPair(final BasicSequence first, final BasicSequence second) {
        // Adding first and then second keeps the mates adjacent, so every pair starts at an even
        // position within its list.
        pairedBuilder.addSequence(first);
        pairedBuilder.addSequence(second);
    }

    public Pair<Optional<OverflowSequenceList>, Optional<OverflowSequenceList>> finishSingleAndPairedIfNonEmpty() {
        Optional<OverflowSequenceList> single =
                finishIfNonEmpty(singleBuilder, TwinSequenceListBuilder.ListKind.SINGLE);
        Optional<OverflowSequenceList> paired =
                finishIfNonEmpty(pairedBuilder, TwinSequenceListBuilder.ListKind.PAIRED);

        return Pair.of(single, paired);
    }

    private Optional<OverflowSequenceList> finishIfNonEmpty(OverflowSequenceListBuilder builder,
            TwinSequenceListBuilder.ListKind listKind) {
        // The long count is checked, so a builder holding more sequences than an int can count
        // still counts as non-empty.
        if (builder.getLongSequenceCount() > 0) {
            final OverflowSequenceList overflowSequenceList = builder.finishOverflowSequenceList();
            final List<? extends SequenceList> sequenceLists = overflowSequenceList.getSequenceLists();
            for (int sequenceListIndex = 0; sequenceListIndex < sequenceLists.size(); sequenceListIndex++) {
                final SequenceList sequenceList = sequenceLists.get(sequenceListIndex);
                // The edits to each list are bracketed by startNoUndoBlock and endNoUndoBlock, and
                // every start is matched by an end within the same iteration.
                sequenceList.startNoUndoBlock();
                listKind.update(sequenceList, name);
                // The suffix is appended to the name as ListKind.update left it and depends only
                // on the list's position in the overflow list.
                final String newName = sequenceList.getName() +
                        OverflowSequenceList.getSequenceListNameSuffix(sequenceListIndex);
                sequenceList.setName(newName);
                sequenceList.endNoUndoBlock();
            }
            return Optional.of(overflowSequenceList);
        } else {
            // No result is returned for an empty builder, so its temporary objects are released
            // here rather than left for the caller.
            builder.cleanup();
            return Optional.empty();
        }
    }

    @Override
    public void cleanup() {
        singleBuilder.cleanup();
        pairedBuilder.cleanup();
    }
}
