/*
 * Scores three positions jointly against a three-dimensional frequency table, using the
 * per-position symbol distributions of a DistributionDataObject, and re-estimates that table by
 * expectation maximization. An EM round runs expMaxClear, then expMaxAdd for each weighted
 * position triple, which adds the normalized posterior into expMaxCounts, then expMaxUpdate, which
 * normalizes the counts into frequency. When saveProb is set before setDataObject, a cube of NaN
 * entries is allocated as a probability cache, and expMaxUpdate resets it. addPosteriorLabeling
 * splits the same posterior into per-position marginals and hands them to a PosteriorDataObject.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.DistributionDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.GraphDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.PosteriorDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.models.TripleFrequencyModel;

import java.util.Arrays;

public class TriplePositionProbabilityProvider extends AbstractProbabilityProvider implements PositionExpectationMaximizer {

    /**
     * Expected counts taken from the model, filled by expMaxAdd and turned into frequencies by
     * expMaxUpdate; transient keeps the field out of Java serialization.
     */
    protected transient double[][][] expMaxCounts;
    protected double[][][] frequency;
    /**
     * Cache indexed by the three positions, where NaN marks an entry not yet known; it exists only
     * when saveProb was true at setDataObject.
     */
    private transient double[][][] probabilities = null;
    protected transient boolean saveProb = false;

    public TriplePositionProbabilityProvider(TripleFrequencyModel model) {
        super(model);

        this.frequency = model.getFrequency();
        this.expMaxCounts = model.getExpMaxCounts();
    }

    @Override
    public void setDataObject(SequentialDataObject dataObject) {
        super.setDataObject(dataObject);
        if (saveProb) {
            // The cube holds length cubed entries, so a data length of 1000 means 10^9 doubles.
            probabilities = new double[dataObject.getLength()][dataObject.getLength()][dataObject.getLength()];
            for (int i = 0; i < probabilities.length; i++)
                for (int j = 0; j < probabilities[i].length; j++)
                    Arrays.fill(probabilities[i][j], Double.NaN);
        }
    }

    @SuppressWarnings("unused")
    public int getLength() {
        return 3;
    }

    public double calculateProbability(int pos) {
        // Shorthand for three consecutive positions; pos + 2 must lie within the data length.
        return calculateProbability(new int[]{pos, pos + 1, pos + 2});
    }

    public double calculateProbability(int[] pos) {
        double p = 0.0;
        // A cached non-NaN entry is used as it is; otherwise the value is computed from the three
        // distributions.
        if (saveProb && !Double.isNaN(probabilities[pos[0]][pos[1]][pos[2]])) {
            p = probabilities[pos[0]][pos[1]][pos[2]];
        } else {
            double[] dist1 = ((DistributionDataObject) dataObject).getDistribution(pos[0]);
            double[] dist2 = ((DistributionDataObject) dataObject).getDistribution(pos[1]);
            double[] dist3 = ((DistributionDataObject) dataObject).getDistribution(pos[2]);
            for (int i = 0; i < frequency.length; i++) {
                for (int j = 0; j < frequency[i].length; j++) {
                    for (int k = 0; k < frequency[i][j].length; k++) {
                        // If each distribution puts all its mass on one symbol, say a, b and c,
                        // the sum reduces to frequency[a][b][c].
                        p += frequency[i][j][k] * dist1[i] * dist2[j] * dist3[k];
                    }
                }
            }

        }
        // The inherited multiplier scales the raw sum.
        return multiplier * p;
    }

    public double[][][] getFrequency() {
        return frequency;
    }

    /**
     * Returns the same triple sum with one map array used for all three positions. It returns 0
     * when the data object is not a GraphDataObject or gives a null map.
     */
    public double getZeroLengthProbability(int pos) {
        double p = 0.0;
        double[] map = dataObject instanceof GraphDataObject ? ((GraphDataObject) dataObject).getMapArray(pos) : null;
        if (dataObject instanceof GraphDataObject && map != null) {
            for (int i = 0; i < frequency.length; i++) {
                for (int j = 0; j < frequency[i].length; j++) {
                    for (int k = 0; k < frequency[i][j].length; k++) {
                        p += frequency[i][j][k] * map[i] * map[j] * map[k];
                    }
                }
            }
        }

        return p;
    }

    public void expMaxClear() {
        for (int i = 0; i < expMaxCounts.length; i++) {
            for (int j = 0; j < expMaxCounts[i].length; j++) {
                Arrays.fill(expMaxCounts[i][j], 0.0);
            }
        }
    }

    /**
     * Adds weight times the posterior of each symbol triple, so counts from many positions
     * accumulate until expMaxUpdate.
     */
    public void expMaxAdd(int pos, double weight) {
        double[][][] post = getPosterior(pos);
        for (int i = 0; i < frequency.length; i++) {
            for (int j = 0; j < frequency[i].length; j++) {
                for (int k = 0; k < frequency[i][j].length; k++) {
                    expMaxCounts[i][j][k] += weight * post[i][j][k];
                }
            }
        }
    }

    public void expMaxAdd(int[] pos, double weight) {
        double[][][] post = getPosterior(pos);
        for (int i = 0; i < frequency.length; i++) {
            for (int j = 0; j < frequency[i].length; j++) {
                for (int k = 0; k < frequency[i][j].length; k++) {
                    expMaxCounts[i][j][k] += weight * post[i][j][k];
                }
            }
        }
    }

    protected double[][][] getPosterior(int pos) {
        return getPosterior(new int[]{pos, pos + 1, pos + 2});
    }

    protected double[][][] getPosterior(int[] pos) {
        double[] dist1 = ((DistributionDataObject) dataObject).getDistribution(pos[0]);
        double[] dist2 = ((DistributionDataObject) dataObject).getDistribution(pos[1]);
        double[] dist3 = ((DistributionDataObject) dataObject).getDistribution(pos[2]);
        // post is sized by the distribution lengths but filled over the frequency dimensions, so
        // each distribution must be at least as long as the matching frequency dimension.
        double[][][] post = new double[dist1.length][dist2.length][dist3.length];
        double sum = 0.0;
        for (int i = 0; i < frequency.length; i++) {
            for (int j = 0; j < frequency[i].length; j++) {
                for (int k = 0; k < frequency[i][j].length; k++) {
                    sum += frequency[i][j][k] * dist1[i] * dist2[j] * dist3[k];
                }
            }
        }
        // With a zero total, the all-zero array is returned, so expMaxAdd adds nothing for that
        // triple.
        if (sum == 0) return post;
        for (int i = 0; i < frequency.length; i++) {
            for (int j = 0; j < frequency[i].length; j++) {
                for (int k = 0; k < frequency[i][j].length; k++) {
                    // Example: a uniform 2x2x2 table of 1/8 with distributions {1,0}, {1,0} and
                    // {0.5,0.5} gives sum 0.125, and a posterior of 0.5 at both [0][0][0] and
                    // [0][0][1].
                    post[i][j][k] = frequency[i][j][k] * dist1[i] * dist2[j] * dist3[k] / sum;
                }
            }
        }
        return post;
    }

    public void expMaxUpdate() {
        double sum = 0.0;
        for (int i = 0; i < expMaxCounts.length; i++) {
            for (int j = 0; j < expMaxCounts[i].length; j++) {
                for (int k = 0; k < expMaxCounts[i][j].length; k++) {
                    sum += expMaxCounts[i][j][k];
                }
            }
        }
        // All-zero counts leave frequency unchanged rather than dividing by zero.
        if (sum == 0) return;
        for (int i = 0; i < expMaxCounts.length; i++) {
            for (int j = 0; j < expMaxCounts[i].length; j++) {
                for (int k = 0; k < expMaxCounts[i][j].length; k++) {
                    // Writes into the array held in frequency, which then sums to 1 over all
                    // triples and is what later scoring reads.
                    frequency[i][j][k] = expMaxCounts[i][j][k] / sum;
                }
            }
        }
        // Cached values were computed with the old frequencies, so they are reset to NaN.
        if (saveProb) {
            for (int i = 0; i < probabilities.length; i++)
                for (int j = 0; j < probabilities[i].length; j++)
                    Arrays.fill(probabilities[i][j], Double.NaN);
        }
    }

    public void addPosteriorLabeling(int pos, double conf) {
        addPosteriorLabeling(new int[]{pos, pos + 1, pos + 2}, conf);
    }

    /**
     * Each marginal sums the posterior over the other two indices and scales it by conf. All three
     * arrays are sized by post.length, so the second and third index ranges must not exceed it.
     */
    public void addPosteriorLabeling(int[] pos, double conf) {
        double[][][] post = getPosterior(pos);
        double[] post1 = new double[post.length];
        double[] post2 = new double[post.length];
        double[] post3 = new double[post.length];
        for (int i = 0; i < frequency.length; i++) {
            for (int j = 0; j < frequency[i].length; j++) {
                for (int k = 0; k < frequency[i][j].length; k++) {
                    post1[i] += post[i][j][k] * conf;
                    post2[j] += post[i][j][k] * conf;
                    post3[k] += post[i][j][k] * conf;
                }
            }
        }
        ((PosteriorDataObject) dataObject).addPosterior(pos[0], post1);
        ((PosteriorDataObject) dataObject).addPosterior(pos[1], post2);
        ((PosteriorDataObject) dataObject).addPosterior(pos[2], post3);
    }


}
