/*
 * Adapts four sources of features (a single sequence, a sequence list, an assembly cluster source
 * and a feature track) into iterators of FeatureWritable, each pairing a feature iterable with a
 * chromosome name. The list, cluster and track adapters map each element of the source's iterator
 * through a Mapper. The result therefore has one writable per sequence, cluster or chromosome.
 */
package com.zalvevio.api.clc.formats;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureIterable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;

import java.util.Iterator;

public class FeatureWritables {

    /**
     * Wraps the one sequence in a singleton iterator; the sequence itself serves as the feature
     * iterable and its name as the chromosome name.
     */
    public static Iterator<FeatureWritable> createFromSequence(final BasicSequence sequence) {

        return IteratorTools.<FeatureWritable> getSingletonIterator(new FeatureWritable() {

            public FeatureIterable getFeatureIterable() {
                return sequence;
            }

            public String getChromosomeName() {
                return sequence.getName();
            }
        });

    }

    public static Iterator<FeatureWritable> createFromSequenceList(SequenceList sequenceList) {

        // Produces one writable per sequence returned by asIoListofBasicSequences.
        return IteratorTools.getMappedIterator(sequenceList.asIoListofBasicSequences().iterator(),
                new Mapper<BasicSequence, FeatureWritable>() {

                    @Override
                    public FeatureWritable getMappingOf(final BasicSequence sequence) {

                        return new FeatureWritable() {

                            @Override
                            public FeatureIterable getFeatureIterable() {
                                return sequence;
                            }

                            @Override
                            public String getChromosomeName() {
                                return sequence.getName();
                            }
                        };

                    }
                });

    }

    public static Iterator<FeatureWritable> createFromSequenceClusterSource(
            AssemblySequenceClusterSource assemblySequenceClusterSource) {

        // Maps each cluster from getClusters to a writable backed by that cluster's main sequence.
        return IteratorTools.getMappedIterator(assemblySequenceClusterSource.getClusters().iterator(),
                new Mapper<AssemblySequenceCluster, FeatureWritable>() {

                    @Override
                    public FeatureWritable getMappingOf(final AssemblySequenceCluster source) {

                        return new FeatureWritable() {

                            @Override
                            public FeatureIterable getFeatureIterable() {
                                // The main sequence is fetched again on each call rather than
                                // cached in the wrapper, and its name is used as the chromosome
                                // name.
                                return source.getMainSequence();
                            }

                            @Override
                            public String getChromosomeName() {
                                return source.getMainSequence().getName();
                            }
                        };

                    }
                });

    }

    public static Iterator<FeatureWritable> createFromFeatureTrack(final FeatureTrack track) {

        // Produces one writable per chromosome in the track's genome.
        return IteratorTools.getMappedIterator(track.getGenome().iterator(),
                new Mapper<Chromosome, FeatureWritable>() {

                    @Override
                    public FeatureWritable getMappingOf(final Chromosome chromosome) {

                        return new FeatureWritable() {

                            @Override
                            public FeatureIterable getFeatureIterable() {
                                // The tracklet is looked up only when the features are requested,
                                // and again on every request.
                                return track.getTracklet(chromosome).asFeatureIterable();
                            }

                            @Override
                            public String getChromosomeName() {
                                // The name comes from the genome's Chromosome, not from the
                                // tracklet.
                                return chromosome.getName();
                            }
                        };

                    }
                });

    }

}
