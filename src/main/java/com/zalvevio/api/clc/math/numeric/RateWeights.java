package com.zalvevio.api.clc.math.numeric;

/**
 * Discrete rate categories, as a discretized gamma distribution gives them: rate[i] is the rate
 * of category i and weight[i] its probability.
 */
public final class RateWeights {

    public final double[] rate;

    public final double[] weight;

    public RateWeights(final double[] rate, final double[] weight) {
        this.rate = rate;
        this.weight = weight;
    }
}
