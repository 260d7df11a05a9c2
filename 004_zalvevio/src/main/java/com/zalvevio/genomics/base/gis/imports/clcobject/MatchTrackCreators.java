/*
 * Provides one shared strategy that turns each chromosome's source object into a match tracklet.
 * The input is resolved to its containing assembly cluster when it has one. A plain sequence then
 * gives an empty tracklet with zero workload, while a cluster's matches, read groups and main
 * sequence are passed to the factory. The tracklets are gathered into a match track, which
 * finishTrack labels with the coverage statistic's name and format.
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

/**
 * Utilities for creating match tracks from assembly sequence clusters
 * and sequences.
 */
public final class MatchTrackCreators {


    /**
     * One track factory is fetched when the class loads and is used by every method of the
     * strategy.
     */
    private static final TrackFactory TRACK_FACTORY = FactoryManager.getInstance().getTrackFactory();


    private MatchTrackCreators() {
    }





    /**
     * Holds no fields, so the one instance in MATCH_STRATEGY can serve every call.
     */
    private static final class MatchTrackCreatorStrategy implements TrackCreatorStrategy {
        @Override
        public String getId() {
            return "matches";
        }



        @Override
        public String getActivityDescription(final AlgoParameters p, final ClcObject obj) {
            String s;
            ClcObject container = resolveContainer(obj);
            if (container instanceof Sequence) {
                // A sequence without a cluster has no reads, so it is described as a count of
                // zero.
                s = StringTools.getCountString(0L, "read", "%,d");
            }
            else {
                AssemblySequenceCluster assy = (AssemblySequenceCluster) container;
                s = assy.getSizeDescription();
            }
            return "Extracting mapping data (" + s + ")";
        }

        @Override
        public long getWorkload(final ClcObject obj) {
            ClcObject container = resolveContainer(obj);
            // A sequence alone costs nothing, while a cluster costs 1000 per match, so 250 matches
            // give 250,000.
            if (container instanceof Sequence) return 0;
            AssemblySequenceCluster as = (AssemblySequenceCluster) container;
            return 1000L * as.getMatchCount();
        }

        /**
         * An object whose container is an assembly cluster resolves to that cluster; otherwise the
         * object itself is returned, and callers treat it as either a Sequence or a cluster.
         */
        private ClcObject resolveContainer(final ClcObject obj) {
            if (obj.getContainerObject() instanceof AssemblySequenceCluster) {
                return obj.getContainerObject();
            }
            return obj;
        }

        @Override
        public Tracklet<?> createTracklet(
            final AlgoParameters p,
            final Chromosome c,
            final ClcObject obj,
            final Activity act) throws InterruptedException {
            ClcObject container = resolveContainer(obj);
            if (container instanceof Sequence) {
                Sequence seq = (Sequence) container;
                // A sequence alone gives a tracklet with no matches, a count of 0, and that
                // sequence as its reference.
                return TRACK_FACTORY.createMatchListTracklet(c, IteratorTools.getEmptyIterator(), 0, seq, act);
            }

            AssemblySequenceCluster assy = (AssemblySequenceCluster) container;
            // Every read group of the cluster is indexed, in the order the cluster returns them,
            // before the tracklet is created, and the index is passed along with the matches.
            ReadGroupIndexerImpl inx = new ReadGroupIndexerImpl();
            for (ReadGroup grp : assy.getReadGroups()) {
                inx.add(grp.createObject());
            }
            // The cluster's matches, their count and its main sequence as the reference go to the
            // factory together with the read group index.
            return TRACK_FACTORY.createMatchListTracklet(c, assy.getMatches().iterator(), inx, assy.getMatchCount(), assy.getMainSequence(), act);
        }

        @Override
        public TrackBuilder<?, ?, ?> createTrackBuilder(final AlgoParameters p, final Genome g) {
            // The track builder is named after the match track type.
            return TRACK_FACTORY.createMatchTrackBuilder(MatchTrackType.INSTANCE.getName(), g);
        }

        @Override
        public Track<?> finishTrack(final AlgoParameters p, final TrackBuilder<?, ?, ?> b) {
            MatchTrack t = (MatchTrack) ((MatchTrackBuilder) b).finish();
            t.startNoUndoBlock();
            // The match track is labelled with the coverage statistic's name and format, inside a
            // no-undo block.
            t.setTrackProperty("item name", MappingStats.COVERAGE.name);
            t.setTrackProperty("item format", MappingStats.COVERAGE.getFormatString());
            t.endNoUndoBlock();
            return t;
        }

    }

    /**
     * Shared strategy instance used for all match track creation.
     */
    public static final TrackCreatorStrategy MATCH_STRATEGY = new MatchTrackCreatorStrategy();
}
