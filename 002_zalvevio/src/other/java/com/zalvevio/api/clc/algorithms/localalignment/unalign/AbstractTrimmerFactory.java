/*
 * Collects realigned matches chromosome by chromosome into a new MatchTrack. Subclasses supply the
 * track builder and the LocalAlignmentHandler. startChromosome makes a fresh tracklet builder and
 * a RealignmentQueue that feeds it, and returns the handler that pushes realignments into that
 * queue. endChromosome drains the queue, finishes the tracklet against the chromosome's reference
 * sequence and adds it to the track builder. Each chromosome needs startChromosome before
 * endChromosome, and finish() comes after the last endChromosome.
 */
package com.zalvevio.api.clc.algorithms.localalignment.unalign;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentHandler;
import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentHandlerFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

public abstract class AbstractTrimmerFactory implements LocalAlignmentHandlerFactory {
    private static final FactoryManager FACTORY_MANAGER = FactoryManager.getInstance();
    private static final TrackFactory TRACK_FACTORY = FACTORY_MANAGER.getTrackFactory();

    private MatchTrackBuilder matchTrackBuilder;
    private MatchTrackletBuilder matchTrackletBuilder;

    private final MatchTrack matchTrack;
    private OutputHandler handler;
    private Algo algo;
    private RealignmentQueue realignmentQueue;

    public AbstractTrimmerFactory(MatchTrack matchTrack, OutputHandler handler, Algo algo) {
        this.matchTrack = matchTrack;
        this.handler = handler;
        this.algo = algo;
        // createMatchTrackBuilder runs inside this constructor, before any subclass field
        // initializers, so implementations can rely only on the argument.
        this.matchTrackBuilder = createMatchTrackBuilder(matchTrack);
    }

    //
    // Implementation of LocalAlignmentHandlerFactory
    //
    @Override
    public LocalAlignmentHandler startChromosome(Chromosome chromosome, Activity activity) {
        // Per-chromosome state is replaced here, and the queue writes its matches straight into
        // this tracklet builder.
        matchTrackletBuilder = createMatchTrackletBuilder(chromosome);
        realignmentQueue = new RealignmentQueue(matchTrackletBuilder);

        activity.setCurrentActivity("Processing " + chromosome.getName());
        handler.postStatus("Processing " + chromosome.getName(), algo);
        return createLocalAlignmentHandler(chromosome, realignmentQueue);
    }

    @Override
    public void endChromosome(Chromosome chromosome, Activity activity) throws InterruptedException {
        // Flushes every realignment still held back in the queue into the tracklet builder before
        // the tracklet is finished. Without it, matches within the queue's flush distance of the
        // highest start seen would be lost.
        realignmentQueue.finish();

        SymbolSource referenceSequence = matchTrack.getReferenceSequence(chromosome);
        MatchTracklet tracklet = matchTrackletBuilder.finish(referenceSequence, activity);
        matchTrackBuilder.add((Tracklet) tracklet);
    }
    // END: Implementation of LocalAlignmentHandlerFactory
    //

    /**
     * Finish the {@link MatchTrackBuilder}
     *
     * @return the {@link MatchTrack}
     */
    public MatchTrack finish() {
        // Returns the track with every tracklet added by endChromosome so far.
        return matchTrackBuilder.finish();
    }

    /**
     * Creates a MatchTrackletBuilder
     *
     * @param chromosome the chromosome
     * @return the MatchTrackletBuilder
     */
    private MatchTrackletBuilder createMatchTrackletBuilder(Chromosome chromosome) {
        return TRACK_FACTORY.createMatchTrackletBuilder(chromosome);
    }

    /**
     * Create a MatchTrackBuilder
     *
     * @param matchTrack the matchTrack
     * @return the MatchTrackBuilder
     */
    protected abstract MatchTrackBuilder createMatchTrackBuilder(MatchTrack matchTrack);

    /**
     * Create a LocalAlignmentHandler
     *
     * @param chromosome the chromosome
     * @param realignmentQueue the realignmentQueue
     * @return the LocalAlignmentHandler
     */
    protected abstract LocalAlignmentHandler createLocalAlignmentHandler(Chromosome chromosome, RealignmentQueue realignmentQueue);

    protected abstract FeatureFactory getFeatureFactory();
}
