/*
 * Static helpers that turn commons-math Poisson and binomial distributions into lower and upper
 * count cutoffs and one-tailed p-values, and that measure the spread on each side of a frequency
 * distribution's mode. The Poisson cutoff delegates to a mean-based search that walks outward from
 * the mean, while the binomial cutoff scans the trial range inward from both ends. Each cutoff
 * pair comes back as a DoubleInt holding the minimum in n1 and the maximum in n2.
 */
package com.zalvevio.api.base.algo.structuralvariation.basicstats;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.DoubleInt;

import java.util.Set;

import org.apache.commons.math3.distribution.BinomialDistribution;
import org.apache.commons.math3.distribution.IntegerDistribution;
import org.apache.commons.math3.distribution.PoissonDistribution;

public class StatisticalTools
{

    /**
     * The constructor is private, so the class cannot be instantiated and every member is static.
     */
    private StatisticalTools()
    {

    }




    public static DoubleInt calculateMinAndMaxCutoffPoisson(PoissonDistribution dist, double alpha)
    {
        return calculateMinAndMaxCutoffMean(dist, alpha, dist.getMean());
    }

    public static DoubleInt calculateMinAndMaxCutoffBinomial(BinomialDistribution dist, double alpha)
    {

        // Keeps the last i, counting up from 0, whose lower tail is at most alpha, and stops at
        // the first that exceeds it; for 10 trials with p 0.5 and alpha 0.05, CDF(1) is 0.0107 and
        // CDF(2) is 0.0547, so the minimum is 1. If CDF(0) already exceeds alpha, the minimum
        // stays 0.
        int minCutOff = 0;
        int maxCutOff = dist.getNumberOfTrials();
        for (int i = 0; i < dist.getNumberOfTrials(); i++)
        {
            double cumulativeProbability = dist.cumulativeProbability(i);
            if (cumulativeProbability <= alpha)
            {
                minCutOff = i;
            }
            else
            {
                break;
            }
        }


        // Walks down from the trial count and keeps the lowest i whose CDF is still at least 1 -
        // alpha; in the same example, CDF(8) is 0.9893 and CDF(7) is 0.9453, so the maximum is 8.
        for (int i = dist.getNumberOfTrials(); i >= 0; i--)
        {
            double cumulativeProbability = dist.cumulativeProbability(i);
            if (cumulativeProbability >= 1 - alpha)
            {
                maxCutOff = i;
            }
            else
            {
                break;
            }
        }


        return new DoubleInt(minCutOff, maxCutOff);

    }

    /**
     * Both searches start at the truncated mean and record the first qualifying value; a side that
     * finds none stays 0.
     */
    private static DoubleInt calculateMinAndMaxCutoffMean(IntegerDistribution dist, double alpha, double mean)
    {

        int minCutOff = 0;
        int maxCutOff = 0;
        // The loop stops before reaching 0, so it records the largest i below the mean whose lower
        // tail falls below alpha.
        for (int i = (int) mean; i > 0; i--)
        {
            double cumulativeProbability = dist.cumulativeProbability(i);
            if (cumulativeProbability < alpha)
            {
                minCutOff = i;
                break;
            }
        }


        // The search is capped at 10000 steps above the mean and records the first i whose upper
        // tail 1 - CDF(i) falls below alpha.
        for (int i = (int) mean; i < (int) mean + 10000; i++)
        {
            double cumulativeProbability = dist.cumulativeProbability(i);
            if (1 - cumulativeProbability < alpha)
            {
                maxCutOff = i;
                break;
            }
        }


        return new DoubleInt(minCutOff, maxCutOff);

    }




    public static double getPValue(PoissonDistribution dist, int observedValue)
    {

        double cumulativeProbability = dist.cumulativeProbability(observedValue);
        // Below the mean this returns P(X <= observed); at or above the mean it returns 1 - CDF,
        // which is P(X > observed) and leaves out the observed value itself.
        return observedValue < dist.getMean() ? cumulativeProbability : 1.0D - cumulativeProbability;
    }

    public static double getPValue(BinomialDistribution dist, int observedValue)
    {

        double cumulativeProbability = dist.cumulativeProbability(observedValue);
        // The expected value n * p chooses the tail; for 10 trials with p 0.5 and an observed 8, 8
        // >= 5, so the result is 1 - 1013/1024, about 0.0107.
        return observedValue < dist.getNumberOfTrials() * dist.getProbabilityOfSuccess() ? cumulativeProbability : 1.0D - cumulativeProbability;
    }

    public static double medianAbsoluteDeviationLeftOfMode(FrequencyDistribution distribution)
    {
        // Builds a new distribution of distances below the mode, each weighted by its count, and
        // returns that distribution's median; with counts {2:1, 4:3} and mode 5 the distances are
        // 3 once and 1 three times, so the median is 1.
        long mode = distribution.getMode();
        FrequencyDistribution d = new FrequencyDistribution();
        // The raw cast assumes every element is a Long, and the mode value itself is left out.
        for (long l : (Set<Long>) (Set) distribution.elementSet())
        {
            if (l < mode)
            {
                d.add(mode - l, distribution.getCount(l));
            }
        }

        return d.getMedian();
    }

    public static double medianAbsoluteDeviationRightOfMode(FrequencyDistribution distribution)
    {
        // This mirrors the left-side method using only values above the mode, measured as l -
        // mode.
        long mode = distribution.getMode();
        FrequencyDistribution d = new FrequencyDistribution();
        for (long l : (Set<Long>) (Set) distribution.elementSet())
        {
            if (l > mode)
            {
                d.add(l - mode, distribution.getCount(l));
            }
        }

        return d.getMedian();
    }

}
