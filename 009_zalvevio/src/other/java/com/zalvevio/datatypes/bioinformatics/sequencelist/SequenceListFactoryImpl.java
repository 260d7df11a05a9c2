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

/**
 * A factory for {@link SequenceList}s, {@link SequenceListBuilder}s and 
 * {@link SequenceListAppender}s.
 */
public final class SequenceListFactoryImpl implements SequenceListFactory {

    /**
     * Create a new {@link SequenceListBuilder}.
     * 
     * @return a new SequenceListBuilder instance.
     * @see SequenceListBuilder
     * @exceptionSafety No exceptions are thrown.
     */
    @Override
    public SequenceListBuilder createBuilder() {
        return new SequenceListBuilderImpl();
    }

    /**
     * Create a new {@link SequenceListBuilder} that will create the correct 
     * subtype of sequence list based on the first {@link BasicSequence} passed 
     * to it.
     * 
     * @return a new SequenceListBuilder instance.
     * @exceptionSafety No exceptions are thrown.
     */
    public SequenceListBuilder createNullBuilder() {
        return new AlphabetSelectingSequenceListBuilder();
    }
    
    /**
     * Create a new instance of the default read group based SequenceListBuilder.
     * 
     * @param listName the name of the lists to build
     * @return a new SequenceListBuilderByReadGroup instance.
     */
    public SequenceListBuilderByReadGroup createBuilderByReadGroup(String listName) {
        return new ReadGroupSequenceListBuilder(listName);
    }
    
    /**
     * Return the shared SequenceListBuilderByReadGroup that creates no sequence list.
     * 
     * @return the shared SequenceListBuilderByReadGroup instance.
     */
    public SequenceListBuilderByReadGroup createNullBuilderByReadGroup() {
        return nullBuilderByReadGroup;
    }

    /**
     * An instance of the read group sequence list builder that does nothing
     * and returns no list.
     */
    public static final SequenceListBuilderByReadGroup nullBuilderByReadGroup = new SequenceListBuilderByReadGroup() {

        public boolean addSingle(ReadGroup rg, BasicSequence seq) {
            return false;
        }

        public boolean addPair(ReadGroup rg, BasicSequence left, BasicSequence right) {
            return false;
        }

        public boolean consumesReads() {
            return false;
        }

        public void cleanup() {
        }

        public List<SequenceList> finish() {
            return Collections.emptyList();
        }
    };
    /**
     * Create and return a new sequence list consumer.
     *
     * @return A new instance of the consumer.
     * @exceptionSafety No exceptions are thrown.
     */
    public SequenceListSequenceConsumer createSequenceConsumer() {
        return new SequenceConsumer2();
    }
    
    /**
     * Create and return a new sequence list consumer for the given read group.
     * 
     * @param rg The read group passed to the consumer.
     * @return A new instance of the consumer.
     */
    public SequenceListSequenceConsumer createSequenceConsumer(ReadGroup rg) {
        return new SequenceConsumer2(rg);
    }

    /**
     * Create a new {@link SequenceListAppender} that will take a 
     * sequence list as input, and append sequences to that list.
     * 
     * @param list The list to append to. No extra checks are done on this list.
     * It is the responsibility of the calling code to ensure that the list is
     * suitable.
     * @return a new SequenceListAppender instance.
     */
    public SequenceListAppender createAppender(SequenceList list) {
        return new SequenceListAppenderImpl((AbstractSequenceList)list);
    }
    
    /**
     * Create an empty NucleotideSequenceList.
     * 
     * @return the new list
     * @exceptionSafety No exceptions are thrown.
     */
    public NucleotideSequenceList createEmptyNucleotideSequenceList() {
        return createEmptyNucleotideSequenceList(null);
    }

    /**
     * Create an empty NucleotideSequenceList.
     * 
     * @param rg An optional read group.
     * @return the new list
     */
    public NucleotideSequenceList createEmptyNucleotideSequenceList(ReadGroup rg) {
        return new NucleotideSequenceListImpl(100, rg);
    }
    
    /**
     * Create an empty ProteinSequenceList.
     * 
     * @return the new list
     * @exceptionSafety No exceptions are thrown.
     */
    public ProteinSequenceList createEmptyProteinSequenceList() {
        return createEmptyProteinSequenceList(null);
    }

    /**
     * Create an empty ProteinSequenceList.
     * 
     * @param rg An optional read group.
     * @return the new list
     */
    public ProteinSequenceList createEmptyProteinSequenceList(ReadGroup rg) {
        return new ProteinSequenceListImpl(100, rg);
    }

    /**
     * Create a new sequence list give a name and a list of sequences
     * @param name the desired list name
     * @param sequences the sequences to include
     * @return the new sequence list
     */
    public SequenceList createSequenceListWith(String name, BasicSequence... sequences) {
        return createSequenceListWith(null, name, sequences);
    }

    /**
     * Create a new sequence list with a given name containing the given sequences.
     * 
     * @param rg An optional read group.
     * @param name the desired list name
     * @param sequences the sequences to include
     * @return the new sequence list
     */
    public SequenceList createSequenceListWith(ReadGroup rg, String name, BasicSequence... sequences) {
        SequenceListBuilder builder = new SequenceListBuilderImpl();
        builder.setReadGroup(rg);
        for (int i = 0; i < sequences.length; i++) {
            builder.addSequence(sequences[i]);
        }
        SequenceList list = builder.finish();
        if (name != null) {
            list.startNoUndoBlock();
            list.setName(name);
            list.endNoUndoBlock();
        }
        return list;
    }

    /**
     * Create a new sequence list with a given name containing the given sequences.
     * 
     * @param name the desired list name
     * @param sequences the sequences to include
     * @return the new sequence list
     */
    public SequenceList createSequenceListWith(String name, Iterator<BasicSequence> sequences) {
        return createSequenceListWith(null, name, sequences);
    }
    
    public SequenceList createSequenceListWith(ReadGroup rg, String name, Iterator<BasicSequence> sequences) {
        SequenceListBuilder builder = new SequenceListBuilderImpl();
        builder.setReadGroup(rg);
        while (sequences.hasNext()) {
            builder.addSequence(sequences.next());
        }
        SequenceList list = builder.finish();
        if (name != null) {
            list.startNoUndoBlock();
            list.setName(name);
            list.endNoUndoBlock();
        }
        return list;
    }

    /**
     * Get a list of SequenceList Resolvables.
     * 
     * @return A new collection containing one resolvable each for the
     * Nucleotide- and Protein SequenceList value objects, their lazy variants,
     * and the two sequence list statistics value objects.
     */
    public static Collection<Resolvable> getResolvables() {
        return CreateList.with(new Resolvable() {

            public Class<?> getValueObjectClass() {
                return NucleotideSequenceListValue.class;
            }

            public Replaceable getReplaceable() {
                return new NucleotideSequenceListImpl();
            }
        }).and(new Resolvable() {

            public Class<?> getValueObjectClass() {
                return ProteinSequenceListValue.class;
            }

            public Replaceable getReplaceable() {
                return new ProteinSequenceListImpl();
            }
        }).and(new Resolvable() {

            public Class<?> getValueObjectClass() {
                return NucleotideLazySequenceListValue.class;
            }

            public Replaceable getReplaceable() {
                return new NucleotideSequenceListImpl();
            }
        }).and(new Resolvable() {

            public Class<?> getValueObjectClass() {
                return ProteinLazySequenceListValue.class;
            }

            public Replaceable getReplaceable() {
                return new ProteinSequenceListImpl();
            }
        }).and(new Resolvable() {

            public Class<?> getValueObjectClass() {
                return DefaultSequenceListStatisticsValue.class;
            }

            public Replaceable getReplaceable() {
                return new DefaultSequenceListStatistics();
            }
        }).and(new Resolvable() {

            public Class<?> getValueObjectClass() {
                return DefaultSequenceListStatisticsValue2.class;
            }

            public Replaceable getReplaceable() {
                return new DefaultSequenceListStatistics();
            }
        }).done();
    }

    /**
     * Package-wide flag, false by default.
     */
    public static boolean disabled;
}
