/*
 * Bundles the inputs for creating a primer trim handler factory. The match track and primer track
 * are required and fixed at creation. The other options are set through chained calls that each
 * return the same instance. Options that are never set keep Java defaults: false for
 * onlyKeepPrimedReads, 0.0 for the overlap fraction, and null for algo and outputHandler.
 */
package com.zalvevio.api.clc.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;

public final class PrimerTrimHandlerFactoryArguments {

    private final MatchTrack matchTrack;
    private final FeatureTrack primerTrack;
    private OutputHandler outputHandler;
    private Algo algo;
    private boolean onlyKeepPrimedReads;
    /**
     * Stored as given, with no check that it lies between 0 and 1.
     */
    private double requiredOverlapWithPrimerFraction;

    private PrimerTrimHandlerFactoryArguments(MatchTrack matchTrack, FeatureTrack primerTrack) {
        // Both tracks are checked with Null.check before they are stored, so a null track never
        // reaches the factory through of().
        Null.check(matchTrack, primerTrack);
        this.matchTrack = matchTrack;
        this.primerTrack = primerTrack;
    }

    public static PrimerTrimHandlerFactoryArguments of(MatchTrack matchTrack, FeatureTrack primerTrack) {
        return new PrimerTrimHandlerFactoryArguments(matchTrack, primerTrack);
    }

    public PrimerTrimHandlerFactoryArguments onlyKeepPrimedReads(boolean onlyKeepPrimedReads) {
        this.onlyKeepPrimedReads = onlyKeepPrimedReads;
        return this;
    }

    public PrimerTrimHandlerFactoryArguments requiredOverlapWithPrimerFraction(double requiredOverlapWithPrimerFraction) {
        this.requiredOverlapWithPrimerFraction = requiredOverlapWithPrimerFraction;
        return this;
    }

    /**
     * The algo and output handler are always set as a pair, and neither may be null.
     */
    public PrimerTrimHandlerFactoryArguments algoAndOutputHandler(Algo algo, OutputHandler outputHandler) {
        Null.check(algo, outputHandler);
        this.algo = algo;
        this.outputHandler = outputHandler;
        return this;
    }

    public MatchTrack getMatchTrack() {
        return matchTrack;
    }

    public FeatureTrack getPrimerTrack() {
        return primerTrack;
    }

    public OutputHandler getOutputHandler() {
        return outputHandler;
    }

    public Algo getAlgo() {
        return algo;
    }

    public boolean isOnlyKeepPrimedReads() {
        return onlyKeepPrimedReads;
    }

    public double getRequiredOverlapWithPrimerFraction() {
        return requiredOverlapWithPrimerFraction;
    }
}
