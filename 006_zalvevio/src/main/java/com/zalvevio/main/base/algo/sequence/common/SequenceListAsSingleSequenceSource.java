/*
 * Presents the entry at a fixed index of a SequenceList as a single sequence source, fetching that
 * entry from the list anew on every call instead of holding it.
 */
package com.zalvevio.main.base.algo.sequence.common;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

public class SequenceListAsSingleSequenceSource implements SingleSequenceSource {
    private final SequenceList sequenceList;
    private final int sequenceIndex;

    public SequenceListAsSingleSequenceSource(SequenceList sequenceList, int sequenceIndex) {
        this.sequenceList = sequenceList;
        this.sequenceIndex = sequenceIndex;
    }

    @Override
    public <V> V getFromBasicSequence(BasicSequenceCallable<V> callable) {
        BasicSequence bs = sequenceList.getBasicSequence(sequenceIndex);
        return callable.getValue(bs);
    }

    @Override
    public <V> V getFromSequence(SequenceCallable<V> callable) {
        BasicSequence bs = sequenceList.getBasicSequence(sequenceIndex);
        // Entries that are only a BasicSequence yield null without running the callable, so a null
        // result can mean either that or a null returned by the callable.
        if (bs instanceof Sequence) {
            return callable.getValue((Sequence) bs);
        }
        return null;
    }

    public SequenceList getSequenceList() {
        return sequenceList;
    }
}
