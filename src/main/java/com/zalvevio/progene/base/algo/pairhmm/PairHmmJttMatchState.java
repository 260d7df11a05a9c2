package com.zalvevio.progene.base.algo.pairhmm;

import com.zalvevio.algorithms.tree.ProteinRateHelper;
import com.zalvevio.algorithms.tree.ReversibleRatePropagatorImpl;

/**
 * Match state whose emissions follow the JTT substitution model: a pair of residues a, b aligned
 * after substitution time t has probability pi(a) * P(a -> b, t), with pi the JTT equilibrium
 * frequencies.
 */
public class PairHmmJttMatchState implements PairHmmMatchState {

    private final double[] equiFreq;
    private final ReversibleRatePropagatorImpl propagator;
    private double[][] substitutionProbabilities;

    public PairHmmJttMatchState() {
        equiFreq = ProteinRateHelper.getJTTEquiFreq();
        propagator = new ReversibleRatePropagatorImpl(ProteinRateHelper.getJTTRateMatrix());
        propagator.setEquiFreq(equiFreq);
        setTime(0);
    }

    /**
     * Sets the substitution time the emissions are computed for.
     *
     * @param time A substitution time in the units of the JTT rate matrix; 0 means no substitution.
     */
    public void setTime(double time) {
        propagator.setTime(time, false);
        substitutionProbabilities = propagator.getProbMatrix(time);
    }

    /**
     * Indices of 20 and above leave the step unweighted, as in the indel states.
     */
    @Override
    public double getProbability(byte symbol1, byte symbol2) {
        if (symbol1 >= 20 || symbol2 >= 20) {
            return 1;
        }
        return equiFreq[symbol1] * substitutionProbabilities[symbol1][symbol2];
    }
}
