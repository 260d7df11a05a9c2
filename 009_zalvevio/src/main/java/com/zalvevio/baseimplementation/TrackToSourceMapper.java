/*
 * Maps each chromosome of a feature track to a named feature source that reads its features from
 * the track's tracklet for that chromosome and takes its name from the chromosome.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureIterable;

/**
 * Maps chromosome in a feature track to a named feature source.
 *
 *
 */
final class TrackToSourceMapper implements Mapper<Chromosome, NamedFeatureSource> {

    final FeatureTrack track;
    
    TrackToSourceMapper(FeatureTrack track) {
        this.track = track;
    }
    
    
    @Override
    public NamedFeatureSource getMappingOf(final Chromosome chromosome) {

        return new NamedFeatureSource() {

            @Override
            public FeatureIterable getFeatures() {
                // The tracklet is looked up on each call rather than when the source is created,
                // so mapping a chromosome does no track access.
                return track.getTracklet(chromosome).asFeatureIterable();
            }

            @Override
            public String getName() {
                return chromosome.getName();
            }

        };
        
    }

}
