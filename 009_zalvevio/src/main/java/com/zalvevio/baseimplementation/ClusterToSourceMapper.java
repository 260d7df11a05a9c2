/*
 * Adapts an assembly sequence cluster into a named feature source that exposes only the cluster's
 * main sequence, using it both as the feature iterable and for the name.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureIterable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;

/**
 * Maps a cluster to a named feature source (only features on the main sequence are considered)
 *
 *
 */
final class ClusterToSourceMapper implements Mapper<AssemblySequenceCluster, NamedFeatureSource> {

    @Override
    public NamedFeatureSource getMappingOf(final AssemblySequenceCluster source) {

        return new NamedFeatureSource() {

            @Override
            public FeatureIterable getFeatures() {
                // The main sequence is fetched from the cluster on every call rather than captured
                // once, so features and name follow whatever the cluster returns at call time.
                return source.getMainSequence();
            }

            @Override
            public String getName() {
                return source.getMainSequence().getName();
            }

        };
        
    }
    
}
