package com.zalvevio.progene.base.algo.pairhmm;

/**
 * Helper class for indel states. This class only returns the equilibrium
 * frequency from the JTT model in the <code>getProbability</code> method.
 */
public abstract class PairHmmJttIndelState {
    
    /**
     * Twenty entries, one per residue index 0 to 19.
     */
    private static final double[] FREQS = new double[] { 
        0.07686192314,
        0.02027897972,
        0.05126894873,
        0.06181993818,
        0.04052995947,
        0.07471392529,
        0.02298297702,
        0.05256894743,
        0.0594979405,
        0.09111090889,
        0.02341397659,
        0.04254595745,
        0.05053194947,
        0.04106095894,
        0.05105694894,
        0.06822493178,
        0.05851794148,
        0.06637393363,
        0.01433598566,
        0.0323029677 };

    public PairHmmJttIndelState() {

    }

    /**
     * Returns the fixed probability of this state.
     *
     * @param symbol The symbol residue index.
     *
     * @return the equilibrium frequency of <code>symbol</code>, or 1 for
     * indices of 20 and above.
     */
    public double getProbability(byte symbol) {
        // Indices of 20 and above leave the indel step unweighted. A negative index reaches the
        // array and throws ArrayIndexOutOfBoundsException; callers skip -1 before calling.
        if (symbol >= 20) {
            return 1;
        }
        return FREQS[symbol];
    }
 
}
