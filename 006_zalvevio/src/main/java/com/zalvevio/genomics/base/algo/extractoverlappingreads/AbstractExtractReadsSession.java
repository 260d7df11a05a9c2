/*
 * Extracts reads from a read mapping chromosome by chromosome and hands each match that qualifies
 * against a set of overlap regions to a builder, which produces the final result of type T.
 * finish() runs the extraction, then asks the builder for its result, and cleans the builder up if
 * the run is interrupted. When no overlap tracks are configured, a temporary feature track
 * covering each whole chromosome stands in, so every chromosome goes through the same path. For
 * each chromosome, region intervals are walked in step with the matches, which are ordered by main
 * start position. The builder receives startTracklet, then addMatch calls, then endTracklet, in
 * that order.
 */
package com.zalvevio.genomics.base.algo.extractoverlappingreads;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.Wrap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListIntersections;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.UnalignedEnds;
import com.zalvevio.api.genomics.base.algo.extractoverlappingreads.ExtractReadsBasedOnOverlapParameters;
import com.zalvevio.dna.base.algo.sequencecluster.extract.CreateContigFromSelectionAlgo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Common base class for extracting overlapping reads to be created.
 */

public class AbstractExtractReadsSession<T> implements ExtractReadsSession<T> {

    private final ApplicationContext applicationContext;

    private final ReadMappingTools.ReadMappingAndGenome input;
    private final Activity activity;
    private final ExtractReadsBasedOnOverlapParameters params;
    /**
     * Receives the per-chromosome start, add and end calls and builds the result; this session
     * cleans it up when interrupted.
     */
    private final ExtractReadsSession.ExtractReadBuilder<T> extractReadBuilder;

    /**
     * Protected, so subclasses decide which builder and input are used.
     */
    protected AbstractExtractReadsSession(ReadMappingTools.ReadMappingAndGenome input, Activity activity, ExtractReadsBasedOnOverlapParameters params, ApplicationContext applicationContext, ExtractReadsSession.ExtractReadBuilder<T> extractReadBuilder) {

        this.input = input;
        this.activity = activity;
        this.params = params;
        this.applicationContext = applicationContext;
        this.extractReadBuilder = extractReadBuilder;
    }

    /**
     * The builder is cleaned up only for InterruptedException; any other exception propagates
     * without cleanup, and full progress is reported only after the builder has finished.
     */
    @Override
    public T finish() throws InterruptedException {
        try {
            extractReads();
        }
        catch (InterruptedException e) {
            extractReadBuilder.cleanup();
            throw e;
        }

        T result = extractReadBuilder.finish();

        activity.setProgress(1.0);

        return result;
    }

    private List<Track<?>> getOverlappingTracks() {
        // The raw cast converts the element type of the returned list without a check.
        return (List) params.getOverlapTracks(applicationContext);
    }

    private void extractReads() throws InterruptedException {

        List<Track<?>> overlappingTracksToUse = getOverlappingTracks();
        boolean noOverlappingTracks = overlappingTracksToUse.isEmpty();
        if (noOverlappingTracks) {
            // Without overlap tracks, use a temporary track covering every chromosome completely
            FeatureTrackBuilder featureTrackBuilder = FactoryManager.getInstance().getTrackFactory().createFeatureTrackBuilder("dummy", input.genome);
            for (Chromosome chromosome : input.genome) {
                // The single interval runs from 0 to the chromosome length, so every match on that
                // chromosome falls inside some region.
                List<SimpleInterval> i = List.of(new SimpleInterval(0, chromosome.getLength()));
                Feature f = new Feature("feature", new Region(i), FeatureTypes.GENE);
                featureTrackBuilder.add(FactoryManager.getInstance().getTrackFactory().createFeatureTracklet(chromosome, new Feature[]{f}));
            }
            // The track is finished with the same GENE type that was given to each feature above.
            overlappingTracksToUse = List.of(featureTrackBuilder.finish(CreateSet.of(FeatureTypes.GENE)));
        }
        // The try ensures the temporary track's usage cycle in the finally block also runs when a
        // chromosome's extraction throws or is interrupted.
        try {
            // The same index selects the chromosome in the genome here and in the read mapping in
            // the per-chromosome method.
            for (int chrIndex = 0; chrIndex < input.genome.size(); chrIndex++) {
                Chromosome chromosome = input.genome.chromosome(chrIndex);

                List<Tracklet<?>> overlappingTracklets = new ArrayList<>();
                for (Track<?> track : overlappingTracksToUse) {
                    overlappingTracklets.add(track.getTracklet(chromosome));
                }
                // Each chromosome gets an equal share of progress regardless of its length; for
                // example, four chromosomes get 0.25 each.
                Activity childActivity = activity.getChildActivity(1. / input.genome.size());

                extractReads(chrIndex, overlappingTracklets, childActivity);
            }
        } finally {
            // Cycle the usage count so the temporary track can be released
            if (noOverlappingTracks)
                for (Track<?> track : overlappingTracksToUse) {
                    track.increaseUsage();
                    track.decreaseUsage();
                }
        }
    }

    private void extractReads(int chrIndex, List<Tracklet<?>> overlappingTracklets, Activity childActivity) throws InterruptedException {

        ReadMapping inputReadMapping = input.readMapping;
        Chromosome chromosome = inputReadMapping.getChromosome(chrIndex);
        int referenceLength = chromosome.getLength();

        SymbolSource mainSequence = inputReadMapping.getMainSequence(chrIndex);
        MatchList matchList = inputReadMapping.getMatchList(chrIndex);

        // startTracklet is called even when there is no match list, so the builder always sees a
        // start and end pair, possibly with no matches between them.
        extractReadBuilder.startTracklet(chrIndex);

        if (matchList != null) {

            BulkByteIterator residueIterator = mainSequence.getResidueIterator();

            List<ReadGroup> trackletReadGroups = matchList.getReadGroups();

            ExtractReadsBasedOnOverlapParameters.OverlapType overlapType = params.getOverlapType();

            Iterator<ExtractOverlappingReadsAlgo.Interval> overlappingIntervals;
            // SPAN_REGION walks the tracklet intervals through TrackletIntervalIterator, while the
            // other types use the merging iterator.
            if (overlapType.equals(ExtractReadsBasedOnOverlapParameters.OverlapType.SPAN_REGION)) {
                overlappingIntervals = new ExtractOverlappingReadsAlgo.TrackletIntervalIterator(overlappingTracklets, false, true);
            } else {
                overlappingIntervals = new ExtractOverlappingReadsAlgo.TrackletMergeIntervalIterator(overlappingTracklets, true);
            }
            if (overlapType.equals(ExtractReadsBasedOnOverlapParameters.OverlapType.NO_OVERLAP)) {
                // A final unbounded interval picks up the matches after the last region
                overlappingIntervals = IteratorTools.concat(overlappingIntervals, IteratorTools.getSingletonIterator(new ExtractOverlappingReadsAlgo.Interval(-1, -1)));
            }

            // The intersection also yields the wrapped head and tail parts of matches; the first
            // findMatch positions it on the first match, which the loop below relies on.
            MatchIntersection matches = MatchListIntersections.allMatchesWithTailsAndHeads(MatchListSession.forMatchList(matchList, mainSequence));
            matches.findMatch(UnalignedEnds.EXCLUDE);
            // Holds the ids of wrapped matches whose tail part was already added, so that their
            // head part is skipped later.
            Set<String> headMatchesAdded = new HashSet<>();

            long count = matchList.getMatchCount();
            long counter = 0;
            childActivity.checkStop();
            childActivity.setProgress(0.0);

            // Matches advance only forward across intervals; a match starting after the current
            // interval's end breaks out without being consumed, and is then examined again against
            // the next interval.
            for (ExtractOverlappingReadsAlgo.Interval interval : IteratorTools.foreach(overlappingIntervals)) {
                while (!matches.isDone()) {

                    ScatteredLocalAlignment currentMatch = matches.currentMatch();
                    // The match is handled in the current interval if the interval is the
                    // unbounded sentinel with end -1, if the match wraps, or if it starts at or
                    // before the interval end.
                    if (interval.end == -1 || matches.currentMatchWrapMode() != Wrap.NO || currentMatch.getMainStartPosition() <= interval.end) {

                        // Non-head matches always pass this test; a head part passes only if its
                        // tail was not already added.
                        if (!(matches.currentMatchWrapMode() == Wrap.HEAD) || !headMatchesAdded.contains(currentMatch.getId())) {
                            ScatteredLocalAlignment toAdd = getScatteredLocalAlignmentToAdd(currentMatch, residueIterator, referenceLength, interval);

                            // A null result means the match does not qualify for this interval; it
                            // is still consumed below and is never revisited.
                            if (toAdd != null) {

                                // Read group index 0 means no read group; other indices are
                                // 1-based, so index 3 selects get(2).
                                ReadGroup readGroup = currentMatch.getReadGroupIndex() == 0 ? null : trackletReadGroups.get(currentMatch.getReadGroupIndex() - 1);
                                extractReadBuilder.addMatch(toAdd, readGroup);

                                if (matches.currentMatchWrapMode() == Wrap.TAIL) {
                                    headMatchesAdded.add(currentMatch.getId());
                                }
                            }

                        } else {
                            // The head of a wrapped match already added through its tail
                            matches.findMatch(UnalignedEnds.EXCLUDE);
                            // The continue skips the counter increment, so skipped heads do not
                            // count toward progress.
                            continue;
                        }
                        matches.findMatch(UnalignedEnds.EXCLUDE);
                    } else {
                        break;
                    }
                    counter++;
                    // The mask makes stop checks and progress updates happen once every 4096
                    // matches; for example, counter 4096 is 0x1000, and 0x1000 & 0xfff equals 0.
                    if ((counter & 0xfff) == 0L) {
                        childActivity.checkStop();
                        // The zero check avoids reporting a counter-to-count ratio when the match
                        // list reports no matches.
                        if (count != 0) {
                            childActivity.setProgress(counter, count);
                        }
                    }
                }
            }
        }
        extractReadBuilder.endTracklet();
        // A final stop check catches a stop request made after the last periodic check.
        childActivity.checkStop();
        childActivity.setProgress(1.0);
    }

    /**
     * Maps the overlap type to three flags; each is an equals test against a different constant,
     * so at most one of them is true.
     */
    private ScatteredLocalAlignment getScatteredLocalAlignmentToAdd(ScatteredLocalAlignment match, BulkByteIterator residueIterator, int referenceLength, ExtractOverlappingReadsAlgo.Interval interval) {
        ExtractReadsBasedOnOverlapParameters.OverlapType overlapType = params.getOverlapType();
        return CreateContigFromSelectionAlgo.getScatteredLocalAlignmentToAdd(match, residueIterator, referenceLength, interval.start, interval.end, overlapType.equals(ExtractReadsBasedOnOverlapParameters.OverlapType.IN_REGION), overlapType.equals(ExtractReadsBasedOnOverlapParameters.OverlapType.SPAN_REGION), overlapType.equals(ExtractReadsBasedOnOverlapParameters.OverlapType.NO_OVERLAP), params.getHelper().getHelper());
    }
}
