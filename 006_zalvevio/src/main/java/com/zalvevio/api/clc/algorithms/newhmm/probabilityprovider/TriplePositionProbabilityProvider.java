/*
 * Scores a run of three sequence positions under a joint frequency table over three symbols, and
 * re-estimates that table by expectation maximization. A triple's probability sums
 * frequency[i][j][k] times the three per-position symbol distributions taken from the data object,
 * scaled by the inherited multiplier. getPosterior normalizes those same products into a joint
 * posterior, which feeds both the expectation-maximization counts and the per-position posterior
 * labels. Training runs expMaxClear, then expMaxAdd for each observed triple, then expMaxUpdate,
 * which rewrites frequency from the counts. An optional cache indexed by the three positions is
 * reset to NaN when the data object changes and after each update.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.DistributionDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.PosteriorDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.models.TripleFrequencyModel;

import java.util.Arrays;

public class TriplePositionProbabilityProvider extends AbstractProbabilityProvider implements PositionExpectationMaximizer {
    protected double[][][] frequency;
    /**
     * Weighted posterior mass per symbol triple, summed between expMaxClear and expMaxUpdate; it
     * must have at least the shape of frequency, since expMaxAdd indexes it with frequency's
     * bounds.
     */
    protected transient double[][][] expMaxCounts;

    // Cached probabilities per position triple; NaN marks an entry that is not known
    private transient double[][][] probabilities = null;
    /**
     * Must be set before setDataObject, because only that call allocates the cache, while
     * calculateProbability and expMaxUpdate read probabilities without a null check whenever this
     * flag is true.
     */
    protected transient boolean saveProb = false;

    public TriplePositionProbabilityProvider(final TripleFrequencyModel model) {
        super(model);
        this.frequency = model.getFrequency();
        this.expMaxCounts = model.getExpMaxCounts();
    }

    @Override
    public void setDataObject(final SequentialDataObject dataObject) {
        super.setDataObject(dataObject);
        if (saveProb) {
            // The cache holds length cubed doubles, so a sequence of 1000 positions needs 10^9
            // entries.
            probabilities = new double[dataObject.getLength()][dataObject.getLength()][dataObject.getLength()];
            for (int i = 0; i < probabilities.length; i++)
                for (int j = 0; j < probabilities[i].length; j++)
                    Arrays.fill(probabilities[i][j], Double.NaN);
        }
    }

    @Override
    public double calculateProbability(final int position) {
        // The positions are consecutive, so position + 2 must still be a valid index into the data
        // object.
        return calculateProbability(new int[]{position, position + 1, position + 2});
    }

    @Override
    public double calculateProbability(final int[] positions) {
        double sum = 0;
        // A non-NaN entry is used as stored; otherwise the sum is recomputed from the three
        // distributions, and either way the result is multiplied by multiplier.
        if (saveProb && !Double.isNaN(probabilities[positions[0]][positions[1]][positions[2]])) {
            sum = probabilities[positions[0]][positions[1]][positions[2]];
        } else {
            // The data object must be a DistributionDataObject here, or the cast throws
            // ClassCastException.
            double[] dist1 = ((DistributionDataObject) dataObject).getDistribution(positions[0]);
            double[] dist2 = ((DistributionDataObject) dataObject).getDistribution(positions[1]);
            double[] dist3 = ((DistributionDataObject) dataObject).getDistribution(positions[2]);
            for (int i = 0; i < frequency.length; i++)
                for (int j = 0; j < frequency[i].length; j++)
                    for (int k = 0; k < frequency[i][j].length; k++) {
                        sum += frequency[i][j][k] * dist1[i] * dist2[j] * dist3[k];
                    }
        }
        return sum * multiplier;
    }


    public double[][][] getFrequency() {
        return frequency;
    }

    @Override
    public int getLength() {
        // Number of positions one evaluation spans.
        return 3;
    }


    @Override
    public void expMaxClear() {
        // Clearing before each round of expMaxAdd calls keeps counts from earlier rounds out of
        // the next update.
        for (int i = 0; i < expMaxCounts.length; i++)
            for (int j = 0; j < expMaxCounts[i].length; j++)
                Arrays.fill(expMaxCounts[i][j], 0);
    }

    @Override
    public void expMaxAdd(final int position, final double weight) {
        // Each call adds weight times the triple's joint posterior, so the counts grow by exactly
        // weight unless that posterior is all zero.
        double[][][] post = getPosterior(position);
        for (int i = 0; i < frequency.length; i++)
            for (int j = 0; j < frequency[i].length; j++)
                for (int k = 0; k < frequency[i][j].length; k++)
                    expMaxCounts[i][j][k] += weight * post[i][j][k];
    }

    @Override
    public void expMaxAdd(final int[] positions, final double weight) {
        double[][][] post = getPosterior(positions);
        for (int i = 0; i < frequency.length; i++)
            for (int j = 0; j < frequency[i].length; j++)
                for (int k = 0; k < frequency[i][j].length; k++)
                    expMaxCounts[i][j][k] += weight * post[i][j][k];
    }

    protected double[][][] getPosterior(int position) {
        return getPosterior(new int[]{position, position + 1, position + 2});
    }

    protected double[][][] getPosterior(int[] positions) {
        double[] dist1 = ((DistributionDataObject) dataObject).getDistribution(positions[0]);
        double[] dist2 = ((DistributionDataObject) dataObject).getDistribution(positions[1]);
        double[] dist3 = ((DistributionDataObject) dataObject).getDistribution(positions[2]);
        double[][][] result = new double[dist1.length][dist2.length][dist3.length];
        double sum = 0;
        for (int i = 0; i < frequency.length; i++)
            for (int j = 0; j < frequency[i].length; j++)
                for (int k = 0; k < frequency[i][j].length; k++)
                    sum += frequency[i][j][k] * dist1[i] * dist2[j] * dist3[k];
        // If every product is zero the triple is impossible under the current table; an all-zero
        // posterior is returned instead of dividing by zero, so such a triple adds nothing to
        // counts or labels.
        if (sum == 0)
            return result;
        // With dist1 = {1, 0}, dist2 = {0, 1} and dist3 = {1, 0}, only frequency[0][1][0]
        // contributes, so sum equals it and result[0][1][0] becomes 1 with every other entry 0.
        for (int i = 0; i < frequency.length; i++)
            for (int j = 0; j < frequency[i].length; j++)
                for (int k = 0; k < frequency[i][j].length; k++)
                    result[i][j][k] = frequency[i][j][k] * dist1[i] * dist2[j] * dist3[k] / sum;
        return result;

    }

    @Override
    public void expMaxUpdate() {
        double sum = 0;
        for (int i = 0; i < expMaxCounts.length; i++)
            for (int j = 0; j < expMaxCounts[i].length; j++)
                for (int k = 0; k < expMaxCounts[i][j].length; k++)
                    sum += expMaxCounts[i][j][k];
        // With no counts the table is left unchanged rather than divided by zero.
        if (sum == 0)
            return;
        // Dividing by the grand total makes the new entries sum to 1; counts of 3 and 1 in two
        // cells become 0.75 and 0.25.
        for (int i = 0; i < expMaxCounts.length; i++)
            for (int j = 0; j < expMaxCounts[i].length; j++)
                for (int k = 0; k < expMaxCounts[i][j].length; k++)
                    frequency[i][j][k] = expMaxCounts[i][j][k] / sum;
        // Cached values came from the old table, so every entry is marked unknown again.
        if (saveProb)
            for (int i = 0; i < probabilities.length; i++)
                for (int j = 0; j < probabilities[i].length; j++)
                    Arrays.fill(probabilities[i][j], Double.NaN);

    }


    @Override
    public void addPosteriorLabeling(int position, double weight) {
        addPosteriorLabeling(new int[]{position, position + 1, position + 2}, weight);
    }


    @Override
    public void addPosteriorLabeling(int[] position, double weight) {
        // Marginalizes the joint posterior onto each of the three positions, scaled by weight;
        // mass 0.7 at [0][1][0] and 0.3 at [1][1][1] with weight 2 gives post1 = {1.4, 0.6}, post2
        // = {0, 2} and post3 = {1.4, 0.6}.
        double[][][] simPost = getPosterior(position);
        // All three arrays take the first dimension's size, so the three symbol alphabets must be
        // the same size.
        double[] post1 = new double[simPost.length];
        double[] post2 = new double[simPost.length];
        double[] post3 = new double[simPost.length];
        for (int i = 0; i < frequency.length; i++)
            for (int j = 0; j < frequency[i].length; j++)
                for (int k = 0; k < frequency[i][j].length; k++) {
                    post1[i] += simPost[i][j][k] * weight;
                    post2[j] += simPost[i][j][k] * weight;
                    post3[k] += simPost[i][j][k] * weight;
                }
        ((PosteriorDataObject) dataObject).addPosterior(position[0], post1);
        ((PosteriorDataObject) dataObject).addPosterior(position[1], post2);
        ((PosteriorDataObject) dataObject).addPosterior(position[2], post3);
    }


}
