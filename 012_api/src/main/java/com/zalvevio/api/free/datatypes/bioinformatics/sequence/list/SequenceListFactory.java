package com.zalvevio.api.free.datatypes.bioinformatics.sequence.list;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

import java.util.Iterator;

/**
 * The sequence list factory interface
 *
 */
public interface SequenceListFactory {

    /**
     * Returns an instance of the sequence list builder interface.
     *
     * @return an instance of the sequence list builder interface
     */
    public SequenceListBuilder createBuilder();

    /**
     * Returns an instance of the multithreaded sequence list builder interface.
     *
     * @return an instance of the multithreaded sequence list builder interface
     */
    public SequenceListBuilder createMultithreadedBuilder();

    /**
     * Returns an instance of the null sequence list builder interface.
     *
     * @return an instance of the null sequence list builder interface
     */
    public SequenceListBuilder createNullBuilder();

    /**
     * Returns an instance of the SequenceListBuilderByReadGroup interface that will create a SequenceList with
     * all sequences that are assigned to given read group name.
     *
     * @param readGroupName is the name of the read group
     * @return an instance of the SequenceListBuilderByReadGroup interface that will create a SequenceList with all sequences part of a given read group
     */
    public SequenceListBuilderByReadGroup createBuilderByReadGroup(String readGroupName);

    /**
     * Unlike createBuilderByReadGroup, this takes no read group name.
     */
    public SequenceListBuilderByReadGroup createNullBuilderByReadGroup();

    /**
     * Returns an instance of the SequenceListSequenceConsumer interface.
     *
     * @return an instance of the SequenceListSequenceConsumer interface
     */
    public SequenceListSequenceConsumer createSequenceConsumer();

    /**
     * Returns an instance of the SequenceListSequenceConsumer interface.
     *
     * The builder only accepts basic sequences or sequences with read group that matches readGroup
     *
     * @return an instance of the SequenceListSequenceConsumer interface
     */
    public SequenceListSequenceConsumer createSequenceConsumer(ReadGroup readGroup);

    /**
     * Returns an instance of the SequenceListAppender interface.
     *
     * @param sequenceList is the sequence list to append to
     * @return an instance of the SequenceListAppender interface
     */
    public SequenceListAppender createAppender(SequenceList sequenceList);

    /**
     * Builds a nucleotide list without a read group. The overload below attaches the given read
     * group.
     */
    public NucleotideSequenceList createEmptyNucleotideSequenceList();

    public NucleotideSequenceList createEmptyNucleotideSequenceList(ReadGroup readGroup);

    /**
     * Builds a protein list without a read group. The overload below attaches the given read
     * group.
     */
    public ProteinSequenceList createEmptyProteinSequenceList();

    public ProteinSequenceList createEmptyProteinSequenceList(ReadGroup readGroup);

    /**
     * The name is used for the new list. The sequences are given as varargs, so calling with none
     * is allowed.
     */
    public SequenceList createSequenceListWith(String name, BasicSequence... sequences);

    public SequenceList createSequenceListWith(ReadGroup readGroup, String name, BasicSequence... sequences);

    /**
     * Same as the varargs form, but the sequences are taken from an iterator.
     */
    public SequenceList createSequenceListWith(String name, Iterator<BasicSequence> sequences);

    public SequenceList createSequenceListWith(ReadGroup readGroup, String name, Iterator<BasicSequence> sequences);

}
