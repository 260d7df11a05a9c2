package com.zalvevio.progene.base.algo.pairhmm;

/**
 * Delete state emitting symbols with the JTT equilibrium frequencies.
 */
public class PairHmmJttDeleteState extends PairHmmJttIndelState implements PairHmmDeleteState {
    

    /**
     * All behaviour comes from PairHmmJttIndelState, whose getProbability satisfies
     * PairHmmDeleteState.
     */
    public PairHmmJttDeleteState() {

    }

}
