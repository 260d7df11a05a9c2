package com.zalvevio.api.clc.math.stats.glm;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Class representing the contrast coefficients computed for the linear model
 *
 */
public final class GlmCoefficient {
    private final String name;
    private final double coefficient;
    private final double standardError;
    private final double pValueNonZero;

    GlmCoefficient(String name, double coefficient, double standardError) {
        this.name = name;
        this.coefficient = coefficient;
        this.standardError = standardError;
        // The p-value is fixed at construction from the given coefficient and standard error.
        this.pValueNonZero = calculateNonZeroCoefficientPvalue(coefficient, standardError);
    }

    /**
     * Two-sided normal p-value for a nonzero coefficient. Example: a coefficient of 1.96 with
     * standard error 1 gives about 0.05. A zero standard error gives 0 for a nonzero coefficient
     * and NaN for a zero one.
     */
    private static double calculateNonZeroCoefficientPvalue(double coefficient, double standardError) {
        NormalDistribution stdGaussian = new NormalDistribution(null, 0, 1);

        // Z-score should be negative since we want to count how many values are farther than the observed coefficient
        // from the origin.
        double zScore = -Math.abs(coefficient) / standardError;

        // Two-sided p-value
        return 2 * stdGaussian.cumulativeProbability(zScore);
    }

    public String getName() {
        return name;
    }

    public double getCoefficient() {
        return coefficient;
    }

    public double getStandardError() {
        return standardError;
    }

    public double getpValueNonZero() {
        return pValueNonZero;
    }
}
