/*
 * Scores and trains a three-position frequency table against per-position integer labels instead
 * of sequence residues. setDataObject must run first, because it caches the label array that every
 * other method reads. In each window of three labels, a label of -1 leaves that slot open.
 * calculateProbability and expMaxAdd then sum over, or update, every table entry that matches the
 * labels that are set. The frequency table, the counts and the multiplier all come from the parent
 * class.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.LabelDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.models.TripleFrequencyModel;

public class FastLabelTriplePositionProbabilityProvider extends TriplePositionProbabilityProvider {

    /**
     * Label for each sequence position, taken from the LabelDataObject; -1 marks an unlabeled
     * position, and any other value is used directly as a table index.
     */
    private int[] labels;

    public FastLabelTriplePositionProbabilityProvider(TripleFrequencyModel model) {
        super(model);
    }

    public void setDataObject(SequentialDataObject dataObject) {
        super.setDataObject(dataObject);
        // The cast requires the data object to be a LabelDataObject; any other type throws
        // ClassCastException here.
        this.labels = ((LabelDataObject)dataObject).getLabels();
    }

    /**
     * A window spans three positions, matching the three labels that each call reads.
     */
    public int getLength() {
        return 3;
    }

    /**
     * Returns the table probability for the window starting at position, scaled by multiplier,
     * summing over every value an unlabeled slot could take. For example, labels (-1, 2, -1) give
     * multiplier times the sum of frequency[i][2][j] over all i and j. position+2 must lie inside
     * the label array. Loop bounds are read from expMaxCounts, so it must have the same shape as
     * frequency.
     */
    public double calculateProbability(int position) {
        int l0 = labels[position];
        int l1 = labels[position+1];
        int l2 = labels[position+2];

        // See if we know the exact probability to look up (-1 means no label)
        if(l0 == -1 && l1 == -1 && l2 == -1)
            return multiplier;
        // Each remaining branch pins the labeled slots and sums over the open ones; this one sums
        // frequency[i][j][l2] over all i and j.
        if(l0 == -1 && l1 == -1 && l2 != -1)
        {
            double prob = 0;
            for(int i=0; i<expMaxCounts.length; i++)
                for(int j=0; j<expMaxCounts[i].length; j++)
                    prob += frequency[i][j][l2]*multiplier;
            return prob;
        }
        if(l0 == -1 && l1 != -1 && l2 == -1)
        {
            double prob = 0;
            for(int i=0; i<expMaxCounts.length; i++)
                for(int j=0; j<expMaxCounts[i][l1].length; j++)
                    prob += frequency[i][l1][j]*multiplier;
            return prob;
        }
        if(l0 != -1 && l1 == -1 && l2 == -1)
        {
            double prob = 0;
            for(int i=0; i<expMaxCounts[l0].length; i++)
                for(int j=0; j<expMaxCounts[l0][i].length; j++)
                    prob += frequency[l0][i][j]*multiplier;
            return prob;
        }
        if(l0 != -1 && l1 != -1 && l2 == -1)
        {
            double prob = 0;
            for(int i=0; i<expMaxCounts[l0][l1].length; i++)
                prob += frequency[l0][l1][i]*multiplier;
            return prob;
        }
        if(l0 != -1 && l1 == -1 && l2 != -1)
        {
            double prob = 0;
            for(int i=0; i<expMaxCounts[l0].length; i++)
                prob += frequency[l0][i][l2]*multiplier;
            return prob;
        }
        if(l0 == -1 && l1 != -1 && l2 != -1)
        {
            double prob = 0;
            for(int i=0; i<expMaxCounts.length; i++)
                prob += frequency[i][l1][l2]*multiplier;
            return prob;
        }
        // Reached only when all three labels are set, which selects a single table entry.
        return frequency[l0][l1][l2]*multiplier;
    }

    /**
     * Adds factor times the matching table entries into expMaxCounts, using the same label pattern
     * as calculateProbability: each -1 slot spreads the update over all its values, and each set
     * label pins it. With labels (1, -1, 3) and factor 0.5, every expMaxCounts[1][i][3] grows by
     * 0.5 times frequency[1][i][3]. The eight label patterns are disjoint, so exactly one update
     * applies per call.
     */
    public void expMaxAdd(int position, double factor) {
        int l0 = labels[position];
        int l1 = labels[position+1];
        int l2 = labels[position+2];

        // With every label missing, the whole table is weighted into the counts.
        if(l0 == -1 && l1 == -1 && l2 == -1)
        {
            for(int i=0; i<expMaxCounts.length; i++)
                for(int j=0; j<expMaxCounts[i].length; j++)
                    for(int k=0; k<expMaxCounts[i][j].length; k++)
                        expMaxCounts[i][j][k] += frequency[i][j][k]*factor;
        }
        if(l0 == -1 && l1 == -1 && l2 != -1)
        {
            for(int i=0; i<expMaxCounts.length; i++)
                for(int j=0; j<expMaxCounts[i].length; j++)
                    expMaxCounts[i][j][l2] += frequency[i][j][l2]*factor;
        }
        if(l0 == -1 && l1 != -1 && l2 == -1)
        {
            for(int i=0; i<expMaxCounts.length; i++)
                for(int j=0; j<expMaxCounts[i][l1].length; j++)
                    expMaxCounts[i][l1][j] += frequency[i][l1][j]*factor;
        }
        if(l0 != -1 && l1 == -1 && l2 == -1)
        {
            for(int i=0; i<expMaxCounts[l0].length; i++)
                for(int j=0; j<expMaxCounts[l0][i].length; j++)
                    expMaxCounts[l0][i][j] += frequency[l0][i][j]*factor;
        }
        if(l0 != -1 && l1 != -1 && l2 == -1)
        {
            for(int i=0; i<expMaxCounts[l0][l1].length; i++)
                expMaxCounts[l0][l1][i] += frequency[l0][l1][i]*factor;
        }
        if(l0 != -1 && l1 == -1 && l2 != -1)
        {
            for(int i=0; i<expMaxCounts[l0].length; i++)
                expMaxCounts[l0][i][l2] += frequency[l0][i][l2]*factor;
        }
        if(l0 == -1 && l1 != -1 && l2 != -1)
        {
            for(int i=0; i<expMaxCounts.length; i++)
                expMaxCounts[i][l1][l2] += frequency[i][l1][l2]*factor;
        }
        else if(l0 != -1 && l1 != -1 && l2 != -1)
            expMaxCounts[l0][l1][l2] += frequency[l0][l1][l2]*factor;
    }

    /**
     * Unlike the other methods, this window ends at position and reads labels position-2 through
     * position, so position must be at least 2. It fills a local table shaped like frequency with
     * factor-weighted entries, following the same label pattern as expMaxAdd.
     */
    public void addPosteriorLabeling(int position, double factor) {
        int l0 = labels[position-2];
        int l1 = labels[position-1];
        int l2 = labels[position];

        // The zero-filled table takes its sizes from the first row, so frequency needs at least
        // one entry in each dimension.
        double[][][] post = new double[frequency.length][frequency[0].length][frequency[0][0].length];
        if(l0 == -1 && l1 == -1 && l2 == -1)
        {
            for(int i=0; i<expMaxCounts.length; i++)
                for(int j=0; j<expMaxCounts[i].length; j++)
                    for(int k=0; k<expMaxCounts[i][j].length; k++)
                        post[i][j][k] += frequency[i][j][k]*factor;
        }
        if(l0 == -1 && l1 == -1 && l2 != -1)
        {
            for(int i=0; i<expMaxCounts.length; i++)
                for(int j=0; j<expMaxCounts[i].length; j++)
                    post[i][j][l2] += frequency[i][j][l2]*factor;
        }
        if(l0 == -1 && l1 != -1 && l2 == -1)
        {
            for(int i=0; i<expMaxCounts.length; i++)
                for(int j=0; j<expMaxCounts[i][l1].length; j++)
                    post[i][l1][j] += frequency[i][l1][j]*factor;
        }
        if(l0 != -1 && l1 == -1 && l2 == -1)
        {
            for(int i=0; i<expMaxCounts[l0].length; i++)
                for(int j=0; j<expMaxCounts[l0][i].length; j++)
                    post[l0][i][j] += frequency[l0][i][j]*factor;
        }
        if(l0 != -1 && l1 != -1 && l2 == -1)
        {
            for(int i=0; i<expMaxCounts[l0][l1].length; i++)
                post[l0][l1][i] += frequency[l0][l1][i]*factor;
        }
        if(l0 != -1 && l1 == -1 && l2 != -1)
        {
            for(int i=0; i<expMaxCounts[l0].length; i++)
                post[l0][i][l2] += frequency[l0][i][l2]*factor;
        }
        if(l0 == -1 && l1 != -1 && l2 != -1)
        {
            for(int i=0; i<expMaxCounts.length; i++)
                post[i][l1][l2] += frequency[i][l1][l2]*factor;
        }
        else if(l0 != -1 && l1 != -1 && l2 != -1)
            post[l0][l1][l2] += frequency[l0][l1][l2]*factor;
    }

}
