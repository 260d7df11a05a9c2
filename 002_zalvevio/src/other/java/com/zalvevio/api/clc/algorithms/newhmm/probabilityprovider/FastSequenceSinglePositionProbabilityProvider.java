/*
 * Single-position counterpart that looks up frequency directly by the residue index at a position
 * of the cached sequence. When that index is not below the table length, it falls back to
 * SinglePositionProbabilityProvider's distribution dot product. setDataObject must be called
 * before scoring, and it requires a SequenceDataObject.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.DistributionDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequenceDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.models.SingleFrequencyModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public class FastSequenceSinglePositionProbabilityProvider extends SinglePositionProbabilityProvider implements PositionExpectationMaximizer {

    private transient Sequence sequence;

    public FastSequenceSinglePositionProbabilityProvider(SingleFrequencyModel model) {
        super(model);
    }

    @Override
    public void setDataObject(SequentialDataObject dataObject) {
        super.setDataObject(dataObject);
        this.sequence = ((SequenceDataObject)dataObject).getSequence();
    }

    /**
     * Example: residue index 2 with a table of length 4 returns frequency[2] times multiplier; an
     * index of 4 or more uses the parent.
     */
    public double calculateProbability(int position) {
        byte residue = sequence.getResidueIndexAt(position);
        if(residue < frequency.length) {
            return frequency[residue]*multiplier;
        } else {
            return super.calculateProbability(position);
        }
    }

    /**
     * For in-range residues, the stored distribution for the position is returned as the posterior
     * itself, not the frequency-weighted, normalized form that the parent computes.
     */
    protected double[] getPosterior(int position) {
        byte residue = sequence.getResidueIndexAt(position);
        if(residue < frequency.length) {
            return ((DistributionDataObject)dataObject).getDistribution(position);
        } else
            return super.getPosterior(position);
    }
}
