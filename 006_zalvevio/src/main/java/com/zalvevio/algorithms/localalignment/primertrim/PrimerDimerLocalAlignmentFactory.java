/*
 * Supplies the primer-dimer trimming handler to the generic trimmer framework. The public
 * constructor unpacks its arguments into the match track, dimer track, overflow trim, output
 * handler and algorithm. The handler is created on the first createLocalAlignmentHandler call and
 * reused for every chromosome, with the chromosome and the realignment queue set again each time.
 * Trimmed reads go to a new match track, and trimmed regions become features from one shared
 * factory. getUsedPrimerDimerTrack reads from that handler, so it works only after a handler has
 * been created.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentHandler;
import com.zalvevio.api.clc.algorithms.localalignment.primertrim.PrimerDimerTrimHandlerFactory;
import com.zalvevio.api.clc.algorithms.localalignment.primertrim.PrimerDimerTrimHandlerFactoryArguments;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.AbstractTrimmerFactory;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.FeatureFactory;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.RealignmentQueue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

class PrimerDimerLocalAlignmentFactory extends AbstractTrimmerFactory implements PrimerDimerTrimHandlerFactory {

    private static final FactoryManager FACTORY_MANAGER = FactoryManager.getInstance();
    private static final TrackFactory TRACK_FACTORY = FACTORY_MANAGER.getTrackFactory();
    /**
     * Holds no state, so one instance serves every factory and handler.
     */
    private static final FeatureFactory FEATURE_FACTORY = new PrimerDimerFeatureFactory();
    
    private PrimerDimerLocalAlignmentHandler laHandler;
    private FeatureTrack primerDimersTrack;
    private int primerOverflowTrim;

    public PrimerDimerLocalAlignmentFactory(PrimerDimerTrimHandlerFactoryArguments arguments){
        this(arguments.getMatchTrack(), arguments.getPrimerDimerTrack(),
                arguments.getPrimerOverflowTrim(), arguments.getOutputHandler(), arguments.getAlgo());
    } 

    private PrimerDimerLocalAlignmentFactory(MatchTrack matchTrack, FeatureTrack primerDimersTrack, int primerOverflowTrim, OutputHandler handler, Algo algo) {
        super(matchTrack, handler, algo);
        this.primerDimersTrack = primerDimersTrack;
        this.primerOverflowTrim = primerOverflowTrim;
    }
    
    @Override
    protected LocalAlignmentHandler createLocalAlignmentHandler(Chromosome c, RealignmentQueue realignmentQueue) {
        // Built on the first call only; later chromosomes reuse the same handler and any track of
        // used dimers it keeps.
        if (laHandler == null) {
            laHandler = new PrimerDimerLocalAlignmentHandler(primerDimersTrack, primerOverflowTrim, FEATURE_FACTORY);
        }
        // The handler is told which chromosome starts before it gets the queue for that
        // chromosome.
        laHandler.chromosomeStart(c);
        laHandler.setRealignmentQueue(realignmentQueue);
        return laHandler;
    }

    @Override
    protected FeatureFactory getFeatureFactory() {
        return FEATURE_FACTORY;
    }

    @Override
    public MatchTrackBuilder createMatchTrackBuilder(MatchTrack matchTrack) {
        Genome genome = matchTrack.getGenome();
        // For an input track named "sample", the output track is named "sample trimmed reads" and
        // uses the same genome.
        return TRACK_FACTORY.createMatchTrackBuilder(matchTrack.getObject().getName() + " trimmed reads", genome);
    }

    @Override
    public FeatureTrack getUsedPrimerDimerTrack() {
        // Returns the handler's track, which exists only once createLocalAlignmentHandler has run.
        return laHandler.getUsedDimerTrack();
    }

    private static final class PrimerDimerFeatureFactory implements FeatureFactory {

        @Override
        public TrimRegionAtSequenceEndStrategy getTrimAtSequenceEndStrategy() {
            return TrimRegionAtSequenceEndStrategy.FROM_TRIM_START;
        }

        @Override
        public Feature createFeature(Region region) {
            // Every trimmed region becomes a feature with this fixed name and the trimmed-region
            // type.
            return new Feature("Primer dimer trim", region, FeatureTypes.TRIMMED_REGION);
        }
    }
}
