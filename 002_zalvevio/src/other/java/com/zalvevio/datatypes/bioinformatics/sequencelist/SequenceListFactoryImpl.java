/*
 * Implements SequenceListFactory by creating this package's builders, consumers, appenders and
 * empty lists. It also offers null variants that store nothing. createSequenceListWith feeds the
 * given sequences through a SequenceListBuilderImpl, finishes it, and then sets the name without
 * recording an undo step. getResolvables lists the persistence mappings from stored value classes
 * to the list and statistics objects that replace them.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListAppender;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListSequenceConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.data.persistence.Resolvable;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class SequenceListFactoryImpl implements SequenceListFactory {

    @Override
    public SequenceListBuilder createBuilder() {
        return new SequenceListBuilderImpl();
    }

    /**
     * Returns a builder that keeps no sequences. Its finish() yields an empty nucleotide list, or
     * an empty protein list if any protein sequence was added.
     */
    public SequenceListBuilder createNullBuilder() {
        return new NullSequenceListBuilder();
    }

    @Override
    public SequenceListBuilderByReadGroup createBuilderByReadGroup(String categoryTag) {
        return ReadGroupListBuilders.create(categoryTag);
    }

    public SequenceListBuilderByReadGroup createNullBuilderByReadGroup() {
        // Every call returns the same shared instance. This works because it holds no state.
        return NULL_BUILDER_BY_READ_GROUP;
    }

    /**
     * Rejects every read: both add methods return false, consumesReads is false, and finish()
     * returns an empty immutable list, however often it is called.
     */
    public static final SequenceListBuilderByReadGroup NULL_BUILDER_BY_READ_GROUP = new SequenceListBuilderByReadGroup() {
        @Override
        public boolean addSingle(ReadGroup readGroup, BasicSequence singleFastq) {
            return false;
        }

        @Override
        public boolean addPair(ReadGroup readGroup, BasicSequence fastq1, BasicSequence fastq2) {
            return false;
        }

        public boolean consumesReads() {
            return false;
        }

        @Override
        public void cleanup() {}

        @Override
        public List<SequenceList> finish() {
            return Collections.emptyList();
        }
    };

    public SequenceListSequenceConsumer createSequenceConsumer() {
        return new SequenceListConsumer();
    }

    public SequenceListSequenceConsumer createSequenceConsumer(ReadGroup readGroup) {
        return new SequenceListConsumer(readGroup);
    }

    @Override
    public SequenceListAppender createAppender(SequenceList list) {
        // The list must be an AbstractSequenceList, because any other SequenceList fails this cast
        // with a ClassCastException.
        return new SequenceListAppenderImpl((AbstractSequenceList)list);
    }

    @Override
    public NucleotideSequenceList createEmptyNucleotideSequenceList() {
        return createEmptyNucleotideSequenceList(null);
    }

    @Override
    public NucleotideSequenceList createEmptyNucleotideSequenceList(ReadGroup readGroup) {
        // 100 is the initial block size passed to the list. A null read group is passed through
        // unchanged.
        return new NucleotideSequenceListImpl(100, readGroup);
    }

    @Override
    public ProteinSequenceList createEmptyProteinSequenceList() {
        return createEmptyProteinSequenceList(null);
    }

    @Override
    public ProteinSequenceList createEmptyProteinSequenceList(ReadGroup readGroup) {
        return new ProteinSequenceListImpl(100, readGroup);
    }

    public SequenceList createSequenceListWith(String listName, BasicSequence... sequences) {
        return createSequenceListWith(null, listName, sequences);
    }

    /**
     * Sequences go in array order. An empty array still produces a finished list, typed by
     * whatever the builder picks when it is given nothing.
     */
    public SequenceList createSequenceListWith(ReadGroup readGroup, String listName, BasicSequence... sequences) {
        final SequenceListBuilder builder = new SequenceListBuilderImpl();
        builder.setReadGroup(readGroup);
        for (BasicSequence seq : sequences) {
            builder.addSequence(seq);
        }
        final SequenceList res = builder.finish();
        // A null listName skips renaming, which leaves the name the builder gave.
        if (listName!=null) { // Don't change ==> Don't include in undo
            res.startNoUndoBlock();
            res.setName(listName);
            res.endNoUndoBlock();
        }
        return res;
    }

    @Override
    public SequenceList createSequenceListWith(String listName, Iterator<BasicSequence> iterator) {
        return createSequenceListWith(null, listName, iterator);
    }

    /**
     * Drains the iterator completely in one pass. Calling this with an exhausted iterator produces
     * an empty finished list.
     */
    public SequenceList createSequenceListWith(ReadGroup readGroup, String listName, Iterator<BasicSequence> iterator) {
        final SequenceListBuilder builder = new SequenceListBuilderImpl();
        builder.setReadGroup(readGroup);
        while (iterator.hasNext()) {
            builder.addSequence(iterator.next());
        }
        final SequenceList res = builder.finish();
        if (listName!=null) { // Don't change ==> Don't include in undo
            res.startNoUndoBlock();
            res.setName(listName);
            res.endNoUndoBlock();
        }
        return res;
    }

    /**
     * Returns the <em>Resolvable</em>'s that map the sequence list and
     * sequence list statistics value classes to their replaceable objects.
     */
    public static Collection<Resolvable> getResolvables() {
        // Lists six mappings. The plain and lazy list values of each alphabet map to the same list
        // class, and both statistics value versions map to DefaultSequenceListStatistics.
        return CreateList.<Resolvable>with(new NucleotideListResolvable())
                .and(new ProteinListResolvable())
                .and(new NucleotideLazyListResolvable())
                .and(new ProteinLazyListResolvable())
                .and(new StatisticsValueResolvable())
                .and(new StatisticsValue2Resolvable())
                .done();
    }

}
