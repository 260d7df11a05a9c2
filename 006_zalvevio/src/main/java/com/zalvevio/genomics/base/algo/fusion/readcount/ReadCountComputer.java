/*
 * Counts the reads supporting each fusion and returns them as one ReadCounts. computeReadCounts
 * runs its steps in a fixed order on a shared ReadCountsBuilder. It builds a temporary feature
 * track with an area around each breakpoint, counts the match reads overlapping those areas, adds
 * each fusion's own base and unaligned-end read counts, ensures every fusion has an entry, and
 * finally hands the spanning broken-pair count to FusionSpanningReadHandler. The indexToFusion
 * map, filled while building the track, is the only link from an area feature back to its fusion.
 */
package com.zalvevio.genomics.base.algo.fusion.readcount;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapElement;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.genomics.genomics.base.fusion.util.FeatureTrackIterationProgressReporter;
import com.zalvevio.api.genomics.genomics.base.fusion.util.ProgressCallback;
import com.zalvevio.genomics.base.algo.fusion.breakpoint.BreakPoint;
import com.zalvevio.genomics.base.algo.fusion.brokenpair.BrokenPairFusions;
import com.zalvevio.genomics.base.algo.fusion.brokenpair.distance.BrokenPairFusionDistances;
import com.zalvevio.genomics.base.algo.fusion.fusion.Fusion;
import com.zalvevio.genomics.base.algo.fusion.fusion.Fusions;
import com.zalvevio.genomics.base.algo.fusion.util.SubProgressCallback;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;

public class ReadCountComputer {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, ReadCountComputer.class);

    private static final String TRACK_NAME = "Fusion areas";
    private static final String FEATURE_TYPE = "Fusion area";
    private static final String FEATURE_NAME = "Fusion area";
    private static final String FUSION_NUMBER_ANNOTATION = "fusionArea";
    private static final String FIVE_PRIME_MARKER_ANNOTATION = "fivePrime";

    /**
     * Shares of overall progress: 0.7 for the crossing pass and 0.3 for the spanning pass, which
     * together cover the whole range.
     */
    private static final double COUNT_CROSSING_RELATIVE_PROGRESS = 0.7;
    private static final double COUNT_SPANNING_RELATIVE_PROGRESS = 0.3;

    private final ProgressCallback progressCallback;
    /**
     * The number of bases on each side of a breakpoint that make up its fusion area; reads overlapping that area are
     * counted for the fusion.
     */
    private final int maxDistanceExon;
    /**
     * Passed through unchanged to FusionSpanningReadHandler and not otherwise used by this class.
     */
    private final int maxBrokenPairEndToFusionDistance;

    public ReadCountComputer(ProgressCallback progressCallback, int maxDistanceExon, int maxBrokenPairEndToFusionDistance) {
        this.progressCallback = progressCallback;
        this.maxDistanceExon = maxDistanceExon;
        this.maxBrokenPairEndToFusionDistance = maxBrokenPairEndToFusionDistance;
    }

    public ReadCounts computeReadCounts(Fusions fusions, MatchTrack matchTrack, BrokenPairFusions brokenPairFusions,
        BrokenPairFusionDistances distances, int threadCount)
        throws InterruptedException, AlgoException {

        ReadCountsBuilder builder = new ReadCountsBuilder();
        // Filled by createFusionAreaTrack and read by countCrossings; its keys are the indices
        // stored in each area feature's annotation.
        Map<Integer, Fusion> indexToFusion = new HashMap<Integer, Fusion>();
        FeatureTrack fusionAreaTrack = createFusionAreaTrack(fusions, matchTrack, indexToFusion);
        try {
            countCrossings(matchTrack, fusionAreaTrack, builder, indexToFusion);
        } finally {
            // These calls run whether or not counting throws; the area track exists only for this
            // computation and is not returned.
            fusionAreaTrack.increaseUsage();
            fusionAreaTrack.decreaseUsage();
        }

        // Adds five-prime and three-prime counts only, not the total, and creates a builder for
        // every fusion it visits.
        countUnalignedEnds(fusions, builder);
        // Ensures that ReadCounts.getForFusion later finds an entry for every fusion, so it does
        // not throw for fusions that no read overlapped.
        recordForFusionsWithoutCrossings(fusions, builder);
        // Adds spanning broken-pair counts to the same per-fusion builders, within the 0.3 share
        // of progress.
        countFusionSpanningReads(fusions, brokenPairFusions, distances, builder, threadCount);

        ReadCounts readCounts = builder.finish();
        return readCounts;
    }

    private FeatureTrack createFusionAreaTrack(Fusions fusions, MatchTrack matchTrack,
        Map<Integer, Fusion> indexToFusion) {

        Genome genome = matchTrack.getGenome();
        TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
        FeatureTrackBuilder ftb = trackFactory.createFeatureTrackBuilder(TRACK_NAME, genome);
        // Every chromosome of the genome gets a tracklet, even an empty one, and countCrossings
        // later asks the area track for each chromosome of the same genome.
        for (Chromosome chr : genome) {
            FeatureTrackletBuilder ftlb = trackFactory.createFeatureTrackletBuilder(chr);
            Collection<Fusion> byBaseChromosome = fusions.getByBaseChromosome(chr);
            // Base and unaligned-end breakpoints are added in separate calls, and the flag selects
            // which breakpoint of each fusion becomes the centre of the area.
            addFusionAreaFeatures(byBaseChromosome, false, indexToFusion, ftlb);
            Collection<Fusion> byUnalignedChromosome = fusions.getByUnalignedEndChromosome(chr);
            addFusionAreaFeatures(byUnalignedChromosome, true, indexToFusion, ftlb);
            ftb.add(ftlb.finish());
        }

        FeatureTrack areaTrack = ftb.finish();
        return areaTrack;
    }

    private void addFusionAreaFeatures(Collection<Fusion> fusions, boolean unalignedEnd,
        Map<Integer, Fusion> indexToFusion, FeatureTrackletBuilder ftlb) {

        for (Fusion fusion : fusions) {
            BreakPoint breakPoint;
            if (unalignedEnd)
                breakPoint = fusion.getUnalignedBreakPoint();
            else
                breakPoint = fusion.getBaseBreakPoint();
            // The area is centred on the lowest coordinate of the breakpoint region's first
            // position and extends maxDistanceExon bases each way; for example, min 1000 with
            // maxDistanceExon 50 gives Region(950, 1050).
            int fusionPosition = breakPoint.getRegion().getFirstPos().getMin();
            Region region = new Region(fusionPosition - maxDistanceExon, fusionPosition + maxDistanceExon);
            Feature feature = new Feature(FEATURE_NAME, region);
            feature.setType(FEATURE_TYPE);
            // The map only grows here, so its current size yields consecutive unique indices 0, 1,
            // 2 and so on; each feature gets its own index even when one fusion has several
            // features.
            int index = indexToFusion.size();
            indexToFusion.put(index, fusion);
            feature.addAnnotation(FUSION_NUMBER_ANNOTATION, index);
            // Records which side of the fusion this breakpoint lies on, so reads crossing the area
            // can be credited to the five-prime or three-prime count.
            feature.addAnnotation(FIVE_PRIME_MARKER_ANNOTATION, breakPoint.isFivePrime());
            ftlb.add(feature);
        }
    }

    private void countCrossings(MatchTrack matchTrack, FeatureTrack fusionAreaTrack, ReadCountsBuilder builder,
        Map<Integer, Fusion> indexToFusion) {

        Genome genome = matchTrack.getGenome();
        for (Chromosome chr : genome.getChromosomes()) {
            FeatureTracklet areaTracklet = fusionAreaTrack.getTracklet(chr);
            MatchTracklet tracklet = matchTrack.getTracklet(chr);
            FeatureTrackIterationProgressReporter progressReporter = new FeatureTrackIterationProgressReporter(
                progressCallback, genome, areaTracklet, COUNT_CROSSING_RELATIVE_PROGRESS, 0);
            TrackCursor<Feature> areaCursor = areaTracklet.getCursor();
            TrackCursor<ScatteredLocalAlignment> matchCursor = tracklet.getCursor();
            // Walks the area and match cursors together and yields each area feature with the
            // reads that overlap it.
            TrackOverlapIterator<Feature> overlapIt = new TrackOverlapIterator<Feature>(areaCursor, matchCursor);
            while (overlapIt.hasNext()) {
                TrackOverlapElement<Feature> area = overlapIt.next();
                countCrossingsForFusion(area, builder, indexToFusion);
                progressReporter.onProcessedTracklet();
            }
            // One final report per chromosome, in addition to one report for each area processed.
            progressReporter.onProcessedTracklet();
        }
    }

    private void countCrossingsForFusion(TrackOverlapElement<Feature> area, ReadCountsBuilder builder,
        Map<Integer, Fusion> indexToFusion) {

        Feature fusionAreaFeature = area.getItem().get();
        // The annotation written in addFusionAreaFeatures maps the feature back to its fusion
        // through indexToFusion.
        Integer fusionIndex = (Integer) fusionAreaFeature.getFirstAnnotation(FUSION_NUMBER_ANNOTATION);
        Fusion fusion = indexToFusion.get(fusionIndex);
        // A missing or non-Boolean annotation reads as false, and the reads are then counted as
        // three-prime.
        boolean fivePrime = Boolean.TRUE.equals(fusionAreaFeature.getFirstAnnotation(FIVE_PRIME_MARKER_ANNOTATION));
        @SuppressWarnings("unchecked")
        Iterator<TrackItem<?>> matches = (Iterator<TrackItem<?>>) area.getOverlappingItems().get(0);
        ReadCountBuilder forFusion = builder.getForFusion(fusion);
        while (matches.hasNext()) {
            // Each overlapping read adds one to the total and one to the side named by the area's
            // annotation.
            forFusion.incrementTotalReadCount();
            if (fivePrime)
                forFusion.incrementFivePrimeReadCount();
            else
                forFusion.incrementThreePrimeReadCount();
            TrackItem<?> trackItem = matches.next();
            // The guard skips building the message string when trace logging is off.
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Matches fusion " + fusion + " against read at " + trackItem.getStart() + "-"
                    + trackItem.getEnd());
            }
        }
    }

    private void countUnalignedEnds(Fusions fusions, ReadCountsBuilder builder) {

        // These counts come from the fusion itself, not from the match track, and they leave the
        // total read count unchanged.
        for (Fusion fusion : fusions) {
            BreakPoint unalignedEnd = fusion.getUnalignedBreakPoint();
            boolean fivePrime = unalignedEnd.isFivePrime();
            int baseReadCount = fusion.getBaseReadCount();
            int unalignedEndReadCount = fusion.getUnalignedEndReadCount();
            ReadCountBuilder forFusion = builder.getForFusion(fusion);
            // Base reads go to the side given by the unaligned end's orientation and unaligned-end
            // reads go to the other side; for example, a five-prime unaligned end with 10 base
            // reads and 4 unaligned-end reads adds 10 five-prime and 4 three-prime.
            if (fivePrime) {
                forFusion.increaseFivePrimeReadCount(baseReadCount);
                forFusion.increaseThreePrimeReadCount(unalignedEndReadCount);
            } else {
                forFusion.increaseThreePrimeReadCount(baseReadCount);
                forFusion.increaseFivePrimeReadCount(unalignedEndReadCount);
            }
        }
    }

    private void recordForFusionsWithoutCrossings(Fusions fusions, ReadCountsBuilder builder) {

        for (Fusion fusion : fusions) {
            // Calls getForFusion only for its side effect of creating a builder seeded with the
            // fusion's crossing read count.
            builder.addForFusionIfNotExists(fusion);
        }
    }

    private void countFusionSpanningReads(Fusions fusions, BrokenPairFusions brokenPairFusions,
        BrokenPairFusionDistances distances, ReadCountsBuilder builder, int threadCount)
        throws InterruptedException, AlgoException {

        // This pass reports progress within the 0.3 share, placed after the 0.7 used by
        // countCrossings.
        SubProgressCallback subProgressCallback = new SubProgressCallback(progressCallback, COUNT_SPANNING_RELATIVE_PROGRESS,
            COUNT_CROSSING_RELATIVE_PROGRESS);
        FusionSpanningReadHandler fusionSpanningReadHandler = new FusionSpanningReadHandler(subProgressCallback,
            maxBrokenPairEndToFusionDistance);
        fusionSpanningReadHandler.qualifyFusionsByBrokenPairs(fusions, brokenPairFusions, distances, builder, threadCount);
    }
}
