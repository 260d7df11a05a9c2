/*
 * Derives lower and upper count cutoffs, and p-values, for a signature finder's per-position
 * counts, using one of two models chosen through a static factory. The Poisson model builds one
 * distribution from the finder's average and returns the same cutoff at every position. The
 * binomial model builds one distribution per value seen in a second finder, and at query time
 * picks one by that finder's value at the position. Both constructors set succes, and callers read
 * isSucces to learn whether a cutoff could be computed.
 */
package com.zalvevio.api.base.algo.structuralvariation.signaturefinders;

import com.zalvevio.api.base.algo.structuralvariation.basicstats.StatisticalTools;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.CreateMap;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.math3.distribution.BinomialDistribution;
import org.apache.commons.math3.distribution.PoissonDistribution;
import org.slf4j.Logger;

/**
 * get cutoffs based on a signature finder and the average cutoff it self.
 */

public abstract class CutOffCalculator {
    private final static Logger LOGGER =  ClcLogger.getLogger(ClcLogger.Core,"CutOffCalculator");
     /**
      * False when no cutoff could be computed; each constructor sets it once.
      */
     protected boolean succes;
     public boolean isSucces(){return succes;}
     abstract public DoubleInt getCutOff(int position);
     abstract public double getPValue(int value,int position);
    /**
     * Null unless a subclass overrides it; only the Poisson model does.
     */
    public String getMinCutoffString(){return null;}
    public String getMaxCutoffString(){return null;}
    public abstract String getName();

    public static CutOffCalculator createPoissonCutoffs(SignatureFinder sc, double significance){
        return new CutOffCalculatorPoison(sc, significance);
    }

    /**
     * calculator supplies the counted events and length the per-position trial counts; getCutOff
     * and getPValue later read length at each queried position.
     */
    public static CutOffCalculator createBinomialCutoff(SignatureFinder calculator, SignatureFinder length, double significance){
        return new CutOffCalculatorBinomial(calculator,length,significance);
    }

    private static class CutOffCalculatorBinomial extends CutOffCalculator{
        final private SignatureFinder sfc;
        final private Map<Integer,DoubleInt> cutoff;
        final private Map<Integer,BinomialDistribution> dist;
        private CutOffCalculatorBinomial(SignatureFinder calculator, SignatureFinder length, double significance) {
            // Set before the early return so lookups still work when nothing was computed; in that
            // case both maps stay empty.
            sfc = length;
            dist = CreateMap.of();
            cutoff = CreateMap.of();
            // With no counted matches there is nothing to estimate a probability from.
            if(calculator.getCountUsed()==0){
                succes=false;
                return;
            }
            FrequencyDistribution ofLength = calculator.getFrequencyDistribution();
            FrequencyDistribution ofPosition = length.getFrequencyDistribution();
            if(!ofLength.isEmpty() && !ofPosition.isEmpty()) {
                // Example: sums of 50 and 1000 give P = 0.05, so a position where length's value
                // is 20 is tested against Binomial(20, 0.05).
                double P = ofLength.getSum() / (double) ofPosition.getSum(); 
                // one distribution and cutoff per observed value
                Iterator<FrequencyDistribution.Entry> it = ofPosition.iterator();                
                while(it.hasNext()){
                    FrequencyDistribution.Entry p = it.next();
                    int k = p.getElement().intValue();
                    BinomialDistribution bd= new BinomialDistribution(k,P); 
                    DoubleInt curCutOff = StatisticalTools.calculateMinAndMaxCutoffBinomial(bd, significance);
                    dist.put(k,bd);
                    cutoff.put(k,curCutOff);
                }
                succes=true;
            } else {
                succes=false;
            }
        }

        public DoubleInt getCutOff(int position) {
            // A value of k that was never seen in the constructor has no entry in the map.
            int k = sfc.getValue(position);
            return cutoff.get(k);
        }
        /**
         * get p value of the value at the given position
         */
        @Override
        public double getPValue(int value, int position) {
            int k = sfc.getValue(position);
            BinomialDistribution bd= dist.get(k);
            // More successes than trials breaks the binomial model; this is only logged, and the
            // p-value is still computed.
            if(value > k){
                LOGGER.error("Statistical assumptions failed at postion: "+position);
            }
            return StatisticalTools.getPValue(bd,value);
        }
        @Override
        public String getName() {
            return "Bionomial";
        }
    }
    
    private static class CutOffCalculatorPoison extends CutOffCalculator{
        final private DoubleInt cutoff;
        private PoissonDistribution distribution;

        /**
         * distribution starts as null and is set only inside calcCuttof, once the average is known
         * to be positive.
         */
        private CutOffCalculatorPoison(SignatureFinder sc, double significance) {
            distribution = null;
            cutoff = calcCuttof(sc, significance);
            succes = cutoff != null;
        }
        private DoubleInt calcCuttof(SignatureFinder sc, double significance) {
            double expected = sc.getAverage();
            // NaN and non-positive averages both return null, which makes succes false.
            if(Double.isNaN(expected)){
                return null;
            }
            if(expected<=0){
                return null;
            }
            distribution = new PoissonDistribution(expected);
            DoubleInt result = StatisticalTools.calculateMinAndMaxCutoffPoisson(distribution, significance);
            // An upper cutoff of 0 is treated as no usable cutoff; distribution is already set by
            // this point, so getPValue still works in that case.
            if(result.n2==0){
                return null;
            }
            return result;
        }
        /**
         * Every position gets the same cutoff; position is ignored.
         */
        public DoubleInt getCutOff(int position) {
            return cutoff;
        }

        @Override
        public double getPValue(int value, int position) {
            // Reached only when the average was NaN or non-positive.
            if(distribution==null){
                throw new IllegalStateException("Distribution could not be calculated, so we can't calculate p value"); 
            }
        return StatisticalTools.getPValue(distribution,value);
        }
        @Override
        public String getMinCutoffString() {
            return ""+cutoff.n1;
        }
        @Override
        public String getMaxCutoffString() {
            return ""+cutoff.n2;//high coverage
        }
        @Override
        public String getName() {
            return "Poison";
        }
    }



}
