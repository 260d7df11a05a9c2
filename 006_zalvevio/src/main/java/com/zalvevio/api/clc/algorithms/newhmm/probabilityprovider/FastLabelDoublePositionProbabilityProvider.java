/*
 * Replaces the distribution arithmetic with direct lookups in the frequency matrix when the data
 * object carries an integer label per position. For each adjacent pair, an unlabeled side is
 * summed out, a labeled side selects a row or a column, and two labeled sides pick a single cell.
 * Training adds the matching frequency mass to expMaxCounts, or the full weight for a fully
 * labeled pair. The inherited expMaxUpdate then renormalizes those counts.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.LabelDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.models.DoubleFrequencyModel;

/**
 * The Fast label probability provider calculates the probabilities directly from the labels of the
 * data object, where a label of -1 means that the position is unlabeled.
 *
 */
public class FastLabelDoublePositionProbabilityProvider extends DoublePositionProbabilityProvider {
    private int[] labels;

    public FastLabelDoublePositionProbabilityProvider(DoubleFrequencyModel model) {
        super(model);
    }

    public void setDataObject(SequentialDataObject dataObject) {
        super.setDataObject(dataObject);
        // Labels are read once for each data object, which must implement LabelDataObject.
        labels = ((LabelDataObject) dataObject).getLabels();
    }

    public int getLength() {
        return 2;
    }

    public double calculateProbability(int position) {
        int label1 = labels[position];
        int label2 = labels[position+1];

        // With both sides unlabeled, the code returns the multiplier alone. This equals the sum of
        // the whole matrix whenever the frequencies sum to 1, as expMaxUpdate leaves them.
        if ((label1==-1) && (label2==-1)) {
            return multiplier;
        }
        if ((label1==-1) && (label2!=-1)) {
            // do the sum over i
            double sum = 0;
            // Sums the column selected by the second label. With column [0.1, 0.4] and multiplier
            // 1 this gives 0.5.
            for (int i=0 ; i<expMaxCounts.length ; i++) {
                sum += frequency[i][label2]*multiplier;
            }
            return sum;
        }
        if ((label1!=-1) && (label2==-1)) {
            // do the sum over j
            double sum = 0;
            // Sums the row selected by the first label, with the column count taken from the first
            // row of expMaxCounts.
            for (int i=0 ; i<expMaxCounts[0].length ; i++) {
                sum += frequency[label1][i]*multiplier;
            }
            return sum;
        }
        return frequency[label1][label2]*multiplier;
    }

    @Override
    public void expMaxAdd(int position, double weight) {
        int label1 = labels[position];
        int label2 = labels[position+1];

        // For an unlabeled pair, the current frequencies scaled by weight are added as expected
        // counts. In total this adds weight whenever the frequencies sum to 1.
        if ((label1==-1) && (label2==-1)) {
            for (int i=0 ; i<expMaxCounts.length ; i++) {
                for (int j=0 ; j<expMaxCounts[i].length ; j++) {
                    expMaxCounts[i][j] += frequency[i][j] * weight;
                }
            }
        } else if ((label1==-1) && (label2!=-1)) {
            // do the sum over i
            for (int i=0 ; i<expMaxCounts.length ; i++) {
                expMaxCounts[i][label2] += frequency[i][label2] * weight;
            }
        } else if ((label1!=-1) && (label2==-1)) {
            // do the sum over j
            for (int j=0 ; j<expMaxCounts[label1].length ; j++) {
                expMaxCounts[label1][j] += frequency[label1][j] * weight;
            }
        } else {
            // A fully labeled pair puts the whole weight on the observed cell.
            expMaxCounts[label1][label2] += weight;
        }
    }

    @Override
    public void addPosteriorLabeling(int position, double weight) {
        // Unlike calculateProbability and expMaxAdd, the pair here is position - 1 and position,
        // so position must be at least 1.
        int label1 = labels[position-1];
        int label2 = labels[position];

        double[][] post = new double[frequency.length][frequency[0].length];

        if ((label1==-1) && (label2==-1)) {
            for (int i=0 ; i<expMaxCounts.length ; i++) {
                for (int j=0 ; j<expMaxCounts[i].length ; j++) {
                    post[i][j] += frequency[i][j] * weight;
                }
            }
        } else if ((label1==-1) && (label2!=-1)) {
            // do the sum over i
            for (int i=0 ; i<expMaxCounts.length ; i++) {
                post[i][label2] += frequency[i][label2] * weight;
            }
        } else if ((label1!=-1) && (label2==-1)) {
            // do the sum over j
            for (int j=0 ; j<expMaxCounts[label1].length ; j++) {
                post[label1][j] += frequency[label1][j] * weight;
            }
        } else {
            post[label1][label2] = weight;
        }
    }



}
