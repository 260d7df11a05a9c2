package com.zalvevio.progene.base.algo.pairhmm;

/**
 * Emits a residue of sequence1 and a residue of sequence2 together, for steps that advance both
 * sequences.
 */
public interface PairHmmMatchState extends PairHmmState {

    /**
     * Returns the emission probability of a pair of symbols.
     *
     * @param symbol1 The residue index of the symbol of sequence1.
     * @param symbol2 The residue index of the symbol of sequence2.
     *
     * @return the probability of <code>symbol1</code> and <code>symbol2</code> appearing aligned.
     */
    public double getProbability(byte symbol1, byte symbol2);
}
