/*
 * Creates sequence-list builders, consumers, appenders and empty lists, and pairs stored
 * sequence-list value classes with the objects that represent them. The convenience methods build
 * a list from an array or an iterator through DefaultSequenceListBuilder, so a protein sequence
 * anywhere in the input yields a protein list. The read-group variant that does nothing is one
 * stateless instance held in emptyBuilderByReadGroup and returned to every caller.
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
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.list.DefaultSequenceListStatisticsValue;
import com.zalvevio.data.bioinformatics.sequences.list.DefaultSequenceListStatisticsValue2;
import com.zalvevio.data.bioinformatics.sequences.list.NucleotideLazySequenceListValue;
import com.zalvevio.data.bioinformatics.sequences.list.NucleotideSequenceListValue;
import com.zalvevio.data.bioinformatics.sequences.list.ProteinLazySequenceListValue;
import com.zalvevio.data.bioinformatics.sequences.list.ProteinSequenceListValue;
import com.zalvevio.data.persistence.Resolvable;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

final public class DefaultSequenceListFactory implements SequenceListFactory {

    public DefaultSequenceListFactory() {
    }

    @Override
    public SequenceListBuilder createBuilder() {
        // Each call returns a new builder, so separate callers never share buffered state.
        return new DefaultSequenceListBuilder();
    }

    public SequenceListBuilder createNullBuilder() {
        return new NullSequenceListBuilder();
    }

    @Override
    public SequenceListBuilderByReadGroup createBuilderByReadGroup(String prefix) {
        return ReadGroupSequenceListBuilder.create(prefix);
    }

    public SequenceListBuilderByReadGroup createNullBuilderByReadGroup() {
        // Every call returns the same instance, which holds no state.
        return emptyBuilderByReadGroup;
    }

    @Override
    public SequenceListSequenceConsumer createSequenceConsumer() {
        return new SequenceListConsumer();
    }

    @Override
    public SequenceListSequenceConsumer createSequenceConsumer(ReadGroup readGroup) {
        return new SequenceListConsumer(readGroup);
    }

    @Override
    public SequenceListAppender createAppender(SequenceList sl) {
        // The argument must be an AbstractSequenceList; any other SequenceList implementation
        // fails the cast with a ClassCastException.
        return new DefaultSequenceListAppender((AbstractSequenceList) sl);
    }

    @Override
    public NucleotideSequenceList createEmptyNucleotideSequenceList() {
        // Delegates with a null read group; the protein variant below does the same.
        return createEmptyNucleotideSequenceList(null);
    }

    @Override
    public NucleotideSequenceList createEmptyNucleotideSequenceList(ReadGroup readGroup) {
        // Empty lists use a chunk size of 100, the same value the builder uses for a list
        // converted to protein.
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

    public SequenceList createSequenceListWith(String name, BasicSequence... sequences) {
        return createSequenceListWith(null, name, sequences);
    }

    /**
     * Adds every sequence through a fresh builder, so the list type follows the input.
     * All-nucleotide input gives a nucleotide list; a single protein sequence converts the whole
     * list to protein; no sequences give an empty nucleotide list. The name is set only when not
     * null, inside its own no-undo block, because finish has already closed the builder's.
     */
    public SequenceList createSequenceListWith(ReadGroup readGroup, String name, BasicSequence... sequences) {
        SequenceListBuilder b = new DefaultSequenceListBuilder();
        b.setReadGroup(readGroup);
        for (BasicSequence seq : sequences) {
            b.addSequence(seq);
        }
        SequenceList list = b.finish();
        if (name != null) {
            list.startNoUndoBlock();
            list.setName(name);
            list.endNoUndoBlock();
        }
        return list;
    }

    @Override
    public SequenceList createSequenceListWith(String name, Iterator<BasicSequence> seqIterator) {
        return createSequenceListWith(null, name, seqIterator);
    }

    /**
     * Behaves like the array form but drains the iterator completely before finishing.
     */
    public SequenceList createSequenceListWith(ReadGroup readGroup, String name, Iterator<BasicSequence> seqIterator) {
        SequenceListBuilder b = new DefaultSequenceListBuilder();
        b.setReadGroup(readGroup);
        while (seqIterator.hasNext()) {
            b.addSequence(seqIterator.next());
        }
        SequenceList list = b.finish();
        if (name != null) {
            list.startNoUndoBlock();
            list.setName(name);
            list.endNoUndoBlock();
        }
        return list;
    }

    /**
     * Pairs each value-object class with a new, empty object of the matching type. Plain and lazy
     * nucleotide list values both map to NucleotideSequenceListImpl, both protein values to
     * ProteinSequenceListImpl, and both statistics values to DefaultSequenceListStatistics. Each
     * getReplaceable call constructs a fresh instance.
     */
    public static Collection<Resolvable> getResolvables() {
        return CreateList.with((Resolvable) new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return NucleotideSequenceListValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new NucleotideSequenceListImpl();
            }
        }).and(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return ProteinSequenceListValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new ProteinSequenceListImpl();
            }
        }).and(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return NucleotideLazySequenceListValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new NucleotideSequenceListImpl();
            }
        }).and(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return ProteinLazySequenceListValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new ProteinSequenceListImpl();
            }
        }).and(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return DefaultSequenceListStatisticsValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new DefaultSequenceListStatistics();
            }
        }).and(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return DefaultSequenceListStatisticsValue2.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new DefaultSequenceListStatistics();
            }
        }).done();
    }
    /**
     * A read-group builder that accepts nothing: addSingle and addPair always return false,
     * consumesReads returns false, cleanup does nothing, and finish returns an empty immutable
     * list.
     */
    public static final SequenceListBuilderByReadGroup emptyBuilderByReadGroup = new SequenceListBuilderByReadGroup() {

        @Override
        public boolean addSingle(ReadGroup prefix, BasicSequence seq) {
            return false;
        }

        @Override
        public boolean addPair(ReadGroup prefix, BasicSequence seqF, BasicSequence seqR) {
            return false;
        }

        public boolean consumesReads() {
            return false;
        }

        @Override
        public void cleanup() {
        }

        @Override
        public List<SequenceList> finish() {
            return Collections.emptyList();
        }
    };
}
