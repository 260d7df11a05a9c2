/*
 * Appends sequences to an existing list through a SequenceBatch, writing them in blocks of the
 * list's own block size.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListAppender;

/*package*/ final class SequenceListAppenderImpl implements SequenceListAppender {

    public SequenceListAppenderImpl(AbstractSequenceList sequenceList) {
        batch = new SequenceBatch(sequenceList);
    }

    @Override
    public void addSequence(BasicSequence seq) {
        batch.add(seq);
    }

    @Override
    public void flush() {
        batch.flush();
    }

    /**
     * Counts the list's size at creation plus every sequence added since, whether flushed or not.
     */
    public int getSequenceCount() {
        return batch.getTotalCount();
    }
    
    private final SequenceBatch batch;
}
