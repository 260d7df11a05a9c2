/*
 * Hands out the builders, consumers, appenders and lists used to make sequence lists, returning
 * them only as the API interfaces. The filled-list methods drive a SequenceListBuilderImpl
 * themselves: read group first, then each sequence, then finish, then an optional rename.
 * getResolvables pairs six value-object classes with a factory for a fresh object of the matching
 * implementation. One stateless builder that drops every read is shared by all callers asking for
 * a null builder by read group.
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

/**
 * The EFT for creating sequence lists
 */
public final class SequenceListFactoryImpl implements SequenceListFactory {

    /** Read by branches of AlphabetSelectingSequenceListBuilder; nothing sets it, so it stays false. */
    public static boolean disabled;

    public SequenceListBuilder createBuilder() {
        return new SequenceListBuilderImpl();

    }

    /**
     * Passes true to the same constructor that createBuilder calls with no argument;
     * SequenceListSequenceConsumerImpl makes the same choice for its builders.
     */
    public SequenceListBuilder createMultithreadedBuilder() {
        return new SequenceListBuilderImpl(true);
    }

    public SequenceListBuilder createNullBuilder() {
        return new NullSequenceListBuilderImpl();
    }

    /**
     * The default name goes to createDiscardEmpty unchanged; this class does no checking on it.
     */
    public SequenceListBuilderByReadGroup createBuilderByReadGroup(String defaultName) {
        return SequenceListBuilderByReadGroupImpl.createDiscardEmpty(defaultName);
    }

    public SequenceListBuilderByReadGroup createNullBuilderByReadGroup() {
        // Returns the one shared instance on every call, which works because that builder keeps no
        // state at all.
        return SequenceListFactoryImpl.NULL_SEQUENCE_LIST_BUILDER_BY_READ_GROUP;
    }

    public SequenceListSequenceConsumer createSequenceConsumer() {
        return new SequenceListSequenceConsumerImpl();
    }

    public SequenceListSequenceConsumer createSequenceConsumer(ReadGroup readGroup) {
        return new SequenceListSequenceConsumerImpl(readGroup);
    }

    @SuppressWarnings("unchecked")
    public SequenceListAppender createAppender(SequenceList sl) {
        // The cast needs sl to be an AbstractSequenceList; any other SequenceList implementation
        // fails here with ClassCastException before an appender exists.
        return new SequenceListAppenderImpl((AbstractSequenceList)sl);
    }

    public NucleotideSequenceList createEmptyNucleotideSequenceList() {
        // A null read group means the list is made without one; the one-argument overload does the
        // work.
        return createEmptyNucleotideSequenceList(null);
    }

    public NucleotideSequenceList createEmptyNucleotideSequenceList(ReadGroup readGroup) {
        // The 100 matches the value ProteinSequenceListImpl gets below and the one
        // SequenceListSequenceConsumerImpl passes for its empty protein list; readGroup may be
        // null.
        return new NucleotideSequenceListImpl(100, readGroup);
    }

    public ProteinSequenceList createEmptyProteinSequenceList() {
        return createEmptyProteinSequenceList(null);
    }

    public ProteinSequenceList createEmptyProteinSequenceList(ReadGroup readGroup) {
        return new ProteinSequenceListImpl(100, readGroup);
    }

    public SequenceList createSequenceListWith(String name, BasicSequence... sequences) {
        return createSequenceListWith((ReadGroup)null, name, sequences);
    }

    public SequenceList createSequenceListWith(ReadGroup readGroup, String name, BasicSequence... sequences) {
        // The read group goes to the builder before any sequence is added, so finish already sees
        // it. An empty array still yields a finished list with no sequences; a null array makes
        // the for-each throw NullPointerException.
        SequenceListBuilder listBuilder = new SequenceListBuilderImpl();
        listBuilder.setReadGroup(readGroup);
        for (BasicSequence basicSequence : sequences) {
            listBuilder.addSequence(basicSequence);
        }
        SequenceList result = listBuilder.finish();
        // A null name keeps whatever name finish gave the list. The rename sits between
        // startNoUndoBlock and endNoUndoBlock, which must stay paired; if setName throws,
        // endNoUndoBlock is not reached.
        if (name != null) {
            result.startNoUndoBlock();
            result.setName(name);
            result.endNoUndoBlock();
        }
        return result;
    }


    public SequenceList createSequenceListWith(String name, Iterator<BasicSequence> sequences) {
        return createSequenceListWith((ReadGroup)null, name, sequences);
    }

    public SequenceList createSequenceListWith(ReadGroup readGroup, String name, Iterator<BasicSequence> sequences) {
        SequenceListBuilder listBuilder = new SequenceListBuilderImpl();
        listBuilder.setReadGroup(readGroup);
        // Drains the iterator completely before finish is called; otherwise the steps match the
        // array overload, including the optional rename.
        while (sequences.hasNext()) {
            BasicSequence basicSequence = sequences.next();
            listBuilder.addSequence(basicSequence);

        }
        SequenceList result = listBuilder.finish();
        if (name != null) {
            result.startNoUndoBlock();
            result.setName(name);
            result.endNoUndoBlock();
        }
        return result;
    }



    /**
     * Six entries, each an anonymous Resolvable whose getReplaceable makes a new object per call.
     * The eager and lazy nucleotide value classes both map to NucleotideSequenceListImpl, likewise
     * both protein ones to ProteinSequenceListImpl, and both statistics value classes map to
     * DefaultSequenceListStatistics, so a new value class needs its own entry here.
     */
    static public Collection<Resolvable> getResolvables() {
        return CreateList.<Resolvable>with(new Resolvable() {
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
        })
          .and(new Resolvable() {
              public Class<?> getValueObjectClass() {
                  return DefaultSequenceListStatisticsValue2.class;
              }

               public Replaceable getReplaceable() {
                   return new DefaultSequenceListStatistics();
               }
           }).done();
    }



    /**
     * Accepts nothing: both add methods return false without touching their arguments,
     * consumesReads reports false, cleanup does nothing and finish gives Collections.emptyList(),
     * which is immutable, so callers must not add to the result.
     */
    public static final SequenceListBuilderByReadGroup NULL_SEQUENCE_LIST_BUILDER_BY_READ_GROUP = new SequenceListBuilderByReadGroup() {
        public boolean addSingle(ReadGroup readGroup, BasicSequence singleSequence) {
            return false;
        }

        public boolean addPair(ReadGroup readGroup, BasicSequence leftSequence, BasicSequence rightSequence) {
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

}
