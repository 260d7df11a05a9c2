/*
 * Scores a pair of adjacent positions against a frequency matrix over two class sets. Each
 * position carries a distribution over classes, and the score is the sum over i and j of
 * frequency[i][j] times both distribution entries, times the multiplier. Training adds each pair's
 * normalized joint posterior, times a weight, to expMaxCounts, and expMaxUpdate renormalizes those
 * counts into the frequency matrix. Posterior labeling splits the joint posterior into
 * per-position marginals that are written back to the data object. An optional cache indexed by
 * position pair is reset to NaN for each new data object and after each update.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.DistributionDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.PosteriorDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.models.DoubleFrequencyModel;

import java.util.Arrays;

public class DoublePositionProbabilityProvider extends AbstractProbabilityProvider implements PositionExpectationMaximizer {

    protected double[][] frequency;
    protected transient double[][] expMaxCounts;
    private transient double[][] probabilities = null;
    /**
     * False unless a subclass sets it. When true, setDataObject allocates the cache as a square
     * table with one row and one column per position.
     */
    protected transient boolean saveProb = false;

    public DoublePositionProbabilityProvider(DoubleFrequencyModel model) {

        super(model);

        frequency = model.getFrequency();
        expMaxCounts = model.getExpMaxCounts();
    }

    public void setDataObject(SequentialDataObject dataObject) {
        super.setDataObject(dataObject);
        if (saveProb) {
            // The cache grows with the square of the sequence length: 1000 positions need a
            // million doubles.
            probabilities = new double[dataObject.getLength()][dataObject.getLength()];
            for (int i=0 ; i<probabilities.length ; i++) {
                Arrays.fill(probabilities[i],Double.NaN);
            }
        }
    }

    public double calculateProbability(int position) {
        // A single position means the pair that starts there, so position 4 scores positions 4 and
        // 5. The caller must keep position + 1 inside the data.
        return calculateProbability(new int[]{position, position + 1});
    }

    public double calculateProbability(int[] positions) {
        double sum = 0;
        // A cached cell is used only when it is not NaN, since NaN marks a cell that is not
        // filled.
        if ((saveProb) && (!Double.isNaN(probabilities[positions[0]][positions[1]]))) {
            sum = probabilities[positions[0]][positions[1]];
        } else {
            double[] dist1 = ((DistributionDataObject) dataObject).getDistribution(positions[0]);
            double[] dist2 = ((DistributionDataObject) dataObject).getDistribution(positions[1]);
            for (int i = 0; i < frequency.length; i++) {
                for (int j = 0; j < frequency[i].length; j++) {
                    // Example with two classes, frequency [[0.4,0.1],[0.1,0.4]], dist1 [1,0] and
                    // dist2 [0.5,0.5]: sum = 0.4*0.5 + 0.1*0.5 = 0.25.
                    sum += frequency[i][j] * dist1[i] * dist2[j];
                }
            }
        }
        return sum * multiplier;
    }

    public double[][] getFrequency() {
        return frequency;
    }

    public int getLength() {
        return 2;
    }

    public void expMaxClear() {
        for (int i = 0; i < expMaxCounts.length; i++) {
            Arrays.fill(expMaxCounts[i], 0);
        }
    }

    public void expMaxAdd(int position, double weight) {
        double[][] post = getPosterior(position);

        for (int i = 0; i < frequency.length; i++) {
            for (int j = 0; j < frequency[i].length; j++) {
                expMaxCounts[i][j] += weight * post[i][j];
            }
        }
    }

    public void expMaxAdd(int[] positions, double weight) {
        double[][] post = getPosterior(positions);

        for (int i = 0; i < frequency.length; i++) {
            for (int j = 0; j < frequency[i].length; j++) {
                expMaxCounts[i][j] += weight * post[i][j];
            }
        }
    }


    protected double[][] getPosterior(int position) {
        return getPosterior(new int[]{position, position + 1});
    }

    protected double[][] getPosterior(int[] positions) {
        double[] dist1 = ((DistributionDataObject) dataObject).getDistribution(positions[0]);
        double[] dist2 = ((DistributionDataObject) dataObject).getDistribution(positions[1]);

        double[][] result = new double[dist1.length][dist2.length];
        double sum = 0;

        for (int i = 0; i < frequency.length; i++) {
            for (int j = 0; j < frequency[i].length; j++) {
                sum += frequency[i][j] * dist1[i] * dist2[j];
            }
        }

        // A zero total would divide by zero, so an all-zero matrix is returned and the pair adds
        // nothing to the counts.
        if (sum == 0) {
            return result;
        }

        // Dividing by the total makes the entries sum to 1, so each expMaxAdd call adds exactly
        // weight to the counts overall.
        for (int i = 0; i < frequency.length; i++) {
            for (int j = 0; j < frequency[i].length; j++) {
                result[i][j] = frequency[i][j] * dist1[i] * dist2[j] / sum;
            }
        }

        return result;
    }

    public void expMaxUpdate() {
        double sum = 0;
        for (int i = 0; i < expMaxCounts.length; i++) {
            for (int j = 0; j < expMaxCounts[i].length; j++) {
                sum += expMaxCounts[i][j];
            }
        }

        // With no counts collected, the old frequencies are kept rather than turned into NaN by
        // dividing by zero.
        if (sum == 0) {
            return;
        }

        for (int i = 0; i < expMaxCounts.length; i++) {
            for (int j = 0; j < expMaxCounts[i].length; j++) {
                // Counts 3, 1, 0, 4 give frequencies 0.375, 0.125, 0, 0.5.
                frequency[i][j] = expMaxCounts[i][j]/sum;
            }
        }

        // The frequencies have changed, so every cached pair probability is marked unfilled again.
        if (saveProb) {
            for (int i=0 ; i<probabilities.length ; i++) {
                Arrays.fill(probabilities[i],Double.NaN);
            }
        }
    }

    public void addPosteriorLabeling(int position, double weight) {
        addPosteriorLabeling(new int[]{position,position+1},weight);
    }

    public void addPosteriorLabeling(int[] positions, double weight) {
        double[][] simPost = getPosterior(positions);
        double[] post1 = new double[simPost.length];
        double[] post2 = new double[simPost.length];

        // Row sums give the first position's marginal and column sums give the second's, each
        // scaled by weight.
        for (int i = 0; i < frequency.length; i++) {
            for (int j = 0; j < frequency[i].length; j++) {
                post1[i] += simPost[i][j]*weight;
                post2[j] += simPost[i][j]*weight;
            }
        }

        ((PosteriorDataObject) dataObject).addPosterior(positions[0], post1);
        ((PosteriorDataObject) dataObject).addPosterior(positions[1], post2);
    }

}
