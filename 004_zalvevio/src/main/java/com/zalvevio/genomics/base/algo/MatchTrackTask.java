/*
 * Copies the alignments that TrackTask accepts into a new match track built over the same genome.
 * The factory makes a MatchTrackSink and hands it to the superclass. For each chromosome, the
 * superclass calls startTracklet, then addAlignment for each accepted match, then finishTracklet,
 * and calls result once after all chromosomes. The sink keeps one track builder for the whole run
 * and a fresh tracklet builder per chromosome, so startTracklet must come before addAlignment and
 * finishTracklet.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.List;

public class MatchTrackTask extends TrackTask<MatchTrack> {

    /**
     * Same object the superclass holds as its sink, kept here with its concrete type.
     */
    MatchTrackSink sink2;
    
    public static MatchTrackTask create( MatchTrack track,
            List<Track<?>> tracks,
            Activity activity,
            boolean needsDummyTrack,
            boolean checkStrand, boolean checkOverlyFullTrack, boolean checkPairs,
                   boolean checkMates, boolean checkLength,
                   boolean checkQuality, boolean checkEnds, boolean checkDuplicates,
                   boolean checkFlag) {
        // The sink has to exist before construction because it is passed to the superclass
        // constructor, which is why the constructor is private and instances come from here.
        MatchTrackSink sink = new MatchTrackSink(track );
        return new MatchTrackTask(track, tracks, activity, needsDummyTrack, checkStrand, checkOverlyFullTrack, 
                checkPairs,
                checkMates, checkLength,
                checkQuality, checkEnds, checkDuplicates,
                checkFlag, sink);
    }
    private MatchTrackTask(MatchTrack track, List<Track<?>> tracks, Activity activity, boolean needsDummyTrack, boolean checkStrand,
            boolean checkOverlap, boolean checkPairs, boolean checkMates, boolean checkLength, boolean checkQuality, boolean checkEnds,
            boolean checkDuplicates, boolean checkFlag, MatchTrackSink sink) {
        super(track, tracks, activity, needsDummyTrack, checkStrand, checkOverlap, checkPairs, checkMates, checkLength, checkQuality, checkEnds,
                checkDuplicates, checkFlag, sink);
        this.sink2 = sink;
    }

    /**
     * Task Sink object dealing with the internals of building a match track.
     */
    private static class MatchTrackSink implements Task.TaskSink<MatchTrack> {
        MatchTrackBuilder trackBuilder;
        MatchTrackletBuilder taskletBuilder;
        MatchTracklet tracklet;
        
        public MatchTrackSink(MatchTrack track) {
            // Named after the source track and built over its genome, so the result mirrors the
            // input's layout.
            trackBuilder = FactoryManager.getInstance().getTrackFactory().createMatchTrackBuilder(track.getName(), track.getGenome());
        }
        @Override
        public void startTracklet(MatchTracklet track) {
            // Kept so finishTracklet can take the reference sequence from the source tracklet.
            this.tracklet = track;
            // Replaces the previous chromosome's builder, which finishTracklet has already added
            // to the track.
            taskletBuilder = FactoryManager.getInstance().getTrackFactory().createMatchTrackletBuilder(track.getChromosome());
        }

        @Override
        public void finishTracklet() throws InterruptedException {
            try {
                // NullActivity is passed because progress is reported by the caller, not by
                // tracklet building.
                trackBuilder.add( (MatchTracklet) taskletBuilder.finish(tracklet.getReferenceSequence(), NullActivity.INSTANCE) );
            } catch (InterruptedException e) {
                // Discards the partial track before the interruption propagates to TrackTask.run.
                trackBuilder.cleanup();
                throw e;
            }
        }

        @Override
        public void addAlignment(ScatteredLocalAlignment alignment, ReadGroup group) {
            // The group is null for matches whose read group index is zero.
            taskletBuilder.addCloneOf(alignment, group);
        }

        @Override
        public MatchTrack result() {
            return trackBuilder.finish();
        }

        @Override
        public void cleanup() {
            // Called by TrackTask.run when the run is interrupted.
            trackBuilder.cleanup();
        }
    }
}
