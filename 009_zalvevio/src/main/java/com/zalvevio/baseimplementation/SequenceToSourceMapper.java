/*
 * Maps each basic sequence to an anonymous named feature source that serves the sequence itself as
 * its feature iterable and the sequence name as the source name.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureIterable;

/**
 * Maps a sequence to a named feature source.
 *
 *
 */
final class SequenceToSourceMapper implements Mapper<BasicSequence, NamedFeatureSource> {
    
    @Override
    public NamedFeatureSource getMappingOf(final BasicSequence sequence) {
        return new NamedFeatureSource() {

            public FeatureIterable getFeatures() {
                // The source hands out the very sequence object it was mapped from, not a copy.
                return sequence;
            }

            public String getName() {
                return sequence.getName();
            }
            
        };
    }

}
