package com.zalvevio.api.clc.math.stats.glm;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 Representation of a single coefficient in a generalized linear model.
 */
public final class GlmCoefficient
{
    private final String name;

    private final double coefficient;

    private final double standardError;

    private final double pValueNonZero;
    
    /**
     @param name The name of the coefficient.
     @param coefficient The coefficient in the model.
     @param standardError The standard error of the coefficient in the model. 
     */
    GlmCoefficient(String name, double coefficient, double standardError)
    {
        this.name = name;
        this.coefficient = coefficient;
        this.standardError = standardError;
        // Computed once, at construction.
        this.pValueNonZero = calculateNonZeroCoefficientPvalue(coefficient, standardError);
    }

    private static double calculateNonZeroCoefficientPvalue(double coefficient, double standardError)
    {
        // Two-sided Wald test: p = 2·Φ(-|β|/se). For β = 1.96 and se = 1, p is about 0.05. A zero
        // standard error with nonzero β gives p = 0.
        double distance = -Math.abs(coefficient) / standardError;
        return 2 * new NormalDistribution().cumulativeProbability(distance);
    }

    /**
     The name of the coefficient in question.
     */
    public String getName()
    {
        return name;
    }

    /**
     The actual fitted coefficient in the model.
     */
    public double getCoefficient()
    {
        return coefficient;
    }

    /**
     The standard error on the coefficient in question.
     */
    public double getStandardError()
    {
        return standardError;
    }

    /**
     Return the p-value with the null hypothesis that the coefficient is zero, 
     against the alternative hypothesis that it is non-zero.  The p-value is 
     calculated from a normal distribution using the two-tailed test.
     
     @return The p-value of the coefficient being different from zero.
     */
    public double getpValueNonZero()
    {
        return pValueNonZero;
    }
}
