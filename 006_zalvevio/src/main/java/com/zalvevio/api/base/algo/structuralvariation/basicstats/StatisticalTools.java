/*
 * Derives lower and upper count cutoffs from Poisson or binomial distributions, tail p-values, and
 * median distances from the mode of a frequency distribution. The Poisson cutoff delegates to a
 * private search that walks outward from the mean, while the binomial cutoff scans the whole trial
 * range; no state is shared between calls.
 */
package com.zalvevio.api.base.algo.structuralvariation.basicstats;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.DoubleInt;

import java.util.Set;

import org.apache.commons.math3.distribution.BinomialDistribution;
import org.apache.commons.math3.distribution.IntegerDistribution;
import org.apache.commons.math3.distribution.PoissonDistribution;

public class StatisticalTools {
    private StatisticalTools(){
        
    }
    
    public static DoubleInt calculateMinAndMaxCutoffPoisson(PoissonDistribution dis, double cutOff){
        return calculateMinAndMaxCutoffMean(dis, cutOff, dis.getMean());
    }
    
    public static DoubleInt calculateMinAndMaxCutoffBinomial(BinomialDistribution dis, double cutOff){
        //linear search
        int min=0;
        int max = dis.getNumberOfTrials();      
       // Scans up from 0, so min ends at the last i whose CDF is still <= cutOff; if P(X<=0)
       // already exceeds cutOff, min stays 0.
       for (int i = 0; i < dis.getNumberOfTrials() && dis.cumulativeProbability(i) <= cutOff; i++) {
            min=i;
            
        }
       final double cutOffRightEnd = 1-cutOff;
       // Scans down from n while the CDF stays >= 1-cutOff; since P(X<=n) is 1, max is at most n.
       for (int i = dis.getNumberOfTrials(); i >=0 && dis.cumulativeProbability(i) >= cutOffRightEnd; i--) {
            max=i;
            
        }
        
        return new DoubleInt(min, max);
    }
    
    
    private static DoubleInt calculateMinAndMaxCutoffMean(IntegerDistribution dis, double cutOff, double mean) {

        
        int cutoffMin = 0;
        int cutoffMax = 0;
        
        int i = (int)mean;
        double pValue;
        
        
        // Position 0 is never tested, so if no CDF below the mean drops under cutOff, cutoffMin
        // stays 0.
        for (; i > 0; i--) {
            pValue = dis.cumulativeProbability(i);  
            if( pValue < cutOff ){
                cutoffMin = i;
                break;
            }
        }
        
        // The upper search is capped at 10000 steps past the mean; if no tail probability drops
        // under cutOff by then, cutoffMax stays 0.
        int index = (int) mean + 10000;
        for (i = (int)mean; i < index; i++) {
            pValue = 1- dis.cumulativeProbability(i);
            if( pValue < cutOff ){
                cutoffMax = i;
                break;
            }
        }
        
        return new DoubleInt(cutoffMin, cutoffMax);
    }

    public static double getPValue(PoissonDistribution dis, int value) {

        final double prob = dis.cumulativeProbability(value);
        // Below the mean the lower tail P(X<=value) is used; otherwise 1-P(X<=value), which is
        // P(X>value) and excludes value itself.
        return 
                (value < dis.getMean())? 
                prob : 
                1 - prob;

    }
    
    public static double getPValue(BinomialDistribution dis, int value) {
        
        final double prob = dis.cumulativeProbability(value);
        final double mean = dis.getNumberOfTrials() * dis.getProbabilityOfSuccess();

        return
                (value < mean) ?
                prob :
                1 - prob;

    }
    
    public static double medianAbsoluteDeviationLeftOfMode(final FrequencyDistribution fd) {
        final long mode = fd.getMode();

        final FrequencyDistribution result = new FrequencyDistribution();

        // Values equal to the mode are skipped; e.g. mode 10, value 8 with count 3 and value 9
        // with count 1 give distances 2,2,2,1, whose median is 2.
        for (long value : fd.elementSet()) {
            if (value < mode) {
                result.add(mode - value, fd.getCount(value));
            }
        }
        return result.getMedian();
    }
    
    public static double medianAbsoluteDeviationRightOfMode(final FrequencyDistribution fd) {
        final long mode = fd.getMode();

        final FrequencyDistribution result = new FrequencyDistribution();

        for (long value : fd.elementSet()) {
            if (value > mode) {
                result.add(value - mode, fd.getCount(value));
            }
        }
        return result.getMedian();
    }
}
