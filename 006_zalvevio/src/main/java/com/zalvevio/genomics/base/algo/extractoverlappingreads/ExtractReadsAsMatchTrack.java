/*
 * Builds a match track from the reads that AbstractExtractReadsSession selects, by handing it a
 * builder that writes into a track rather than a list. The builder keeps per-chromosome state:
 * startTracklet fixes the reference sequence and opens a tracklet builder for one chromosome
 * index. addMatch copies matches into that tracklet, and endTracklet finishes it and adds it to
 * the track. So startTracklet must run before addMatch or endTracklet for each chromosome, and
 * finish returns the track once all tracklets are added.
 */
package com.zalvevio.genomics.base.algo.extractoverlappingreads;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.genomics.base.algo.extractoverlappingreads.ExtractReadsBasedOnOverlapParameters;

public class ExtractReadsAsMatchTrack extends AbstractExtractReadsSession<MatchTrack> {

    /**
     * The builder is made first because the private constructor has to pass it straight on to
     * super.
     */
    public static ExtractReadsAsMatchTrack create(ReadMappingTools.ReadMappingAndGenome input, Activity activity, ExtractReadsBasedOnOverlapParameters params, ApplicationContext applicationContext) {
        ExtractReadsAsMatchTrackBuilder extractReadBuilder = new ExtractReadsAsMatchTrackBuilder(input);
        return new ExtractReadsAsMatchTrack(input, activity, params, applicationContext, extractReadBuilder);
    }

    private ExtractReadsAsMatchTrack(ReadMappingTools.ReadMappingAndGenome input, Activity activity, ExtractReadsBasedOnOverlapParameters params, ApplicationContext applicationContext, ExtractReadsAsMatchTrackBuilder extractReadBuilder) {
        super(input, activity, params, applicationContext, extractReadBuilder);
    }


    /**
     * The tracklet fields are replaced on every startTracklet, so only one chromosome's tracklet
     * is open at a time.
     */
    private static class ExtractReadsAsMatchTrackBuilder implements ExtractReadsSession.ExtractReadBuilder<MatchTrack> {
        private ReadMapping inputReadMapping;

        private MatchTrackBuilder trackBuilder;

        private MatchTrackletBuilder trackletBuilder;

        private SymbolSource trackletReferenceSequence;

        public ExtractReadsAsMatchTrackBuilder(ReadMappingTools.ReadMappingAndGenome input) {
            inputReadMapping = input.readMapping;
            // The track takes the read mapping object's name and is bound to the input genome, so
            // its tracklets line up with that genome's chromosomes.
            trackBuilder = FactoryManager.getInstance().getTrackFactory().createMatchTrackBuilder(input.readMapping.getObject().getName(), input.genome);
        }

        @Override
        public void startTracklet(int chrIndex) {
            // The chromosome's main sequence is kept so that endTracklet can finish the tracklet
            // against the same reference.
            trackletReferenceSequence = inputReadMapping.getMainSequence(chrIndex);
            trackletBuilder = FactoryManager.getInstance().getTrackFactory().createMatchTrackletBuilder(inputReadMapping.getChromosome(chrIndex));
        }

        @Override
        public void endTracklet() throws InterruptedException {
            try {
                // NullActivity is passed, so finishing a tracklet reports no progress of its own.
                trackBuilder.add(trackletBuilder.finish(trackletReferenceSequence, NullActivity.INSTANCE));
            } catch (InterruptedException e) {
                // On interruption the whole track builder is cleaned up before the exception is
                // rethrown, so the caller still sees the interruption.
                trackBuilder.cleanup();
                throw e;
            }
        }

        @Override
        public void addMatch(ScatteredLocalAlignment match, ReadGroup readGroup) {
            // A clone of the match is stored, not the caller's match object.
            trackletBuilder.addCloneOf(match, readGroup);
        }

        @Override
        public MatchTrack finish() {
            // Returns the track holding every tracklet added by endTracklet.
            return trackBuilder.finish();
        }

        @Override
        public void cleanup() {
            trackBuilder.cleanup();
        }
    }
}
