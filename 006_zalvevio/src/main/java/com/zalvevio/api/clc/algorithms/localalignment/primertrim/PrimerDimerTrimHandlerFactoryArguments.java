/*
 * Bundles the inputs for creating a primer-dimer trim handler factory: the match track and
 * primer-dimer feature track, which are fixed at creation, plus an algo, an output handler and an
 * overflow trim that are set fluently. Each setter returns the same instance so calls can be
 * chained after of().
 */
package com.zalvevio.api.clc.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;

public final class PrimerDimerTrimHandlerFactoryArguments {

    private final MatchTrack matchTrack;
    private final FeatureTrack primerDimerTrack;
    /**
     * Stays null unless algoAndOutputHandler is called. That method rejects null for both values
     * and always sets them together.
     */
    private Algo algo;
    private OutputHandler outputHandler;
    /**
     * Defaults to 0 when primerOverflowTrim is never called. The value is stored without any range
     * check.
     */
    private int primerOverflowTrim;


    private PrimerDimerTrimHandlerFactoryArguments(MatchTrack matchTrack, FeatureTrack primerDimerTrack) {
        this.matchTrack = matchTrack;
        this.primerDimerTrack = primerDimerTrack;
    }

    public static PrimerDimerTrimHandlerFactoryArguments of(MatchTrack matchTrack, FeatureTrack primerDimerTrack) {
        return new PrimerDimerTrimHandlerFactoryArguments(matchTrack, primerDimerTrack);
    }

    /**
     * Both values are checked with Null.check before either field is assigned.
     */
    public PrimerDimerTrimHandlerFactoryArguments algoAndOutputHandler(Algo algo, OutputHandler outputHandler) {
        Null.check(algo, outputHandler);
        this.algo = algo;
        this.outputHandler = outputHandler;
        return this;
    }

    public PrimerDimerTrimHandlerFactoryArguments primerOverflowTrim(int primerOverflowTrim) {
        this.primerOverflowTrim = primerOverflowTrim;
        return this;
    }


    public MatchTrack getMatchTrack() {
        return matchTrack;
    }

    public FeatureTrack getPrimerDimerTrack() {
        return primerDimerTrack;
    }

    public Algo getAlgo() {
        return algo;
    }

    public OutputHandler getOutputHandler() {
        return outputHandler;
    }

    public int getPrimerOverflowTrim() {
        return primerOverflowTrim;
    }
}
