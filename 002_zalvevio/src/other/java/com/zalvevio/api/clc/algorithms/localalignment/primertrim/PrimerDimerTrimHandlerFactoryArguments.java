/*
 * Carries the inputs for building a primer-dimer trim handler factory. The two tracks are fixed at
 * creation through of(), while the trim amount and the algorithm and output pair are set
 * afterwards by chained calls that each return the same object. For example of(matches,
 * dimers).primerOverflowTrim(3).algoAndOutputHandler(algo, out) fills every field.
 */
package com.zalvevio.api.clc.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;

public final class PrimerDimerTrimHandlerFactoryArguments {
    private final FeatureTrack primerDimerTrack;

    private final MatchTrack matchTrack;
    /**
     * Stays 0 unless primerOverflowTrim is called.
     */
    private int primerOverflowTrim;
    private OutputHandler outputHandler;
    private Algo algo;

    private PrimerDimerTrimHandlerFactoryArguments(MatchTrack matchTrack, FeatureTrack primerDimerTrack) {
        this.matchTrack = matchTrack;
        this.primerDimerTrack = primerDimerTrack;
    }

    public PrimerDimerTrimHandlerFactoryArguments primerOverflowTrim(int primerOverflowTrim) {
        this.primerOverflowTrim = primerOverflowTrim;
        return this;
    }

    /**
     * Both values pass through Null.check before either is stored; until this is called, getAlgo
     * and getOutputHandler return null.
     */
    public PrimerDimerTrimHandlerFactoryArguments algoAndOutputHandler(Algo algo, OutputHandler outputHandler){
        Null.check(algo, outputHandler);
        this.algo = algo;
        this.outputHandler = outputHandler;
        return this;
    }

    /**
     * Only way to create an instance, since the constructor is private.
     */
    public static PrimerDimerTrimHandlerFactoryArguments of(MatchTrack matchTrack, FeatureTrack primerDimerTrack){
        return new PrimerDimerTrimHandlerFactoryArguments(matchTrack, primerDimerTrack);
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
