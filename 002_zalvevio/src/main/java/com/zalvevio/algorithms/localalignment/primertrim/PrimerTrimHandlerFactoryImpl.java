/*
 * Builds the handlers that trim primers from reads, one for each chromosome, and gathers their
 * outcome into one output match track. It fills in the hooks of AbstractTrimmerFactory: a builder
 * for the output track, a handler for each chromosome and realignment queue, and the feature
 * factory for trim features. finish then adds the run's read counts as track annotations. One
 * PrimerTrimReporter is shared by every handler this factory creates, so its hit and miss counts
 * add up over all chromosomes. Its status message limit, by contrast, starts over for each new
 * handler.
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

final class PrimerTrimHandlerFactoryImpl extends AbstractTrimmerFactory implements PrimerTrimHandlerFactory
{
    private static final FactoryManager factoryManager = FactoryManager.getInstance();
    private static final TrackFactory trackFactory = factoryManager.getTrackFactory();
    
    /**
     * Shared by all instances; it is passed to each PrimerTrimAlignmentHandler and is also
     * returned by getFeatureFactory.
     */
    static final FeatureFactory featureFactory = new TrimRegionFeatureFactory();
    
    final FeatureTrack primerTrack;
    final OutputHandler outputHandler;
    final PrimerTrimReporter reporter;
    /**
     * Filled from isOnlyKeepPrimedReads and handed to each handler as its discardUntrimmed flag;
     * it is also written out under the Keep untrimmed reads annotation.
     */
    final boolean keepUntrimmedReads;
    /**
     * The overlap fraction with a primer that each handler's AlignmentUtils is built with.
     */
    private double requiredPrimerOverlap;

    private PrimerTrimHandlerFactoryImpl( final MatchTrack track, final FeatureTrack primerTrack, final OutputHandler outputHandler, final Algo algo,
                                          final PrimerTrimReporter reporter, final boolean keepUntrimmedReads, final double requiredPrimerOverlap )
    {
        super( track, outputHandler, algo );
        this.primerTrack = primerTrack;
        this.outputHandler = outputHandler;
        this.reporter = reporter;
        this.keepUntrimmedReads = keepUntrimmedReads;
        this.requiredPrimerOverlap = requiredPrimerOverlap;
    }

    public PrimerTrimHandlerFactoryImpl( final PrimerTrimHandlerFactoryArguments args, final PrimerTrimReporter reporter )
    {
        this( args.getMatchTrack(), args.getPrimerTrack(), args.getOutputHandler(), args.getAlgo(), reporter,
                args.isOnlyKeepPrimedReads(), args.getRequiredOverlapWithPrimerFraction() );
    }

    @Override
    protected MatchTrackBuilder createMatchTrackBuilder( final MatchTrack referenceTrack )
    {
        // Names the output after the reference track on the same genome; for example, a track
        // named reads1 gives reads1 trimmed reads.
        return trackFactory.createMatchTrackBuilder( referenceTrack.getObject().getName() + " trimmed reads", referenceTrack.getGenome() );
    }

    @Override
    protected LocalAlignmentHandler createLocalAlignmentHandler( final Chromosome chr, final RealignmentQueue queue )
    {
        // Resetting here gives each new handler a fresh allowance of status messages, while the
        // hit and miss totals keep accumulating.
        this.reporter.resetMessageCount();
        // Only the primer features of the given chromosome's tracklet reach the handler.
        return new PrimerTrimAlignmentHandler( primerTrack.getTracklet( chr ), reporter, keepUntrimmedReads, 
                requiredPrimerOverlap, featureFactory, queue );

    }

    @Override
    protected FeatureFactory getFeatureFactory()
    {
        return featureFactory;
    }

    @Override
    public MatchTrack finish()
    {
        // The counts are read from the shared reporter only after the base class has finished the
        // track.
        final MatchTrack outTrack = super.finish();
        addReadCountAnnotations( outTrack );
        return outTrack;
    }

    private void addReadCountAnnotations( final MatchTrack track )
    {
        // The total is the sum of the four hit and miss counts written below it, as computed by
        // the reporter.
        track.addAnnotation( "Total reads count", this.reporter.getTotalCount() );
        track.addAnnotation( "Hit single reads count", this.reporter.getHitSingleCount() );
        track.addAnnotation( "Missed single reads count", this.reporter.getMissedSingleCount() );
        track.addAnnotation( "Hit paired reads count", this.reporter.getHitPairedCount() );
        track.addAnnotation( "Missed paired reads count", this.reporter.getMissedPairedCount() );
        track.addAnnotation( "Keep untrimmed reads", this.keepUntrimmedReads );
    }

    /**
     * Marks trimmed stretches with TRIMMED_REGION features named Primer trim, and gives
     * FROM_SEQUENCE_END as the trim strategy at sequence ends.
     */
    private static final class TrimRegionFeatureFactory implements FeatureFactory
    {

        @Override
        public TrimRegionAtSequenceEndStrategy getTrimAtSequenceEndStrategy()
        {
            return TrimRegionAtSequenceEndStrategy.FROM_SEQUENCE_END;
        }

        @Override
        public Feature createFeature( final Region region )
        {
            return new Feature( "Primer trim", region, FeatureTypes.TRIMMED_REGION );
        }
    }
}
