package com.zalvevio.progene.base.algo.pairhmm;

/**
 * Emits a residue of sequence2 alone, and also serves as the breakpoint state.
 */
public interface PairHmmInsertState extends PairHmmState {

    /**
     * Returns the emission probability of a single symbol.
     *
     * @param symbol The symbol residue index of this probability.
     *
     * @return the probability of <code>symbol</code> appearing.
     */
    public double getProbability(byte symbol);
}
