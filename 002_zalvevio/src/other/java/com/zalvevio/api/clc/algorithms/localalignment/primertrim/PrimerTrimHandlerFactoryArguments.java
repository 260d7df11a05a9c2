/*
 * Collects the inputs for a primer trim handler factory. of() fixes the match track and primer
 * track, both passed to Null.check in the private constructor, and chained setters fill in the
 * remaining options, each returning this same object. For example of(matches,
 * primers).onlyKeepPrimedReads(true).requiredOverlapWithPrimerFraction(0.5).algoAndOutputHandler(algo,
 * out) sets every field.
 */
package com.zalvevio.api.clc.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;

public final class PrimerTrimHandlerFactoryArguments {
    /**
     * Defaults to false when the setter is never called.
     */
    private boolean onlyKeepPrimedReads;
    /**
     * Defaults to 0.0 and is stored exactly as passed.
     */
    private double requiredOverlapWithPrimerFraction;
    private final FeatureTrack primerTrack;
    private OutputHandler outputHandler;
    private Algo algo;
    private final MatchTrack matchTrack;

    /**
     * The parameter named firstSequenceCluster becomes the matchTrack field that getMatchTrack
     * returns.
     */
    private PrimerTrimHandlerFactoryArguments(MatchTrack firstSequenceCluster, FeatureTrack primerTrack) {
        Null.check(firstSequenceCluster, primerTrack);
        this.matchTrack = firstSequenceCluster;
        this.primerTrack = primerTrack;
    }

    public static PrimerTrimHandlerFactoryArguments of(MatchTrack firstSequenceCluster, FeatureTrack primerTrack) {
        return new PrimerTrimHandlerFactoryArguments(firstSequenceCluster, primerTrack);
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
     * Checks both arguments with Null.check before storing either; getAlgo and getOutputHandler
     * return null until this runs.
     */
    public PrimerTrimHandlerFactoryArguments algoAndOutputHandler(Algo algo, OutputHandler outputHandler){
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
