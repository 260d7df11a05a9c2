/*
 * Exposes a sample whose rows are assembly sequence clusters through several read-only views: a
 * SequenceMapping over the rows, plain cluster lists, an array of main-sequence lengths and a
 * BasicSequenceAccessor. Each view reads the row list through rowObjects.checkOut() and returns an
 * empty result when hasRowObjects() is false. Sequence counts come from the sample's
 * AssemblySequenceClusterIoListStatistics, which the instanceId constructor installs. Sequence
 * iteration instead delegates to each cluster's own accessor and chains the results in row order.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.AbstractBasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.EmptyBasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceMappingObject;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterIoListStatistics;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Provides basic functionality for samples containing sequence clusters.
 */
abstract class AbstractClusterExperimentalSample
        extends AbstractClcObjectExperimentalSample<AssemblySequenceCluster> implements AssemblySequenceClusterSource {

    private static final long serialVersionUID = 1L;

    /* implements ExperimentalSample */
    @Override
    public final SequenceMapping asSequenceMapping() {
        // Each index names one row cluster, which serves as the match list, as the ClcObject and
        // as the source of the main sequence; the mapping as a whole reports the sample itself as
        // its object.
        return new SequenceMapping() {
            @Override
            public int size() {
                return getRowCount();
            }

            @Override
            public MatchList getMatchList(int index) {
                return getRowObject(index);
            }

            @Override
            public SymbolSource getMainSequence(int index) {
                return getRowObject(index).getMainSequence();
            }

            @Override
            public ClcObject getObject(int index) {
                return getRowObject(index);
            }

            public SequenceMappingObject getObject() {
                return AbstractClusterExperimentalSample.this;
            }
        };
    }

    /* implements ExperimentalSample */
    @Override
    public final List<AssemblySequenceCluster> getClusters() {
        // Without row objects an immutable empty list is returned and the row list is never
        // checked out; otherwise callers get a read-only view that cannot add or remove clusters.
        if (!hasRowObjects()) {
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableList(rowObjects.checkOut());
        }
    }

    /* implements ExperimentalSample */
    @Override
    public final List<ClcObject> getAllClusters() {
        if (!hasRowObjects()) {
            return Collections.emptyList();
        } else {
            // Same rows as getClusters, but typed as ClcObject for callers that take the generic
            // object list.
            return CollectionTools.<AssemblySequenceCluster, ClcObject>upcastUnmodifiableList(rowObjects.checkOut());
        }
    }

    /* implements ExperimentalSample */
    @Override
    public final List<Sequence> getEmptyClusters() {
        // Cluster samples never report empty clusters here, whatever the rows hold.
        return Collections.emptyList();
    }

    /**
     * Holds one entry per cluster in row order, each the length of that cluster's main sequence;
     * e.g. clusters with main sequences of 120 and 85 give {120, 85}. With no rows the array is
     * empty.
     */
    public int[] getMainSequenceLengths() {
        if (!hasRowObjects()) {
            return new int[0];
        }
        final List<AssemblySequenceCluster> clusters = rowObjects.checkOut();
        final int[] lengths = new int[ clusters.size() ];
        int i = 0;
        for(AssemblySequenceCluster cluster : clusters) {
            lengths[i++] = cluster.getMainSequence().getLength();
        }
        return lengths;
    }

    /* implements ExperimentalSample */
    @Override
    public final BasicSequenceAccessor getBasicSequenceAccessor() {
        if (!hasRowObjects()) {
            // With no rows an empty accessor bound to this sample is returned, so the anonymous
            // accessor below can rely on the row list being present.
            return new EmptyBasicSequenceAccessor(this);
        } else {
                return new AbstractBasicSequenceAccessor() {
                    // Both fields are fixed when the accessor is created; the cast needs the
                    // sample's statistics to be the cluster statistics set by the instanceId
                    // constructor.
                    private final AssemblySequenceClusterIoListStatistics statistics = (AssemblySequenceClusterIoListStatistics) AbstractClusterExperimentalSample.this.statistics;
                    private final IoList<AssemblySequenceCluster> clusterList = rowObjects.checkOut();

                    public BasicSequenceAccessible getBasicSequenceAccessible() {
                        return AbstractClusterExperimentalSample.this;
                    }

                    /* implements BasicSequenceAccessor */
                    @Override
                    public long getBasicSequenceCount(final SequenceType type) {
                        try {
                            // Each cluster counts as two special sequences, and regular sequences
                            // are the matches tallied in the statistics; e.g. 3 clusters with 100
                            // matches give REGULAR 100, SPECIAL 6 and ALL 106. A null type fails
                            // at the switch itself.
                            switch(type) {
                                case REGULAR:
                                    return statistics.getMatchCount();
                                case SPECIAL:
                                    return 2 * clusterList.size();
                                case ALL:
                                    return 2 * clusterList.size() + statistics.getMatchCount();
                            }
                            // Reached only for a SequenceType constant outside the three handled
                            // cases.
                            throw new IllegalArgumentException("Unknown SequenceType: " + type);
                        } catch(IllegalArgumentException e) {
                            // unwrap returns its argument, so the caller receives this same
                            // exception.
                            throw unwrap(e);
                        }
                    }

                    /* implements BasicSequenceAccessorProvider */
                    @Override
                    public Iterator<BasicSequence> getBasicSequenceIterator(final SequenceType type) {
                        // Maps every cluster to that cluster's own iterator for the requested type
                        // and chains them, so sequences arrive cluster by cluster in row order.
                        return Comprehension.flattenIteratorOfIterators(
                                IteratorTools.getMappedIterator(
                                        clusterList.iterator(),
                                        new Mapper<AssemblySequenceCluster, Iterator<BasicSequence>>() {
                                            public Iterator<BasicSequence> getMappingOf(AssemblySequenceCluster item) {
                                                return item.getBasicSequenceAccessor().getBasicSequenceIterator(type);
                                            }
                                        }
                                )
                        );
                    }

                    /* implements BasicSequenceAccessorProvider */
                    @Override
                    public Iterator<Sequence> getSequenceIterator(final SequenceType type) {
                        // Same chaining as getBasicSequenceIterator, yielding Sequence objects
                        // instead of BasicSequence.
                        return Comprehension.flattenIteratorOfIterators(
                                IteratorTools.getMappedIterator(
                                        clusterList.iterator(),
                                        new Mapper<AssemblySequenceCluster, Iterator<Sequence>>() {
                                            public Iterator<Sequence> getMappingOf(AssemblySequenceCluster item) {
                                                return item.getBasicSequenceAccessor().getSequenceIterator(type);
                                            }
                                        }
                                )
                        );
                    }

                    /* implements BasicSequenceAccessor */
                    @Override
                    public long getGroupedBasicSequenceCount(SequenceType type, final int group) {
                        // Single matches are all matches minus paired ones and go to group 1,
                        // paired matches to group 2, and special sequences count only in group 1.
                        // E.g. 3 clusters, 100 matches, 40 paired: REGULAR 60/40, SPECIAL 6/0, ALL
                        // 66/40; any other group gives 0. Unlike the plain count, this method
                        // reads the sample's statistics field anew on every call.
                        final long pairedCount = ((AssemblySequenceClusterIoListStatistics) AbstractClusterExperimentalSample.this.statistics).getPairedEndCount();
                        final long singleCount = ((AssemblySequenceClusterIoListStatistics) AbstractClusterExperimentalSample.this.statistics).getMatchCount() - pairedCount;
                        try {
                            switch(type) {
                                case REGULAR:
                                    if(1 == group) return singleCount;
                                    if(2 == group) return pairedCount;
                                    return 0;
                                case SPECIAL:
                                    if(1 == group) return 2 * clusterList.size();
                                    return 0;
                                case ALL:
                                    if(1 == group) return 2 * clusterList.size() + singleCount;
                                    if(2 == group) return pairedCount;
                                    return 0;
                            }
                            throw new IllegalArgumentException("Unknown SequenceType: " + type);
                        } catch(IllegalArgumentException e) {
                            throw unwrap(e);
                        }
                    }

                    @Override
                    public Iterator<BasicSequenceGroup> getGroupedBasicSequenceIterator(final SequenceType type) {
                        // Groups come from each cluster's own accessor and are chained in row
                        // order, with no regrouping across clusters.
                        return Comprehension.flattenIteratorOfIterators(
                                IteratorTools.getMappedIterator(
                                        clusterList.iterator(),
                                        new Mapper<AssemblySequenceCluster, Iterator<BasicSequenceGroup>>() {
                                            public Iterator<BasicSequenceGroup> getMappingOf(AssemblySequenceCluster item) {
                                                return item.getBasicSequenceAccessor().getGroupedBasicSequenceIterator(type);
                                            }
                                        }
                                )
                        );
                    }

                    private static final IllegalArgumentException unwrap(final IllegalArgumentException e) {
                        return e;
                    }
                };
        }
    }

    AbstractClusterExperimentalSample() {}
    /**
     * Only this constructor installs the cluster statistics that the sequence accessor casts and
     * reads; the no-argument constructor sets none here.
     */
    AbstractClusterExperimentalSample(final int instanceId) {
        super(instanceId);
        statistics = new AssemblySequenceClusterIoListStatistics();
    }
}
