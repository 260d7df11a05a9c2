/*
 * Scores and trains a two-position emission over a residue sequence. When both residue indices fit
 * inside the frequency table it uses a direct lookup; otherwise it falls back to the superclass's
 * distribution-based path. setDataObject must run first so that sequence is set, and each call
 * reads position and position+1.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.DistributionDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequenceDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.models.DoubleFrequencyModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public class FastSequenceDoublePositionProbabilityProvider extends DoublePositionProbabilityProvider implements PositionExpectationMaximizer {

  /**
   * Transient, so it is not serialized; setDataObject sets it again.
   */
  private transient Sequence sequence;
  
 public FastSequenceDoublePositionProbabilityProvider(
      DoubleFrequencyModel model) {
    super(model);
  }

 @Override
 public void setDataObject(SequentialDataObject dataObject) {
   super.setDataObject(dataObject);
	 sequence = ((SequenceDataObject)dataObject).getSequence();
 }

 @Override
 public double calculateProbability(int position) {
   byte i = sequence.getResidueIndexAt(position); 
   byte j = sequence.getResidueIndexAt(position+1);
   // If either index is at or past the table edge, the call defers to the superclass.
   if(i >= frequency.length || j >= frequency[0].length)
     return super.calculateProbability(position);
   
	 return frequency[i][j]*multiplier;
 }

 @Override
 protected double[][] getPosterior(int position) {
   byte i = sequence.getResidueIndexAt(position);
   byte j = sequence.getResidueIndexAt(position+1);
   double[][] post = new double[frequency.length][frequency[0].length];
   if(i >= frequency.length || j >= frequency[0].length)
     return super.getPosterior(position);
   // Fills post with the product of the two positions' distributions. Example: {0.5, 0.5} and {1,
   // 0} give post[a][0]=0.5 and post[a][1]=0 for each a.
   for(int a = 0; a < frequency.length; a++){
     for(int b = 0; b < frequency[a].length; b++) {
       post[a][b] = ((DistributionDataObject)dataObject).getDistribution(position)[a]*((DistributionDataObject)dataObject).getDistribution(position+1)[b]; 
     }
   }
   return post;
 }
  
}
