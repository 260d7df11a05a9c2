/*
 * Variant of the pair scorer driven by integer labels from a LabelDataObject instead of
 * distributions. A label of -1 leaves that position open, so its state is summed over, while any
 * other label fixes the state index into frequency. Scoring and count collection look at positions
 * pos and pos + 1. The labels array is refreshed on every setDataObject.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.LabelDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.models.DoubleFrequencyModel;

public class FastLabelDoublePositionProbabilityProvider extends DoublePositionProbabilityProvider {
    /**
     * Per-position state labels, with -1 for an open position; set by setDataObject and read at
     * pos and pos + 1.
     */
    private int[] labels;

    public FastLabelDoublePositionProbabilityProvider(DoubleFrequencyModel model) {
        super(model);
    }

    @Override
    public void setDataObject(SequentialDataObject dataObject) {
        super.setDataObject(dataObject);
        labels = ((LabelDataObject)dataObject).getLabels();
    }

    @Override
    public double calculateProbability(int pos) {
        // For example, frequency {{0.1,0.2},{0.3,0.4}} with k = -1 and l = 1 gives (0.2 + 0.4)
        // times the multiplier. When both labels are open, the multiplier alone is returned.
        int k = labels[pos];
        int l = labels[pos + 1];
        if (k == -1 && l == -1) {
            return multiplier;
        } else if (k == -1 && l != -1) {
            double sum = 0.;
            // Sums column l over every first state.
            for (int i = 0; i < expMaxCounts.length; i++) {
                sum += frequency[i][l] * multiplier;
            }
            return sum;
        } else if (k != -1 && l == -1) {
            double sum = 0.;
            for (int i = 0; i < expMaxCounts[0].length; i++) {
                sum += frequency[k][i] * multiplier;
            }
            return sum;
        } else {
            return frequency[k][l] * multiplier;
        }
    }

    @Override
    public void expMaxAdd(int pos, double weight) {
        int k = labels[pos];
        int l = labels[pos + 1];
        // An open position spreads the weight over the states in proportion to frequency, while
        // two fixed labels give the whole weight to one cell.
        if (k == -1 && l == -1) {
            for (int i = 0; i < expMaxCounts.length; i++) {
                for (int j = 0; j < expMaxCounts[i].length; j++) {
                    expMaxCounts[i][j] += frequency[i][j] * weight;
                }
            }
        } else if (k == -1 && l != -1) {
            for (int i = 0; i < expMaxCounts.length; i++) {
                expMaxCounts[i][l] += frequency[i][l] * weight;
            }
        } else if (k != -1 && l == -1) {
            for (int i = 0; i < expMaxCounts[k].length; i++) {
                expMaxCounts[k][i] += frequency[k][i] * weight;
            }
        } else {
            expMaxCounts[k][l] += weight;
        }
    }

    @Override
    public void addPosteriorLabeling(int pos, double weight) {
        int k = labels[pos - 1];
        int l = labels[pos];
        double[][] posterior = new double[frequency.length][frequency[0].length];
        if (k == -1 && l == -1) {
            for (int i = 0; i < expMaxCounts.length; i++) {
                for (int j = 0; j < expMaxCounts[i].length; j++) {
                    posterior[i][j] += frequency[i][j] * weight;
                }
            }
        } else if (k == -1 && l != -1) {
            for (int i = 0; i < expMaxCounts.length; i++) {
                posterior[i][l] += frequency[i][l] * weight;
            }
        } else if (k != -1 && l == -1) {
            for (int i = 0; i < expMaxCounts[k].length; i++) {
                posterior[k][i] += frequency[k][i] * weight;
            }
        } else {
            posterior[k][l] = weight;
        }
    }

    public int getLength() {
        return 2;
    }
}
