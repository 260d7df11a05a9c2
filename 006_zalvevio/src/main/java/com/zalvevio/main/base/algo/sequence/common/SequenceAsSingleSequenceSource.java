/*
 * Wraps one Sequence object so that both kinds of callable run directly on it; since it is already
 * a Sequence, getFromSequence always invokes the callable.
 */
package com.zalvevio.main.base.algo.sequence.common;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public class SequenceAsSingleSequenceSource implements SingleSequenceSource {
    private final Sequence sequence;

    public SequenceAsSingleSequenceSource(Sequence sequence) {
        this.sequence = sequence;
    }

    @Override
    public <V> V getFromBasicSequence(BasicSequenceCallable<V> callable) {
        return callable.getValue(sequence);
    }

    @Override
    public <V> V getFromSequence(SequenceCallable<V> callable) {
        return callable.getValue(sequence);
    }
}
