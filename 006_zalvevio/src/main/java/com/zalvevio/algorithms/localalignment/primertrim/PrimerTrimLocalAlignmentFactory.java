/*
 * Builds the per-chromosome primer-trim handlers and the trimmed-read match track for the
 * AbstractTrimmerFactory base. The base constructor receives the source match track, the output
 * handler and the algorithm. This class supplies the overridden hooks: the output track builder, a
 * handler per chromosome and the shared feature factory. One ReportHandler is shared by every
 * chromosome's handler. Its per-chromosome message budget is reset each time a handler is created,
 * while its hit and miss counters keep growing. finish lets the base complete the track and then
 * copies those accumulated counters onto it as annotations.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentHandler;
import com.zalvevio.api.clc.algorithms.localalignment.primertrim.PrimerTrimHandlerFactory;
import com.zalvevio.api.clc.algorithms.localalignment.primertrim.PrimerTrimHandlerFactoryArguments;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.AbstractTrimmerFactory;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.FeatureFactory;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.RealignmentQueue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

/**
 * Handles the translation of a {@link ScatteredLocalAlignment}
 * for a read to a trimmed alignment, if the read has been
 * primed by a primer with the same annotation (PrimerId)
 */
final class PrimerTrimLocalAlignmentFactory extends AbstractTrimmerFactory
        implements PrimerTrimHandlerFactory {

    private static final FactoryManager FACTORY_MANAGER = FactoryManager.getInstance();
    private static final TrackFactory TRACK_FACTORY =
            FACTORY_MANAGER.getTrackFactory();
    /**
     * A single stateless instance, used both by every handler created here and by the base class
     * through getFeatureFactory, so all trimmed regions are marked the same way.
     */
    static final FeatureFactory FEATURE_FACTORY =
            new PrimerDimerFeatureFactory();
    final FeatureTrack primerTrack;
    final OutputHandler handler;
    final ReportHandler reportHandler;
    /**
     * Handed unchanged to both aligners of every per-chromosome handler.
     */
    final boolean onlyKeepPrimedReads;

    /**
     * Passed to the PrimerSearch built inside each handler; it is the share of a primer the read
     * must overlap to count as a hit.
     */
    private double requiredOverlapWithPrimerFraction;

    private PrimerTrimLocalAlignmentFactory(
            MatchTrack matchTrack,
            FeatureTrack primerTrack,
            OutputHandler handler,
            Algo algo,
            ReportHandler reportHandler,
            boolean onlyKeepPrimedReads,
            double requiredOverlapWithPrimerFraction) {
        super(matchTrack, handler, algo);
        this.primerTrack = primerTrack;
        this.handler = handler;
        this.reportHandler = reportHandler;
        this.onlyKeepPrimedReads = onlyKeepPrimedReads;
        this.requiredOverlapWithPrimerFraction = requiredOverlapWithPrimerFraction;
    }


    /**
     * Unpacks the argument object into the private constructor; the report handler is supplied
     * separately so the caller can keep it and read its counts.
     */
    public PrimerTrimLocalAlignmentFactory(
            PrimerTrimHandlerFactoryArguments args, ReportHandler reportHandler) {
        this(args.getMatchTrack(), args.getPrimerTrack(), args.getOutputHandler(), args.getAlgo(),
                reportHandler, args.isOnlyKeepPrimedReads(),
                args.getRequiredOverlapWithPrimerFraction());
    }

    @Override
    protected MatchTrackBuilder createMatchTrackBuilder(MatchTrack matchTrack) {
        // The output track takes the source track's name with " trimmed reads" appended, for
        // example "Sample" becomes "Sample trimmed reads", and keeps the source genome so
        // coordinates still line up.
        return TRACK_FACTORY.createMatchTrackBuilder(
                matchTrack.getObject().getName() + " trimmed reads", matchTrack.getGenome());
    }

    @Override
    protected LocalAlignmentHandler createLocalAlignmentHandler(Chromosome c,
            RealignmentQueue realignmentQueue) {
        // The reset must happen before the new chromosome's reads are handled, so each chromosome
        // gets its own limit of posted miss messages. Without it, a noisy first chromosome would
        // silence the messages for all later ones.
        reportHandler.resetChrErrorCount();
        // Each handler sees only the primers on chromosome c, taken from that chromosome's
        // tracklet of the primer track.
        return new PrimerTrimLocalAlignmentHandler(
                primerTrack.getTracklet(c), reportHandler, onlyKeepPrimedReads,
                requiredOverlapWithPrimerFraction, FEATURE_FACTORY, realignmentQueue);
    }

    @Override
    protected FeatureFactory getFeatureFactory() {
        return FEATURE_FACTORY;
    }


    @Override
    public MatchTrack finish() {
        // The annotations are added after super.finish, so the counters already include every
        // chromosome the base has processed.
        MatchTrack track = super.finish();
        addAnnotationsTo(track);
        return track;
    }

    private void addAnnotationsTo(MatchTrack track) {
        // The total equals the hits plus the misses for single and paired reads, as computed in
        // ReportHandler.
        track.addAnnotation("Total reads count", reportHandler.getTotalCount());
        track.addAnnotation("Hit single reads count", reportHandler.getHitSingleCount());
        track.addAnnotation("Missed single reads count", reportHandler.getMissedSingleCount());
        track.addAnnotation("Hit paired reads count", reportHandler.getHitPairCount());
        track.addAnnotation("Missed paired reads count", reportHandler.getMissedPairCount());
        track.addAnnotation("Keep untrimmed reads", onlyKeepPrimedReads);
    }

    /**
     * Marks trimmed primer regions as TRIMMED_REGION features named "Primer trim".
     * SingleUnalignedEnd later searches a read for features of that same type.
     */
    private static final class PrimerDimerFeatureFactory implements FeatureFactory {

        @Override
        public TrimRegionAtSequenceEndStrategy getTrimAtSequenceEndStrategy() {
            return TrimRegionAtSequenceEndStrategy.FROM_SEQUENCE_END;
        }

        @Override
        public Feature createFeature(Region region) {
            return new Feature("Primer trim", region, FeatureTypes.TRIMMED_REGION);
        }
    }

}
