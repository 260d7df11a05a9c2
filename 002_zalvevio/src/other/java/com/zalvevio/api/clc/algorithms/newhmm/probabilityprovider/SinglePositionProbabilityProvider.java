/*
 * Scores one position by taking the dot product of a frequency vector with the per-position
 * distribution from a DistributionDataObject, scaled by the inherited multiplier. It re-estimates
 * that vector by expectation maximization: expMaxClear, then expMaxAdd for each weighted position,
 * then expMaxUpdate, which normalizes the accumulated counts into frequency. addPosteriorLabeling
 * writes the same normalized posterior that feeds the counts to a PosteriorDataObject. An optional
 * per-position cache, enabled by saveProb, is reset on each new data object and after each update.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.DistributionDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.GraphDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.PosteriorDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.models.SingleFrequencyModel;

import java.util.Arrays;

public class SinglePositionProbabilityProvider extends AbstractProbabilityProvider implements PositionExpectationMaximizer {
    /**
     * Probability of each symbol, taken from the model at construction and overwritten in place by
     * expMaxUpdate.
     */
    protected double[] frequency;
    /**
     * Running expected count for each symbol, indexed like frequency and filled by expMaxAdd.
     */
    protected transient double[] expMaxCounts;
    /**
     * Per-position cache of unscaled probabilities, where NaN means not cached; it is allocated
     * only in setDataObject, and only when saveProb is already true.
     */
    private transient double[] probabilities = null;
    protected transient boolean saveProb = false;

    public SinglePositionProbabilityProvider(SingleFrequencyModel model) {
        super(model);
        frequency = model.getFrequency();
        expMaxCounts = model.getExpMaxCounts();
    }

    @Override
    public void setDataObject(SequentialDataObject dataObject) {
        super.setDataObject(dataObject);
        if(saveProb){
            probabilities = new double[dataObject.getLength()];
            Arrays.fill(probabilities, Double.NaN);
        }
    }


    /**
     * Example: frequency {0.3, 0.7} with distribution {1, 0} gives 0.3 times multiplier. A cached
     * value, when present, replaces the dot product and is still scaled by multiplier. The
     * distribution must be at least as long as frequency.
     */
    public double calculateProbability(int position)
    {
        double ret = 0;
        if(saveProb && !Double.isNaN(probabilities[position])){
            ret = probabilities[position];
        }
        else{
            double[] obj = ((DistributionDataObject)dataObject).getDistribution(position);

            for(int j = 0; j < frequency.length; j++)
                ret += frequency[j]*obj[j];

        }
        return ret*multiplier;
    }

    public double calculateProbability(int[] positions) {
        return calculateProbability(positions[0]);
    }

    /**
     * Without a position the zero-length probability is 0; the positional overload below can be
     * non-zero on graph data.
     */
    public double getZeroLengthProbability() {
        return 0;
    }

    @Override
    public double getZeroLengthProbability(int position) {
        // Dot product of frequency with the graph's map array at position; it is 0 for non-graph
        // data objects or when the map array is null.
        double ret = 0;
        double [] mapArray = dataObject instanceof GraphDataObject ? ((GraphDataObject)dataObject).getMapArray(position) : null;

        if(mapArray!=null){

            for(int j = 0; j < frequency.length; j++)
                ret += frequency[j]*mapArray[j];
        }
        return ret;
    }

    public double[] getFrequency(){
        return frequency;
    }

    public int getLength(){
        return 1;
    }

    public void expMaxClear(){
        Arrays.fill(expMaxCounts, 0);
    }

    public void expMaxAdd(int[] modelIndices, double weight) {
        expMaxAdd(modelIndices[0], weight);
    }

    /**
     * Adds weight times the normalized posterior at modelIndex into the counts, so each call adds
     * weight in total unless the posterior is all zero.
     */
    public void expMaxAdd(int modelIndex, double weight)
    {

        double[] post = getPosterior(modelIndex);
        for(int j = 0; j < frequency.length; j++)
            expMaxCounts[j] += post[j]*weight;
    }

    /**
     * The posterior for symbol j is frequency[j]*distribution[j] divided by the sum of those
     * products over j. Example: frequency {0.5, 0.5} and distribution {1, 0.2} sum to 0.6, giving
     * {0.833, 0.167}. When the sum is 0, an all-zero array is returned, which also avoids dividing
     * by zero.
     */
    protected double[] getPosterior(int modelIndex) {
        double[] downstream = ((DistributionDataObject)dataObject).getDistribution(modelIndex);
        double[] posterior = new double[downstream.length];
        double posteriorSum = 0;
        for(int j = 0; j < frequency.length; j++)
            posteriorSum += frequency[j]*downstream[j];
        if(posteriorSum==0)
            return posterior;
        for(int j = 0; j < frequency.length; j++)
            posterior[j] = frequency[j]*downstream[j]/posteriorSum;
        return posterior;
    }

    /**
     * Normalizes the counts into frequency, so counts {2, 6} become {0.25, 0.75}. When every count
     * is zero, frequency and the cache are left untouched.
     */
    public void expMaxUpdate(){

        double sum = 0;
        for(int i = 0; i < expMaxCounts.length; i++)
            sum += expMaxCounts[i];

        if(sum==0)
            return;

        for(int i = 0; i < expMaxCounts.length; i++)
            frequency[i] = expMaxCounts[i]/sum;

        if(saveProb){
            Arrays.fill(probabilities, Double.NaN);
        }
    }

    public void addPosteriorLabeling(int index, double weight){
        addPosteriorLabeling(new int[]{index}, weight);
    }

    public void addPosteriorLabeling(int[] indices, double weight) {
        // The posterior is scaled by weight before it is handed to the data object, which must be
        // a PosteriorDataObject.
        double[] posterior = getPosterior(indices[0]);
        for(int j = 0; j < frequency.length; j++)
            posterior[j] *= weight;
        ((PosteriorDataObject)dataObject).addPosterior(indices[0], posterior);
    }
}
