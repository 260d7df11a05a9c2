/*
 * Provides a single track creation strategy, MATCHES, that turns read mapping input into a match
 * track. Each method first resolves the object to work on: the enclosing AssemblySequenceCluster
 * if there is one, otherwise the object itself. A plain Sequence gets a zero workload, a zero read
 * count and an empty match tracklet. A cluster gets a tracklet built from its matches, its read
 * groups and its main sequence. The track builder is created per genome and finished with coverage
 * item properties. All tracks and tracklets come from one shared TrackFactory.
 */
package com.zalvevio.genomics.base.gis.imports.clcobject;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.genomics.base.gis.imports.clcobject.TrackCreatorStrategy;
import com.zalvevio.api.genomics.base.gis.parameter.MappingStats;
import com.zalvevio.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexerImpl;

public final class ClusterTrackCreatorStrategies {

    /**
     * Looked up once when the class loads and shared by every call of the strategy.
     */
    private static final TrackFactory TRACK_FACTORY = FactoryManager.getInstance().getTrackFactory();

    /**
     * Holds only static members, so no instance is ever created.
     */
    private ClusterTrackCreatorStrategies(){/* Utility class */}

    public static final TrackCreatorStrategy MATCHES =
            new TrackCreatorStrategy() {
                @Override
                public String getId() {
                    return "matches";
                }

                @Override
                public String getActivityDescription(AlgoParameters parameters, ClcObject o) {
                    ClcObject cluster = getCluster(o);
                    String sizeDescription;
                    if(cluster instanceof Sequence){
                        // A sequence without a cluster has no mapped reads, so the description
                        // always reports a count of zero.
                        sizeDescription = StringTools.getCountString(0L, "read", "%,d");
                    } else {
                        sizeDescription = ((AssemblySequenceCluster) cluster).getSizeDescription();
                    }
                    return "Extracting mapping data ("+sizeDescription+")";
                }

                @Override
                public long getWorkload(ClcObject o) {
                    ClcObject cluster = getCluster(o);
                    if(cluster instanceof Sequence){
                        return 0;
                    }
                    // The workload is 1000 units per match; for example, a cluster with 250
                    // matches reports 250,000.
                    return 1000L*((AssemblySequenceCluster)cluster).getMatchCount();
                }

                // Returns the container only when it is an AssemblySequenceCluster, so
                // description, workload and tracklet creation all work on the same object.
                private ClcObject getCluster(ClcObject c) {
                    if(c.getContainerObject() instanceof AssemblySequenceCluster){
                        return c.getContainerObject();
                    }
                    return c;
                }

                @Override
                public Tracklet<?> createTracklet(AlgoParameters parameters, Chromosome c, ClcObject o, Activity a) throws InterruptedException {
                    ClcObject _c = getCluster(o);

                    // With no cluster, an empty iterator and a count of 0 still yield a tracklet,
                    // with the sequence itself as the main sequence.
                    if (_c instanceof Sequence) {
                        Sequence unmappedContigSequence = (Sequence) _c;
                        Tracklet<?> trk =
                                TRACK_FACTORY.createMatchListTracklet(
                                        c, IteratorTools.getEmptyIterator(), 0, unmappedContigSequence, a);
                        return trk;
                    }

                    AssemblySequenceCluster cluster = (AssemblySequenceCluster) _c;


                    // Every read group of the cluster is indexed before the tracklet is created,
                    // and the indexer is passed in with the matches.
                    ReadGroupIndexerImpl readGroupIndexer = new ReadGroupIndexerImpl();
                    for(ReadGroup readGroup:cluster.getReadGroups()){
                        readGroupIndexer.add(readGroup.createObject());
                    }
                    Tracklet<?> trk =
                            TRACK_FACTORY.createMatchListTracklet(c,
                                    cluster.getMatches().iterator(),
                                    readGroupIndexer,
                                    cluster.getMatchCount(),
                                    cluster.getMainSequence(),
                                    a);

                    return trk;
                }

                @Override
                public TrackBuilder<?, ?, ?> createTrackBuilder(AlgoParameters parameters, Genome g) {
                    return TRACK_FACTORY.createMatchTrackBuilder(MatchTrackType.INSTANCE.getName(), g);
                }

                @Override
                public Track<?> finishTrack(AlgoParameters parameters, TrackBuilder<?, ?, ?> tb) {
                    // The cast only holds for a builder made by createTrackBuilder above.
                    MatchTrack t = ((MatchTrackBuilder) tb).finish();
                    // The two property writes are wrapped in a no-undo block, and the start and
                    // end calls must stay paired.
                    t.startNoUndoBlock();
                    // The item name and format come from the coverage statistic, so the finished
                    // track describes its items as coverage.
                    t.setTrackProperty("item name", MappingStats.COVERAGE.name);
                    t.setTrackProperty("item format", MappingStats.COVERAGE.getFormatString());
                    t.endNoUndoBlock();
                    return t;
                }
            };


}
