/*
 * Lets callers read a value from one sequence without caring whether it is held alone or as an
 * entry of a SequenceList: they pass a callable and the source applies it. The static of()
 * factories pick the matching implementation from the argument type.
 */
package com.zalvevio.main.base.algo.sequence.common;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

public interface SingleSequenceSource {
    public static interface BasicSequenceCallable<V> {
        V getValue(BasicSequence basicSequence);
    }
    public static interface SequenceCallable<V> {
        V getValue(Sequence sequence);
    }

    <V> V getFromBasicSequence(BasicSequenceCallable<V> getter);
    <V> V getFromSequence(SequenceCallable<V> getter);

    static SingleSequenceSource of(SequenceList sequenceList, int sequenceIndex) {
        return new SequenceListAsSingleSequenceSource(sequenceList, sequenceIndex);
    }

    static SingleSequenceSource of(Sequence sequence) {
        return new SequenceAsSingleSequenceSource(sequence);
    }
}
