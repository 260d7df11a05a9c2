/*
 * Speeds up a two-position provider when the data object carries a residue sequence: the residue
 * indices read from the sequence pick a frequency cell directly. Any window with an index outside
 * the table falls back to the parent's distribution-based calculation. setDataObject must run
 * first so that the sequence is cached. The data object must be a SequenceDataObject, and
 * getPosterior also casts it to DistributionDataObject.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.DistributionDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequenceDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.models.DoubleFrequencyModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public class FastSequenceDoublePositionProbabilityProvider extends DoublePositionProbabilityProvider implements PositionExpectationMaximizer {

    private transient Sequence sequence;

    public FastSequenceDoublePositionProbabilityProvider(DoubleFrequencyModel model) {
        super(model);
    }

    @Override
    public void setDataObject(SequentialDataObject dataObject) {
        super.setDataObject(dataObject);
        this.sequence = ((SequenceDataObject)dataObject).getSequence();
    }

    /**
     * Example: residues with indices 0 and 3 give frequency[0][3] times multiplier.
     */
    public double calculateProbability(int position) {
        byte b1 = sequence.getResidueIndexAt(position);
        byte b2 = sequence.getResidueIndexAt(position+1);
        if(b1 < frequency.length && b2 < frequency[0].length) {
            return frequency[b1][b2]*multiplier;
        } else {
            return super.calculateProbability(position);
        }
    }

    /**
     * For in-range residues, each posterior cell [i][j] is the product of distribution entry i at
     * position and entry j at position+1, with no frequency weighting; out-of-range residues defer
     * to the parent.
     */
    protected double[][] getPosterior(int position) {
        byte b1 = sequence.getResidueIndexAt(position);
        byte b2 = sequence.getResidueIndexAt(position+1);
        double[][] posterior = new double[frequency.length][frequency[0].length];
        if(b1 < frequency.length && b2 < frequency[0].length) {
            for(int i=0; i<frequency.length; i++)
                for(int j=0; j<frequency[i].length; j++)
                    posterior[i][j] = ((DistributionDataObject)dataObject).getDistribution(position)[i]*((DistributionDataObject)dataObject).getDistribution(position+1)[j];
            return posterior;
        } else
            return super.getPosterior(position);

    }
}
