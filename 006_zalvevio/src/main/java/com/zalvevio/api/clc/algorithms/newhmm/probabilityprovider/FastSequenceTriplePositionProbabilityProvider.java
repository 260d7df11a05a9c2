/*
 * Scores and trains a three-position emission over a residue sequence. When all three residue
 * indices fit inside the frequency table, the score is a single lookup; otherwise the superclass's
 * distribution-based path is used. setDataObject must run first to set sequence from a
 * SequenceDataObject. Each call reads position through position+2, so position must be at most the
 * sequence length minus three.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.DistributionDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequenceDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.models.TripleFrequencyModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public class FastSequenceTriplePositionProbabilityProvider extends TriplePositionProbabilityProvider implements PositionExpectationMaximizer {

  /**
   * Transient, so it is not serialized; setDataObject sets it again.
   */
  private transient Sequence sequence;
  
  public FastSequenceTriplePositionProbabilityProvider(TripleFrequencyModel model) {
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
    byte k = sequence.getResidueIndexAt(position+2);
    // Bounds are checked against frequency[0] and frequency[0][0], so every slice is taken to
    // share those sizes.
    if(i >= frequency.length || j >= frequency[0].length || k >= frequency[0][0].length)
      return super.calculateProbability(position);
	  return frequency[i][j][k]*multiplier;
  }

  @Override
  protected double[][][] getPosterior(int position) {
    byte i = sequence.getResidueIndexAt(position);
    byte j = sequence.getResidueIndexAt(position+1);
    byte k = sequence.getResidueIndexAt(position+2);
    double[][][] post = new double[frequency.length][frequency[0].length][frequency[0][0].length];
    if(i >= frequency.length || j >= frequency[0].length || k >= frequency[0][0].length)
      return super.getPosterior(position);
    // Fills post with the product of the three positions' distributions. Example: {1, 0}, {0.5,
    // 0.5} and {1, 0} give post[0][b][0]=0.5 for each b and zero elsewhere.
    for(int a = 0; a < frequency.length; a++){
      for(int b = 0; b < frequency[a].length; b++) {
        for(int c = 0; c < frequency[a][b].length; c++) {
          post[a][b][c] = ((DistributionDataObject)dataObject).getDistribution(position)[a]*
              ((DistributionDataObject)dataObject).getDistribution(position+1)[b]*
              ((DistributionDataObject)dataObject).getDistribution(position+2)[c]; 
        }
      }
    }
    return post;
  }
}
