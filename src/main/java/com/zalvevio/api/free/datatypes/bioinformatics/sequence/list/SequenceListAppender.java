package com.zalvevio.api.free.datatypes.bioinformatics.sequence.list;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

/**
 * Appends sequences to a sequence list. Added sequences may be buffered until flush().
 */
public interface SequenceListAppender {

    public void addSequence(BasicSequence sequence);

    /**
     * Writes buffered sequences to the list.
     */
    public void flush();

    /**
     * The number of sequences added.
     */
    public int getSequenceCount();
}
