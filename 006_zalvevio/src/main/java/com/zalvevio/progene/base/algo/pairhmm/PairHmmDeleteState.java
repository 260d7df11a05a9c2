package com.zalvevio.progene.base.algo.pairhmm;

/**
 * Emits a residue of sequence1 alone, for steps that advance sequence1 only.
 */
public interface PairHmmDeleteState extends PairHmmState {

    /**
     * Returns the emission probability of a single symbol.
     *
     * @param symbol The symbol residue index of this probability.
     *
     * @return the probability of <code>symbol</code> appearing.
     */
    public double getProbability(byte symbol);
}
