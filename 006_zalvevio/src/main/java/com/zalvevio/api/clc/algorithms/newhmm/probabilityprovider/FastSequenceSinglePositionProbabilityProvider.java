/*
 * Scores and trains a one-position emission over a residue sequence. A residue whose index lies
 * inside frequency is looked up directly, and any other falls back to the superclass's mixture
 * over the data object's distribution. setDataObject must run first to load sequence from a
 * SequenceDataObject.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.DistributionDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequenceDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.models.SingleFrequencyModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public class FastSequenceSinglePositionProbabilityProvider extends SinglePositionProbabilityProvider implements PositionExpectationMaximizer {

  /**
   * Transient, so it is not serialized; setDataObject sets it again.
   */
  private transient Sequence sequence;
  
	public FastSequenceSinglePositionProbabilityProvider(SingleFrequencyModel model) {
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
	  if(i < frequency.length)
	    return frequency[i]*multiplier;
	  else
	    return super.calculateProbability(position);
  }
	

  @Override
  protected double[] getPosterior(int position) {
    byte i = sequence.getResidueIndexAt(position);
    // For an in-range residue, the posterior is the data object's distribution at that position,
    // without weighting by frequency.
    if(i < frequency.length)
      return ((DistributionDataObject)dataObject).getDistribution(position);
    else
      return super.getPosterior(position);
  }
	
	
}
