package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.datatypes.bioinformatics.sequencelist.SequenceListBuilderByReadGroupImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class extracts reads from a track and catalogues them in a list of sequence lists.
 * The reads can be filtered by the arguments given and only reads matching all
 * conditions are accepted. In addition, paired end reads are extracted as
 * paired end reads, and reverse complemented, if necessary.
 * Singletons are pushed as singleton sequences.
 * 
 * Read groups are maintained, if the track supports those.
 */
public class ReadExtractionTask extends TrackTask<List<NucleotideSequenceList>> {
    /**
     * Refers to the same object as the inherited `sink`, kept with its concrete type.
     */
    ReadListSink sink3;

    /**
     * This method provides the public interface to the method.
     */
    public static ReadExtractionTask create( MatchTrack track,
            List<Track<?>> tracks,
            Activity activity,
            boolean needsDummyTrack,
            boolean checkStrand, boolean checkOverlyFullTrack, boolean checkPairs,
                   boolean checkMates, boolean checkLength,
                   boolean checkQuality, boolean checkEnds, boolean checkDuplicates,
                   boolean checkFlag) {
        ReadListSink sink = new ReadListSink(track );
        return new ReadExtractionTask(track, tracks, activity, needsDummyTrack, checkStrand, checkOverlyFullTrack, 
                checkPairs,
                checkMates, checkLength,
                checkQuality, checkEnds, checkDuplicates,
                checkFlag, sink);
    }

    /**
     * Main constructor. This is private, as instances are made by `create()`,
     * which builds the sink prior to constructing this object.
     */
    private ReadExtractionTask(MatchTrack track, List<Track<?>> tracks, Activity activity, boolean needsDummyTrack, boolean checkStrand,
            boolean checkOverlap, boolean checkPairs, boolean checkMates, boolean checkLength, boolean checkQuality, boolean checkEnds,
            boolean checkDuplicates, boolean checkFlag, ReadListSink sink) {
        super(track, tracks, activity, needsDummyTrack, checkStrand, checkOverlap, checkPairs, checkMates, checkLength, checkQuality, checkEnds,
                checkDuplicates, checkFlag, sink);
        this.sink3 = sink;
    }

    /**
     * This class is mainly for convenience of the wrapping algorithm. It accumulates
     * the reads that match the criteria, then builds paired end / single end lists
     * and return them.
     *
     */
    private static class ReadListSink implements TaskSink<List<NucleotideSequenceList>> {
        /**
         * The read group given to the single group of the empty list built when nothing was
         * extracted.
         */
        private static final ReadGroup noGroup = null;
        private SequenceListBuilderByReadGroup builder;
        private final String taggedName;

        public ReadListSink(MatchTrack track) {
            // Computed once, so the builder and the empty fallback list carry the same name.
            taggedName = AlgoOutputNamingTools.createTaggedName(track.getName(),
                    "extracted reads");
            this.builder = FactoryManager.getInstance().getSequenceListFactory().createBuilderByReadGroup(taggedName);
        }

        /**
         * No per-chromosome state is kept; reads from all tracklets go into the single builder.
         */
        @Override
        public void startTracklet(MatchTracklet track) {
            // This is not necessary for building a read list
        }

        @Override
        public void finishTracklet() {
            // This is not necessary for building a read list
        }

        @Override
        public void addAlignment(ScatteredLocalAlignment alignment, ReadGroup group) {
            if (alignment instanceof PairedEndLocalAlignment) {
                PairedEndLocalAlignment pealign = (PairedEndLocalAlignment) alignment;
                BasicSequence seq1;
                BasicSequence seq2;
                // Only the left part's flag is checked. If it is not marked FIRST_SEGMENT, the
                // right sequence is taken as first, even when neither part is marked.
                if (pealign.getLeftLocalAlignment().hasFlag(AlignmentFlag.FIRST_SEGMENT)) {
                    seq1 = pealign.getLeftSequence();
                    seq2 = pealign.getRightSequence();
                } else {
                    seq2 = pealign.getLeftSequence();
                    seq1 = pealign.getRightSequence();
                }
                // Both mates are stored as clones made by createCloneOfOriginal, not as the
                // aligned sequence objects.
                builder.addPair(group, ReverseTools.createCloneOfOriginal(seq1), ReverseTools.createCloneOfOriginal(seq2));
            } else {
                BasicSequence seq = alignment.getBasicSequence();
                builder.addSingle(group, ReverseTools.createCloneOfOriginal(seq));
            }
        }

        @Override
        public List<NucleotideSequenceList> result() {
            List result = new ArrayList();
            List lists = builder.finish();
            // The result is never empty: when no read was accepted, one empty list named
            // `taggedName` with a single null group is returned instead.
            if (lists.isEmpty()) {
                // nothing was extracted; build an empty list instead
                SequenceListBuilderByReadGroupImpl.SequenceListBuilderByReadGroupSetup lb = SequenceListBuilderByReadGroupImpl.SequenceListBuilderByReadGroupSetup.create(taggedName);
                lb.allowEmptyForReadGroup(noGroup, true, false);
                lists = lb.finish().finish();
            }
            for (Iterator i = lists.iterator();i.hasNext();) {
                SequenceList l = (SequenceList) i.next();
                // The assert is checked only with assertions enabled. Otherwise a list of another
                // type fails at the cast with a ClassCastException.
                assert l instanceof NucleotideSequenceList;
                result.add((NucleotideSequenceList) l);
            }
            return result;
        }

        @Override
        public void cleanup() {
            builder.cleanup();
        }
    }
}
