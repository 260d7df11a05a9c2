/*
 * Turns a mapping statistic into a track creation strategy that builds a graph track of that
 * statistic from match tracklets. For each chromosome, the strategy walks all matches, with
 * unaligned heads and tails, feeds them into a GraphCoverageAccumulator and returns the graph
 * tracklet it finishes. The track builder is named after the statistic, and finishTrack labels the
 * finished track with the statistic's name and format. The workload estimate combines the match
 * count with the chromosome length.
 */
package com.zalvevio.genomics.base.gis.imports.clcobject;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.Wrap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListIntersections;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.UnalignedEnds;
import com.zalvevio.api.genomics.base.gis.imports.clcobject.TrackCreatorStrategy;
import com.zalvevio.api.genomics.base.gis.parameter.MappingStats;

public class MappingStatsTrackCreators {


    /**
     * One track factory is fetched when the class loads and is shared by every strategy it
     * creates.
     */
    private static final TrackFactory TRACK_FACTORY = FactoryManager.getInstance().getTrackFactory();

    private MappingStatsTrackCreators() {
    }

    public static TrackCreatorStrategy createStrategy(final MappingStats ms) {
        return
        new TrackCreatorStrategy() {

            @Override
            public String getId() {
                // The strategy is identified by the statistic's name.
                return ms.name;
            }

            @Override
            public Tracklet<?> createTracklet(
                final AlgoParameters p,
                final Chromosome c,
                final ClcObject obj,
                final Activity act) throws InterruptedException {
                // The object handed in is expected to be the chromosome's match tracklet; its
                // reference sequence lets the accumulator's visitor see reference symbols.
                MatchTracklet mtl = (MatchTracklet) obj;
                GraphCoverageAccumulator a = new GraphCoverageAccumulator(c, mtl.getReferenceSequence(), ms);
                int n = mtl.asMatchList().getMatchCount(), idx = 0;
                // Iterates every match in the tracklet, with heads and tails, and reports each
                // match's wrap mode along with it.
                MatchIntersection mi = MatchListIntersections.allMatchesWithTailsAndHeads(MatchListSession.forTracklet(mtl));
                while (mi.findMatch(UnalignedEnds.INCLUDE)) {
                    ScatteredLocalAlignment f = mi.currentMatch();
                    Wrap wrap = mi.currentMatchWrapMode();
                    a.addMatch(f, wrap);
                    ++idx;
                    // check for cancellation and report progress every 1024 matches
                    if ((idx & 0x3ff) == 0) {
                        act.checkStop();
                        act.setProgress(1d * idx / n);
                    }
                }

                // finish writes out any coverage not yet flushed and returns the complete
                // tracklet.
                return a.finish();
            }




            @Override
            public String getActivityDescription(final AlgoParameters p, final ClcObject obj) {
                return String.format("Analyzing %s (%s)", ms.nameNoCaps, ((MatchTracklet) obj).asMatchList().getSizeDescription());
            }

            @Override
            public long getWorkload(final ClcObject obj) {
                // Weighs 500 per match plus 8 per base, so 1000 matches on a 10,000-base
                // chromosome give 500,000 + 80,000 = 580,000.
                return 500L * ((MatchTracklet) obj).asMatchList().getMatchCount() +
                8 * ((MatchTracklet) obj).getChromosome().getLength();
            }

            @Override
            public TrackBuilder<?, ?, ?> createTrackBuilder(final AlgoParameters p, final Genome g) {
                return TRACK_FACTORY.createGraphTrackBuilder(ms.name, g);
            }

            @Override
            public Track<?> finishTrack(final AlgoParameters p, final TrackBuilder<?, ?, ?> b) {
                GraphTrack t = (GraphTrack) ((GraphTrackBuilder) b).finish();
                // The two track properties are set between the start and end of a no-undo block.
                t.startNoUndoBlock();
                t.setTrackProperty("item name", ms.name);
                t.setTrackProperty("item format", ms.getFormatString());
                t.endNoUndoBlock();
                return t;
            }

            };
    }


}
