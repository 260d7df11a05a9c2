/*
 * Scores one alignment column against a single-position symbol frequency model, weighting each
 * aligned sequence. For each sequence, the observed symbol is turned into a distribution over the
 * alphabet and matched against the model frequencies to give px. The weighted log values are then
 * summed and exponentiated. setDataObject must be called first to cache the weighted data object
 * and its alignment.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.WeightedAlignmentDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.models.SingleFrequencyModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

public class WeightedAlignmentSinglePositionProbabilityProvider extends AbstractProbabilityProvider {

    private double[] frequency;
    private WeightedAlignmentDataObject wDataObject;
    private Alignment al;

    public WeightedAlignmentSinglePositionProbabilityProvider(SingleFrequencyModel model) {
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

    public double calculateProbability(int pos){
        double prob = 0.0;
        double wsum = 0.0; // Sum of weights
        double wnongap = 0.0;
        for(int i = 0; i < al.getSequenceCount(); ++i){
            // Get the distribution we observe in the i'th sequence
            byte symbol = al.getResidueIndexAt(i, pos);
            double w = wDataObject.getWeight(i);
            wsum += w;
            if(symbol >= 0 && symbol < frequency.length) wnongap += w;
            double[] dist = AlphabetTools.getDistribution(al.getSequence(i).getAlphabet(), symbol);
            // Calculate Sum_x [ P(x_i) * P(A_i | x_i) ] for this sequence
            double px = 0.0;
            for(int s = 0; s < frequency.length; ++s) {
               // Sequences after the first give symbols absent from their observed distribution
               // 0.001 of the model frequency. For example, with frequency {0.5, 0.5} and
               // distribution {1, 0}, px is 0.5 for the first sequence and 0.5005 for later ones.
               if(i > 0 && dist[s] == 0) px += 0.001*frequency[s];
               else px += dist[s] * frequency[s];
            }
            if(px == 0){
               // This sequence is incompatible with the model
               // If weight is 0, then ignore it
               if(w != 0) return 0;
            }
            else{
               // Weights 2 and 1 with px 0.5 and 0.25 give 2 ln 0.5 + ln 0.25 = ln 0.0625, so the
               // returned odds are 0.0625.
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

    @SuppressWarnings("unused")
    public int getLength() {
        return 1;
    }

}
