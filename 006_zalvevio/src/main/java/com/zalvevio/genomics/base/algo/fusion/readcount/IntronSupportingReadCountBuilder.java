/*
 * Each read that overlaps a query range becomes a set of observed introns: every gap between
 * adjacent aligned blocks whose flanks are both long enough counts as one. Gap ends can first be
 * passed through a coordinate mapping. Counts accumulate in readCounts over all countReads calls.
 * build then moves each observed intron onto the closest known intron whose ends both lie within
 * 12 positions and drops the rest.
 */
package com.zalvevio.genomics.base.algo.fusion.readcount;

import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListIntersections;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.UnalignedEnds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

/** Counts reads whose split alignments span the introns of the given transcripts. */
public class IntronSupportingReadCountBuilder {
    /**
     * minPos and maxPos span from the smallest known intron start to the largest known intron end
     * and serve as the read query range in original coordinates; both are 0 when there are no
     * known introns.
     */
    private final int minPos;
    private final int maxPos;
    /**
     * Observed intron to number of reads, keyed in mapped coordinates before snapping.
     */
    private final MapOfCounts<Interval> readCounts;
    /**
     * Known introns from the transcripts; an intron shared by several transcripts appears once per
     * transcript.
     */
    private final Collection<Interval> intervals;
    /**
     * Both blocks around a gap must align more than this many bases for the gap to count.
     */
    private final int distance;
    /**
     * When false, only reads with a multi-match count of 1 are counted.
     */
    private final boolean shouldCountAmbiguous;

    IntronSupportingReadCountBuilder(Collection<Interval> intervals, int distance, boolean shouldCountAmbiguous) {
        this.distance = distance;
        this.intervals = intervals;
        this.shouldCountAmbiguous = shouldCountAmbiguous;
        readCounts = MapOfCounts.createEmpty();
        if (intervals.isEmpty()) {
            minPos = 0;
            maxPos = 0;
        } else {
            minPos = intervals.stream().map(Interval::getFirstPos).mapToInt(Position::getMin).min().getAsInt();
            maxPos = intervals.stream().map(Interval::getLastPos).mapToInt(Position::getMax).max().getAsInt();
        }
    }

    public static IntronSupportingReadCountBuilder createFromTranscripts(List<Feature> transcripts,
                                                                         int distance,
                                                                         boolean shouldCountAmbiguous) {
        return createFromTranscripts(transcripts, distance, shouldCountAmbiguous, (i) -> true);
    }

    /**
     * Collects the holes of every transcript region as known introns, keeping only those the
     * filter accepts; a transcript with no holes adds nothing.
     */
    public static IntronSupportingReadCountBuilder createFromTranscripts(List<Feature> transcripts,
                                                                         int distance,
                                                                         boolean shouldCountAmbiguous,
                                                                         Predicate<Interval> filter) {
        List<Interval> intervals = new ArrayList<>();
        for (Feature transcript : transcripts) {
            Region introns = RegionTools.getHolesAsRegion(transcript.getRegion());
            if (introns != null) {
                for (Interval interval : introns) {
                    if (filter.test(interval)) {
                        intervals.add(interval);
                    }
                }
            }
        }
        return new IntronSupportingReadCountBuilder(intervals, distance, shouldCountAmbiguous);
    }

    public void countReads(MatchTracklet matchTracklet) {
        MatchListSession mls = MatchListSession.forMatchList(matchTracklet.asMatchList());
        // Original coordinates: reads are queried over the whole known intron span and their
        // positions are used unmapped.
        MatchIntersection overlappingReads = MatchListIntersections.mainRange(mls, minPos, maxPos);
        IntUnaryOperator identity = IntUnaryOperator.identity();
        countReadsForOverlappingReads(overlappingReads, identity);
    }

    /**
     * Here the caller sets the query range, and mapCoordinate converts read positions in that
     * range into the coordinates of the known introns before counting.
     */
    public void countReads(MatchTracklet matchTracklet, Interval interval, IntUnaryOperator mapCoordinate) {
        final int startPos = interval.getFirstPos().getMin();
        final int endPos = interval.getLastPos().getMax();
        countReads(matchTracklet, startPos, endPos, mapCoordinate);
    }

    private void countReads(MatchTracklet matchTracklet, int startPos, int endPos, IntUnaryOperator mapCoordinate) {
        MatchListSession mls = MatchListSession.forMatchList(matchTracklet.asMatchList());
        MatchIntersection overlappingReads = MatchListIntersections.mainRange(mls, startPos, endPos);
        countReadsForOverlappingReads(overlappingReads, mapCoordinate);
    }

    private void countReadsForOverlappingReads(MatchIntersection overlappingReads, IntUnaryOperator mapCoordinate) {
        while (!overlappingReads.isDone()) {

            // Each findMatch call moves the intersection forward, and the loop ends once it
            // reports isDone; a false result just skips that step.
            boolean foundMatch = overlappingReads.findMatch(UnalignedEnds.EXCLUDE);

            if (foundMatch) {
                ScatteredLocalAlignment read = overlappingReads.currentMatch();
                if (shouldCountAmbiguous || read.getMultiMatchCount() == 1) {
                    incrementReadCount(read, mapCoordinate);
                }
            }
        }
    }

    void incrementReadCount(ScatteredLocalAlignment read, IntUnaryOperator mapCoordinate) {
        // A set, so a read adds at most 1 to each intron even when both mates show the same gap.
        Set<Interval> introns = new HashSet<>();
        if (read instanceof PairedEndLocalAlignment pairedEndLocalAlignment) {

            addIntronsFromCompoundAlignment(pairedEndLocalAlignment.getLeftLocalAlignment(), introns, mapCoordinate, distance);
            addIntronsFromCompoundAlignment(pairedEndLocalAlignment.getRightLocalAlignment(), introns, mapCoordinate, distance);
        } else {
            addIntronsFromCompoundAlignment(read, introns, mapCoordinate, distance);
        }
        introns.forEach(i -> readCounts.add(i, 1));
    }

    private static void addIntronsFromCompoundAlignment(CompoundLocalAlignment alignment,
                                                        Set<Interval> introns,
                                                        IntUnaryOperator mapCoordinate,
                                                        int distance) {
        // A block list of n alignments has n - 1 gaps between neighbours; with one block the loop
        // body never runs.
        for (int i = 0; i < alignment.getChildLocalAlignmentCount() - 1; i++) {
            BasicLocalAlignment alignmentLeft = alignment.getChildLocalAlignment(i);
            BasicLocalAlignment alignmentRight = alignment.getChildLocalAlignment(i + 1);
            // Both blocks must be longer than distance: with distance 10, blocks of 10 and 50
            // bases are skipped, while 11 and 50 are counted.
            if (alignmentLeft.getMatchLength() > distance && alignmentRight.getMatchLength() > distance) {
                int intronPos1 = mapCoordinate.applyAsInt(alignmentLeft.getMainEndPosition());
                int intronPos2 = mapCoordinate.applyAsInt(alignmentRight.getMainStartPosition());
                // The mapping can reverse direction, so the two ends are ordered before the
                // interval is made.
                if (intronPos2 > intronPos1) {
                    introns.add(Interval.createSimple(intronPos1, intronPos2));
                } else {
                    introns.add(Interval.createSimple(intronPos2, intronPos1));
                }
            }
        }
    }

    /**
     * Each observed intron is moved onto the closest known intron, and several observed introns
     * that move onto one known intron have their counts summed.
     */
    public MapOfCounts<Interval> build() {
        MapOfCounts<Interval> finalCounts = MapOfCounts.createEmpty();

        for (Map.Entry<Interval, Integer> entry : readCounts) {
            Interval interval = entry.getKey();
            // Distance is the larger of the two endpoint differences. For example, observed (1000,
            // 2000) against known (1005, 1998) gives max(5, 2) = 5, which is within the
            // 12-position limit.
            Function<Interval, Integer> intervalDistance = (knownInterval) -> {
                int distanceFirstPos = Math.abs(interval.getFirstPos().getMin() - knownInterval.getFirstPos().getMin());
                int distanceLastPos = Math.abs(interval.getLastPos().getMax() - knownInterval.getLastPos().getMax());
                return Math.max(distanceFirstPos, distanceLastPos);
            };
            Optional<Interval> bestMatchingIntervals = this.intervals
                    .stream()
                    .filter((it) -> intervalDistance.apply(it) <= 12)
                    .min(Comparator.comparingInt((it) -> intervalDistance.apply(it)));

            // Observed introns with no known intron within 12 positions are dropped from the
            // result.
            if (bestMatchingIntervals.isPresent()) {
                finalCounts.add(bestMatchingIntervals.get(), entry.getValue());
            }
        }

        return MapOfCounts.createWrapping(finalCounts.asMap());
    }
}
