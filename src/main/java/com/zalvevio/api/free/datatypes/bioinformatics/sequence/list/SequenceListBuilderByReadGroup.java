package com.zalvevio.api.free.datatypes.bioinformatics.sequence.list;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

import java.util.List;

/**
 * Builds sequence lists from reads, one list for each read group (and pairing) met.
 */
public interface SequenceListBuilderByReadGroup extends Cleanupable {

    /**
     * Adds a single read of the read group. Returns whether the read was taken.
     */
    public boolean addSingle(ReadGroup readGroup, BasicSequence sequence);

    /**
     * Adds the two reads of a pair of the read group. Returns whether the pair was taken.
     */
    public boolean addPair(ReadGroup readGroup, BasicSequence first, BasicSequence second);

    /**
     * Whether the builder keeps the reads added; a builder that does not may be left out.
     */
    public boolean consumesReads();

    /**
     * Finishes the lists built.
     */
    public List<SequenceList> finish();
}
