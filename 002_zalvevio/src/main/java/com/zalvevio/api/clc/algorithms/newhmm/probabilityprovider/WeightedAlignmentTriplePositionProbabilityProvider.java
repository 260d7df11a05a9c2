/*
 * Scores one alignment column against a three-dimensional frequency model by combining the
 * per-sequence values of a weighted alignment. setDataObject must run before calculateProbability,
 * because it caches the weighted data object and the alignment that the scoring reads. The model's
 * frequency table is read once, in the constructor. The int-array form of calculateProbability
 * returns NaN.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.WeightedAlignmentDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.models.TripleFrequencyModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

public class WeightedAlignmentTriplePositionProbabilityProvider extends AbstractProbabilityProvider {

    private double[][][] frequency;
    private WeightedAlignmentDataObject wDataObject;
    private Alignment al;

    public WeightedAlignmentTriplePositionProbabilityProvider(TripleFrequencyModel model) {
        super(model);
        this.frequency = model.getFrequency();
    }

    public void setDataObject(SequentialDataObject dataObject) {
        super.setDataObject(dataObject);
        // The cast throws ClassCastException unless the data object is a
        // WeightedAlignmentDataObject.
        this.wDataObject = (WeightedAlignmentDataObject) dataObject;
        this.al = wDataObject.getAlignment();
    }

    public int getLength() {
        return 3;
    }

    /**
     * Sums log(px) times the sequence weight over all sequences and returns exp of that sum, so
     * the result is the product of each px raised to its weight. A sequence whose px is zero and
     * whose weight is non-zero ends the call with 0.
     */
    public double calculateProbability(int pos){
        double prob = 0.0;
        double wsum = 0.0; // Sum of weights
        double wnongap = 0.0;
        for(int seq = 0; seq < al.getSequenceCount(); ++seq){
            // Get the distribution we observe in the i'th sequence
            byte symbol = al.getResidueIndexAt(seq, pos);
            double w = wDataObject.getWeight(seq);
            wsum += w;
            if(symbol >= 0 && symbol < frequency.length) wnongap += w;
            double[] dist = AlphabetTools.getDistribution(al.getSequence(seq).getAlphabet(), symbol);
            double px = 0.0;
            for(int s0 = 0; s0 < frequency.length; ++s0) {
               if(seq > 0 && dist[s0] == 0) continue;
            }
            if(px == 0){
               // This sequence is incompatible with the model
               // If weight is 0, then ignore it
               if(w != 0) return 0;
            }
            else{
               prob += Math.log(px) * w;
            }
        }
        double ind = 1.0*wsum/wnongap;
        double odds = Math.exp(prob * 1.0);
        return odds;
    }

    public double calculateProbability(int[] pos) {
        return Double.NaN;
    }
}
