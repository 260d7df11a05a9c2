/*
 * Turns a mapping statistic into a track-creation strategy for match tracklets. For each
 * chromosome the strategy streams every match, with unaligned heads and tails included, into a
 * MappingGraphTrackCalculator and returns the graph tracklet that the calculator finishes. A graph
 * track builder named after the statistic collects those tracklets. finishTrack then labels the
 * finished track with the statistic's name and value format.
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

/**
 *
 * Builds graph tracks from match lists.
 */
public class MatchTrackCreatorStrategies {

    /**
     * The track factory is fetched once, when the class loads, and is shared by every strategy
     * this class returns.
     */
    private static final TrackFactory TRACK_FACTORY = FactoryManager.getInstance().getTrackFactory();

    private MatchTrackCreatorStrategies() {
    }

    /**
     * Each call returns a new strategy that holds nothing but mappingStats. The statistic's name
     * also serves as the strategy id.
     */
    public static TrackCreatorStrategy getMappingStatsStrategy(final MappingStats mappingStats) {

        return new TrackCreatorStrategy() {
            public String getId() {
                return mappingStats.name;
            }

            public Tracklet<?> createTracklet(AlgoParameters parameters, Chromosome chromosome, ClcObject input, Activity activity) throws InterruptedException {
                // The input must be a MatchTracklet, or this cast throws ClassCastException.
                // getActivityDescription and getWorkload cast the same way.
                MatchTracklet matchTracklet = (MatchTracklet) input;

                MappingGraphTrackCalculator calculator = new MappingGraphTrackCalculator(chromosome, matchTracklet.getReferenceSequence(), mappingStats);

                // The match count is used only as the denominator for progress.
                final int n = matchTracklet.asMatchList().getMatchCount();
                int done = 0;
                // The intersection walks every match in the tracklet's match list, and findMatch
                // with INCLUDE keeps unaligned ends in each visited match.
                final MatchIntersection matchIntersection = MatchListIntersections.allMatchesWithTailsAndHeads(MatchListSession.forTracklet(matchTracklet));
                while (matchIntersection.findMatch(UnalignedEnds.INCLUDE)) {
                    ScatteredLocalAlignment lal = matchIntersection.currentMatch();
                    Wrap wrap = matchIntersection.currentMatchWrapMode();
                    calculator.visit(lal, wrap);
                    done++;
                    // The mask 0x3FF is zero every 1024 matches (1024, 2048, ...), so stop checks
                    // and progress updates stay infrequent. For example, 2048 of 10,000 matches
                    // reports progress 0.2048.
                    if ((done & 0x3FF) == 0) {
                        activity.checkStop();
                        activity.setProgress((double) done / n);
                    }
                }

                // finish calls doneBefore(length), which bypasses the 1024-position batching. It
                // flushes whatever coverage is still buffered and pads the rest of the chromosome
                // with zeros.
                return calculator.finish();//a tracklet

            }

            public String getActivityDescription(AlgoParameters parameters, ClcObject input) {
                return String.format("Analyzing %s (%s)", mappingStats.nameNoCaps, ((MatchTracklet) input).asMatchList().getSizeDescription());
            }

            public long getWorkload(ClcObject input) {
                // Each match counts 500 work units and each chromosome base counts 8. For example,
                // 1,000 matches on a 10,000 bp chromosome give 500,000 + 80,000 = 580,000.
                return 500L * ((MatchTracklet) input).asMatchList().getMatchCount() + 8 * ((MatchTracklet) input).getChromosome().getLength();
            }

            public TrackBuilder<?, ?, ?> createTrackBuilder(AlgoParameters parameters, Genome genome) {
                return TRACK_FACTORY.createGraphTrackBuilder(mappingStats.name, genome);
            }

            public Track<?> finishTrack(AlgoParameters parameters, TrackBuilder<?, ?, ?> trackBuilder) {

                // Track properties are written only after the builder has finished, and the start
                // and end no-undo calls must stay paired around the writes.
                final GraphTrack track = (GraphTrack) ((GraphTrackBuilder) trackBuilder).finish();
                track.startNoUndoBlock();
                track.setTrackProperty("item name", mappingStats.name);
                track.setTrackProperty("item format", mappingStats.getFormatString());
                track.endNoUndoBlock();
                return track;
            }
        };

    }
}
