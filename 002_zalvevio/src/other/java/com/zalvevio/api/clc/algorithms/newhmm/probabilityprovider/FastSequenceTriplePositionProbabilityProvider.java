/*
 * Three-position version of the sequence shortcut: the residue indices at position, position+1 and
 * position+2 address one cell of the frequency table. Windows where any index reaches past its
 * dimension fall back to the parent's calculation. setDataObject caches the sequence and must
 * precede scoring. The data object must be a SequenceDataObject, and getPosterior also treats it
 * as a DistributionDataObject.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.DistributionDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequenceDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.models.TripleFrequencyModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public class FastSequenceTriplePositionProbabilityProvider extends TriplePositionProbabilityProvider implements PositionExpectationMaximizer {

    private transient Sequence sequence;

    public FastSequenceTriplePositionProbabilityProvider(TripleFrequencyModel model) {
        super(model);
    }

    @Override
    public void setDataObject(SequentialDataObject dataObject) {
        super.setDataObject(dataObject);
        this.sequence = ((SequenceDataObject)dataObject).getSequence();
    }

    /**
     * The three indices are checked against frequency.length, frequency[0].length and
     * frequency[0][0].length, so the table is taken to be rectangular. Example: indices (1, 0, 2)
     * return frequency[1][0][2] times multiplier.
     */
    public double calculateProbability(int position) {
        byte b1 = sequence.getResidueIndexAt(position);
        byte b2 = sequence.getResidueIndexAt(position+1);
        byte b3 = sequence.getResidueIndexAt(position+2);
        if(b1 < frequency.length && b2 < frequency[0].length && b3 < frequency[0][0].length) {
            return frequency[b1][b2][b3]*multiplier;
        } else {
            return super.calculateProbability(position);
        }
    }

    /**
     * In range, each posterior cell [i][j][k] is the product of distribution entries i, j and k at
     * the three positions, and the distributions are fetched again for every cell.
     */
    protected double[][][] getPosterior(int position) {
        byte b1 = sequence.getResidueIndexAt(position);
        byte b2 = sequence.getResidueIndexAt(position+1);
        byte b3 = sequence.getResidueIndexAt(position+2);
        double[][][] posterior = new double[frequency.length][frequency[0].length][frequency[0][0].length];
        if(b1 < frequency.length && b2 < frequency[0].length && b3 < frequency[0][0].length) {
            for(int i=0; i<frequency.length; i++)
                for(int j=0; j<frequency[i].length; j++)
                    for(int k=0; k<frequency[i][j].length; k++)
                        posterior[i][j][k] = ((DistributionDataObject)dataObject).getDistribution(position)[i]*((DistributionDataObject)dataObject).getDistribution(position+1)[j]*((DistributionDataObject)dataObject).getDistribution(position+2)[k];
            return posterior;
        } else  {
            return super.getPosterior(position);
        }
    }
}
