package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;

import java.util.Iterator;

/**
 * A utility class for converting different biological entities (sequences, sequence lists, clusters and chromosomes) 
 * to named feature sources.
 *
 *
 */
public class FeatureSourceIterators {

    /**
     *
     * Gives an iterator over a single feature source for the sequence.
     *
     * @param sequence the sequence from which features are considered
     * @return an iterator over the feature sources of the examined entity
     *
     */
    public static Iterator<NamedFeatureSource> ofSequence(BasicSequence sequence) {

        // The result always yields exactly one source, built around the given sequence.
        return IteratorTools.getSingletonIterator(new SingleSequenceSource(sequence));

    }

    /**
     *
     * Gives an iterator over one feature source per sequence in the list.
     *
     * @param sequenceList the sequence list from which features are considered
     * @return an iterator over the feature sources of the examined entity
     *
     */
    public static Iterator<NamedFeatureSource> ofSequenceList(SequenceList sequenceList) {

        // One source per sequence, in the order the list's sequence view iterates them.
        return IteratorTools.getMappedIterator(sequenceList.asIoListofBasicSequences().iterator(), new SequenceToSourceMapper());

    }

    /**
     *
     * Gives an iterator over one feature source per cluster. Only features on the main
     * sequence of each cluster are considered.
     *
     * @param source the cluster source from which features are considered
     * @return an iterator over the feature sources of the examined entity
     *
     */
    public static Iterator<NamedFeatureSource> ofClusters(AssemblySequenceClusterSource source) {

        // Only each cluster's main sequence feeds the source; all other cluster members are
        // ignored.
        return IteratorTools.getMappedIterator(source.getClusters().iterator(), new ClusterToSourceMapper());

    }

    /**
     *
     * Gives an iterator over one feature source per chromosome of the track's genome.
     *
     * @param track the track from which features are considered
     * @return an iterator over the feature sources of the examined entity
     *
     */
    public static Iterator<NamedFeatureSource> ofTrack(FeatureTrack track) {

        // One source per chromosome of the track's genome. All sources share one mapper, and so
        // the same track.
        return IteratorTools.getMappedIterator(track.getGenome().iterator(), new TrackToSourceMapper(track));

    }

    
}
