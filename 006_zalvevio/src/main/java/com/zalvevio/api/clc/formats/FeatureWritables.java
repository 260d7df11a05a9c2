/*
 * Adapts four kinds of source into iterators of FeatureWritable, each pairing a feature iterable
 * with the chromosome name under which its features are written. A single sequence yields one
 * element. Sequence lists, assembly cluster sources and feature tracks are mapped element by
 * element through IteratorTools, giving one writable per sequence, cluster or chromosome. Each
 * writable holds only the captured source object and looks up its features and name when asked.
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
     * The sequence itself serves as the feature iterable and its name doubles as the chromosome
     * name, giving exactly one writable.
     */
    public static Iterator<FeatureWritable> createFromSequence(final BasicSequence sequence) {
        return IteratorTools.getSingletonIterator(new FeatureWritable() {

            @Override
            public FeatureIterable getFeatureIterable() {
                return sequence;
            }

            @Override
            public String getChromosomeName() {
                return sequence.getName();
            }
        });
    }

    public static Iterator<FeatureWritable> createFromSequenceList(final SequenceList sequenceList) {
        // Each BasicSequence in the list becomes its own writable, using the sequence as both
        // feature source and name source, just as the single-sequence case does.
        return IteratorTools.getMappedIterator(sequenceList.asIoListofBasicSequences().iterator(), new Mapper<BasicSequence, FeatureWritable>() {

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

    public static Iterator<FeatureWritable> createFromSequenceClusterSource(final AssemblySequenceClusterSource source) {
        // For clusters only the main sequence is used: its features and its name stand for the
        // whole cluster, and both getters call getMainSequence on every request.
        return IteratorTools.getMappedIterator(source.getClusters().iterator(), new Mapper<AssemblySequenceCluster, FeatureWritable>() {

            @Override
            public FeatureWritable getMappingOf(final AssemblySequenceCluster cluster) {
                return new FeatureWritable() {

                    @Override
                    public FeatureIterable getFeatureIterable() {
                        return cluster.getMainSequence();
                    }

                    @Override
                    public String getChromosomeName() {
                        return cluster.getMainSequence().getName();
                    }
                };
            }
        });
    }

    public static Iterator<FeatureWritable> createFromFeatureTrack(final FeatureTrack track) {
        // Produces one writable per chromosome in the track's genome. getFeatureIterable calls
        // getTracklet afresh on each call rather than caching it, while the name comes from the
        // chromosome itself.
        return IteratorTools.getMappedIterator(track.getGenome().iterator(), new Mapper<Chromosome, FeatureWritable>() {

            @Override
            public FeatureWritable getMappingOf(final Chromosome chromosome) {
                return new FeatureWritable() {

                    @Override
                    public FeatureIterable getFeatureIterable() {
                        return  track.getTracklet(chromosome).asFeatureIterable();
                    }

                    @Override
                    public String getChromosomeName() {
                        return chromosome.getName();
                    }
                };
            }
        });
    }
}
