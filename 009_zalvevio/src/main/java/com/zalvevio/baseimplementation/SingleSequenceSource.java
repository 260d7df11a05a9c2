/*
 * Wraps one basic sequence as a named feature source, returning the stored sequence as the feature
 * iterable and its name as the source name; the singleton iterator for a lone sequence is built on
 * it.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureIterable;

/**
 * A named feature source based on a single sequence
 *
 *
 */
final class SingleSequenceSource implements NamedFeatureSource {
    
    final BasicSequence sequence;
    
    SingleSequenceSource(BasicSequence sequence) {
        this.sequence = sequence;
    }
    
    @Override
    public FeatureIterable getFeatures() {
        return sequence;
    }
    
    @Override
    public String getName() {
        return sequence.getName();
    }

}
