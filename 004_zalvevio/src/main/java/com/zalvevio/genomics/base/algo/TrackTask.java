package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.Wrap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListIntersections;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.UnalignedEnds;
import com.zalvevio.dna.base.algo.AlignmentFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Base class for tasks that visit the matches of a track and pass the accepted ones to a sink.
 * @param <T> The type of product returned by `run()`.
 */
public class TrackTask<T> implements Task<T> {
    MatchTrack track;
    List<Track<?>> tracks;
    Activity activity;
    boolean needsDummyTrack;
    boolean checkStrand;
    boolean checkOverlap;
    boolean checkPairs;
    boolean checkMates;
    boolean checkLength;
    boolean checkQuality;
    boolean checkEnds;
    boolean checkDuplicates;
    boolean checkFlag;

    TaskSink<T> sink;

    /**
     * This constructor is protected, as this object should not be instantiated directly,
     * it should be subclassed.
     */
    protected TrackTask(MatchTrack track, List<Track<?>> tracks, Activity activity,
            boolean needsDummyTrack, boolean checkStrand, boolean checkOverlap, boolean checkPairs,
            boolean checkMates, boolean checkLength, boolean checkQuality, boolean checkEnds,
            boolean checkDuplicates, boolean checkFlag, TaskSink<T> sink) {
        super();
        this.track = track;
        this.tracks = tracks;
        this.activity = activity;
        this.needsDummyTrack = needsDummyTrack;
        this.checkStrand = checkStrand;
        this.checkOverlap = checkOverlap;
        this.checkPairs = checkPairs;
        this.checkMates = checkMates;
        this.checkLength = checkLength;
        this.checkQuality = checkQuality;
        this.checkEnds = checkEnds;
        this.checkDuplicates = checkDuplicates;
        this.checkFlag = checkFlag;
        this.sink = sink;
    }

    @Override
    public T run() throws InterruptedException {
        // If building is interrupted, the sink is cleaned up and the exception rethrown, so
        // result() is never called on a partly built product.
        try {
            buildTracks();
        } catch (InterruptedException e) {
            sink.cleanup();
            throw e;
        }
        // The product is taken only after every chromosome is visited; progress reaches 1.0 only
        // once result() has returned.
        T product = sink.result();
        activity.setProgress(1.0);
        return product;
    }

    /**
     * Visits the tracks. This calls internal methods to process the tracklet.
     * If no tracks are given, a dummy track covering every chromosome is used.
     */
    protected void buildTracks() throws InterruptedException {
        // With no tracks to restrict to, one feature per chromosome spanning 0 to its length is
        // built, so every match is inside some range. The field is replaced, so a later call sees
        // a non-empty list and builds no dummy again.
        if (tracks.isEmpty()) {
            FeatureTrackBuilder trackbuilder =
                FactoryManager.getInstance().getTrackFactory()
                .createFeatureTrackBuilder("dummy",track.getGenome());
            for (Iterator i = track.getGenome().iterator();i.hasNext();) {
                Chromosome chr = (Chromosome) i.next();
                List<SimpleInterval> intervals = List.of(new SimpleInterval(0, chr.getLength()));
                Feature feat = new Feature("feature", new Region(intervals), FeatureTypes.GENE);
                
                trackbuilder.add(FactoryManager.getInstance().getTrackFactory()
                    .createFeatureTracklet(chr, new Feature[]{feat}));
            }
            tracks = List.of(trackbuilder.finish(CreateSet.of(FeatureTypes.GENE)));
            // From here on, AlignmentFilter is always given false for this flag, even if the
            // caller passed true.
            needsDummyTrack = false;
        }
        for (Iterator it = track.getGenome().iterator();it.hasNext();) {
            Chromosome chr = (Chromosome) it.next();
            MatchTracklet tracklet = track.getTracklet(chr);
            // Holds one tracklet per track for this chromosome, in the order of `tracks`. These
            // are merged into the ranges visited below.
            List trackTracklets = new ArrayList();
            for (Iterator ti = tracks.iterator();ti.hasNext();) {
                Track t = (Track) ti.next();
                trackTracklets.add( t.getTracklet(chr));
            }
            ExtractOverlappingReadsAlgo.MergedRangeIterator trackletIter = new ExtractOverlappingReadsAlgo.MergedRangeIterator(trackTracklets);
            // Each chromosome gets an equal share of the parent progress, e.g. 4 chromosomes give
            // 0.25 each. The cast avoids integer division, which would give 0.
            Activity child = activity.getChildActivity(1/(double)track.getGenome().size());
            processTracklet(tracklet, IteratorTools.foreach(trackletIter),child);
            
        }
    }

    /**
     * Processes a single tracklet and passes each match starting before the end of a range
     * in `ranges` that satisfies the filtering conditions to `sink`, together with its read group.
     * A head part of a read is skipped if the tail part of the same read was already passed on.
     * @param tracklet The tracklet deemed interesting
     * @param ranges The ranges to visit
     * @param activity Activity to use for reporting the current progress
     */
    private void processTracklet(final MatchTracklet tracklet, final Iterable<ExtractOverlappingReadsAlgo.Range> ranges, Activity activity) throws InterruptedException {
        sink.startTracklet(tracklet);
        final BulkByteIterator iterator = tracklet.getReferenceSequence().getResidueIterator();
        final List readgroups = tracklet.asMatchList().getReadGroups();                        // read groups of the alignments
        final MatchIntersection intersector = MatchListIntersections.allMatchesWithTailsAndHeads( MatchListSession.forTracklet(tracklet) );
        // Positions the intersector on its first match before the loop reads currentMatch().
        intersector.findMatch(UnalignedEnds.EXCLUDE);
        // Holds the ids of reads whose TAIL part was accepted in this tracklet, so the HEAD part
        // of the same read is not added a second time. It is new for each tracklet.
        final Set<String> mappedFirstParts = new HashSet<>();

        long total = tracklet.getChromosome().getLength();
        long count = tracklet.asMatchList().getMatchCount();
        long done = 0;
        activity.checkStop();

        activity.setProgress(0.0);
        for ( ExtractOverlappingReadsAlgo.Range range : ranges) {
            // Wrapped parts are taken whatever their start; unwrapped ones only while they start
            // before the range end. The intersector is never rewound, so ranges must come in
            // ascending order, and a match examined under one range is not seen again under a
            // later one.
            while (!intersector.isDone() && (intersector.currentMatchWrapMode() != Wrap.NO || intersector.currentMatch().getMainStartPosition() < range.end)) {
                // the tail part of this read was already passed on; skipped without counting progress
                if (intersector.currentMatchWrapMode() == Wrap.HEAD && mappedFirstParts.contains(intersector.currentMatch().getId()) ) {
                    intersector.findMatch( UnalignedEnds.EXCLUDE );
                    continue;
                }
                if (AlignmentFilter.accepts( intersector.currentMatch(), iterator, tracklet.getChromosome().getLength(), range.start, range.end,
                        needsDummyTrack,
                        checkStrand, checkOverlap, checkPairs,
                        checkMates, checkLength,
                        checkQuality, checkEnds,
                        checkDuplicates, checkFlag)) {
                    // Read group index 0 means no group (null); other indexes are 1-based, e.g.
                    // index 3 is readgroups.get(2).
                    ReadGroup rg = intersector.currentMatch().getReadGroupIndex() == 0 ? null : (ReadGroup)readgroups.get(intersector.currentMatch().getReadGroupIndex()-1);
                    sink.addAlignment(intersector.currentMatch(), rg);
                    if (intersector.currentMatchWrapMode() == Wrap.TAIL) {
                        mappedFirstParts.add(intersector.currentMatch().getId());
                    }
                }
                intersector.findMatch( UnalignedEnds.EXCLUDE );
                done++;
                // Stop requests and progress are checked once every 4096 counted matches. The
                // count guard keeps a tracklet without matches from reporting progress against a
                // zero total.
                if ((done&0xfffL) ==0) {
                    activity.checkStop();
                    if (count != 0) {
                        activity.setProgress(done, count);
                    }
                }
            }
        }
        // The sink finishes the tracklet before the last stop check, so its per-tracklet work is
        // done even when a stop follows.
        sink.finishTracklet();
        activity.checkStop();
        activity.setProgress(1.0);
    }
}
