/*
 * Routes single and paired reads to one TwinOverflowSequenceListBuilder per read group and creates
 * each one on the first read of its group. At the end it finishes all of them into per-group
 * results. The map is a LinkedHashMap, so results come out in the order each read group was first
 * seen, and reads with a null read group collect under the null key. Three finish methods give
 * flatter and flatter views of the same work: per read group, one overflow list per non-empty
 * single or paired set, or every underlying SequenceList. Each finish empties the map, so a second
 * call returns nothing unless more reads were added.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist.overflow;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow.OverflowSequenceList;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow.OverflowSequenceListByReadGroupBuilder;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow.ReadGroupAndSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

public class OverflowSequenceListByReadGroupBuilderImpl implements Cleanupable,
        OverflowSequenceListByReadGroupBuilder {
    // Keeps one TwinOverflowSequenceListBuilder per read group

    private final int maxSequenceListLength;
    private final String name;
    private final Map<ReadGroupId, TwinOverflowSequenceListBuilder> builders = new LinkedHashMap<>();

    public OverflowSequenceListByReadGroupBuilderImpl(int maxSequenceListLength, String name) {
        this.maxSequenceListLength = maxSequenceListLength;
        this.name = name;
    }

    /**
     * Always returns true; this builder accepts every read.
     */
    @Override
    public boolean addSingle(final ReadGroup readGroup, final BasicSequence sequence) {
        final TwinOverflowSequenceListBuilder builder = getBuilder(readGroup);
        builder.addSingle(sequence);
        return true;
    }

    @Override
    public boolean addPair(final ReadGroup readGroup, final BasicSequence first, final BasicSequence second) {
        final TwinOverflowSequenceListBuilder builder = getBuilder(readGroup);
        builder.addPair(first, second);
        return true;
    }

    public boolean consumesReads() {
        return true;
    }

    @Override
    public List<? extends ReadGroupAndSequenceList> finishPerReadGroup() {
        final List<ReadGroupAndSequenceList> result = new ArrayList<>(builders.size());
        for (Map.Entry<ReadGroupId, TwinOverflowSequenceListBuilder> entry : builders.entrySet()) {
            final ReadGroupId readGroupId = entry.getKey();
            final TwinOverflowSequenceListBuilder builder = entry.getValue();
            final Pair<Optional<OverflowSequenceList>, Optional<OverflowSequenceList>> pair =
                    builder.finishSingleAndPairedIfNonEmpty();
            // Each twin reports its single and paired results as optionals, which are empty when
            // that kind received no reads.
            result.add(new ReadGroupAndSequenceListImpl(readGroupId, pair));
        }
        // Clearing drops the finished twins, whose lists now belong to the returned results, so a
        // later cleanup does not touch them and new reads start fresh builders.
        builders.clear();
        return result;
    }

    @Override
    public List<? extends OverflowSequenceList> finishReturnAll() {
        final List<? extends ReadGroupAndSequenceList> perReadGroup = finishPerReadGroup();
        final List<OverflowSequenceList> result = new ArrayList<>();
        for (ReadGroupAndSequenceList readGroupAndSequenceListPair : perReadGroup) {
            // Within each group single lists come before paired ones, and empty kinds are skipped,
            // so a group with only paired reads contributes one entry.
            if (readGroupAndSequenceListPair.hasSingleReads()) {
                result.add(readGroupAndSequenceListPair.getSingleReads());
            }
            if (readGroupAndSequenceListPair.hasPairedReads()) {
                result.add(readGroupAndSequenceListPair.getPairedReads());
            }
        }
        return result;
    }

    @Override
    public List<SequenceList> finish() {
        final List<? extends OverflowSequenceList> overflowSequenceLists = finishReturnAll();
        final List<SequenceList> result = new ArrayList<>();
        for (OverflowSequenceList overflowSequenceList : overflowSequenceLists) {
            // Iterating an OverflowSequenceList walks its underlying lists in order, so the pieces
            // of one split list appear consecutively.
            for (SequenceList sequenceList : overflowSequenceList) {
                result.add(sequenceList);
            }
        }

        return result;
    }

    @Override
    public void cleanup() {
        // Only twins not yet finished remain in the map, so lists already returned by a finish
        // method are left alone.
        for (TwinOverflowSequenceListBuilder builder : builders.values()) {
            builder.cleanup();
        }
        builders.clear();
    }

    private TwinOverflowSequenceListBuilder getBuilder(final ReadGroup readGroup) {
        final ReadGroupId id = getReadGroupKey(readGroup);
        TwinOverflowSequenceListBuilder builder = builders.get(id);
        if (builder == null) {
            // The twin builder requires an even maximum length, so an odd value given to this
            // constructor only fails here, on the first read.
            builder = new TwinOverflowSequenceListBuilder(name, readGroup, maxSequenceListLength);
            builders.put(id, builder);
        }
        return builder;
    }

    private static ReadGroupId getReadGroupKey(ReadGroup readGroup) {
        // Builders are keyed by the read group's id; a null read group gets a null key
        return readGroup == null ? null : readGroup.getId();
    }

    /**
     * Fixed view of one group's finish result; the get methods throw NoSuchElementException from
     * Optional.get when that kind is absent, so check the matching has method first.
     */
    private static class ReadGroupAndSequenceListImpl implements ReadGroupAndSequenceList {
        private final ReadGroupId readGroupId;
        private final Pair<Optional<OverflowSequenceList>, Optional<OverflowSequenceList>> singleAndPaired;

        public ReadGroupAndSequenceListImpl(ReadGroupId readGroupId,
                Pair<Optional<OverflowSequenceList>, Optional<OverflowSequenceList>> singleAndPaired) {

            this.readGroupId = readGroupId;
            this.singleAndPaired = singleAndPaired;
        }

        @Override
        public ReadGroupId getReadGroupId() {
            return readGroupId;
        }

        @Override
        public boolean hasSingleReads() {
            return singleAndPaired.left().isPresent();
        }

        @Override
        public OverflowSequenceList getSingleReads() throws NoSuchElementException {
            return singleAndPaired.left().get();
        }

        @Override
        public boolean hasPairedReads() {
            return singleAndPaired.right().isPresent();
        }

        @Override
        public OverflowSequenceList getPairedReads() throws NoSuchElementException {
            return singleAndPaired.right().get();
        }
    }
}
