/*
 * Single-position scorer that reads integer labels from a LabelDataObject. A label of -1 means any
 * state, while any other label picks one entry of frequency. Scoring, count collection and
 * posterior labelling each use only the label at pos, and labelling also needs the data object to
 * be a PosteriorDataObject.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.LabelDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.PosteriorDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.models.SingleFrequencyModel;

public class FastLabelSinglePositionProbabilityProvider extends SinglePositionProbabilityProvider {
    private int[] labels;

    public FastLabelSinglePositionProbabilityProvider(SingleFrequencyModel model) {
        super(model);

    }

    @Override
    public void setDataObject(SequentialDataObject dataObject) {
        super.setDataObject(dataObject);
        labels = ((LabelDataObject)dataObject).getLabels();
    }

    @Override
    public double calculateProbability(int pos) {
        int k = labels[pos];
        if (k == -1) {
            // An open label returns the multiplier without looking at frequency.
            return multiplier;
        } else {
            return frequency[k] * multiplier;
        }
    }

    @Override
    public void expMaxAdd(int pos, double weight) {
        int k = labels[pos];

        if (k == -1) {
            for (int i = 0; i < expMaxCounts.length; i++) {
                expMaxCounts[i] += frequency[i] * weight;
            }
        } else {
            this.expMaxCounts[k] += weight;
        }
    }

    @Override
    public void addPosteriorLabeling(int pos, double weight) {
        int k = labels[pos];
        // For example, frequency {0.7, 0.3} with weight 2 gives {1.4, 0.6} for an open label and
        // {0, 2} for label 1.
        double[] d = new double[frequency.length];

        if (k == -1) {
            for (int i = 0; i < frequency.length; i++) {
                d[i] = frequency[i] * weight;
            }
        } else {
            d[k] = weight;
        }
        ((PosteriorDataObject)dataObject).addPosterior(pos, d);
    }

    public int getLength() {
        return 1;
    }

}
