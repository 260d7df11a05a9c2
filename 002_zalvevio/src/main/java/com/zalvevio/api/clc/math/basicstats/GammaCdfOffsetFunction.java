package com.zalvevio.api.clc.math.basicstats;

import org.apache.commons.math3.analysis.UnivariateFunction;

//------------------------------------------------------------------------------

/**
 *
 * Function whose root is the x-value at which the gamma cumulative
 * distribution equals a given probability.
 *
 * The returned value is thus a function minus an offset (argument in the
 * constructor).
 */

final class GammaCdfOffsetFunction implements UnivariateFunction
{
    //--------------------------------------------------------------------------

    /**
     * The shape parameter of the gamma distribution.
     */

    final double shape;

    //--------------------------------------------------------------------------

    /**
     * The scale parameter of the gamma distribution.
     */

    final double scale;

    //--------------------------------------------------------------------------

    /**
     * The value of the cummulative distribution function
     * to solve for.
     */

    final double probability;

    //--------------------------------------------------------------------------

    /**
     * Create a function with the given offset.
     *
     * @param s The value of the shape parameter.
     *
     * @param r The value of the scale parameter.
     *
     * @param offset The negative y-shift of the gamma distribution.
     */

    GammaCdfOffsetFunction(double s, double r, double offset)
    {
        // The second argument is stored as the scale, and the offset as the target probability.
        shape         = s;
        scale         = r;
        probability   = offset;
    }

    //--------------------------------------------------------------------------

    /**
     * Calculate the value of the function at x.  The value returned
     * is <pre><code>
     *   G(x; \alpha, \beta) - probability
     * </code></pre>
     * where <code>probability</code> (specified in the constructor) is
     * the y.value that we need to find the x.value for:
     * <pre><code>
     *   G(x) = probability
     * </code></pre>
     * The function G() is the gamma cummulative distribution with
     * shape \alpha and scale \beta.
     *
     * @param x The x-value at which the function is to be evaluated.
     *
     * @return The corresponding y-value.
     */

    @Override
    public double value(double x)
    {
        double G;
        // The root of this function is the quantile for probability. As the CDF never decreases,
        // the function never decreases in x, and a probability outside [0, 1] leaves no root. For
        // shape 1 and scale 2 the CDF is 1 - exp(-x/2), so probability 0.5 gives a root of 2 ln 2,
        // about 1.386.
        G = StatisticsTools.gammaCumulativeProbability(x, shape, scale);
        return G - probability;
    }

    //--------------------------------------------------------------------------

}
