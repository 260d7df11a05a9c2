/*
 * Scores and trains a one-position emission from integer labels instead of a residue distribution:
 * each position carries one label index into frequency, and -1 marks an unlabelled position.
 * setDataObject must run first, since it fills labels from a LabelDataObject, and
 * calculateProbability, expMaxAdd and addPosteriorLabeling then read labels[position].
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.LabelDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.PosteriorDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.models.SingleFrequencyModel;

public class FastLabelSinglePositionProbabilityProvider extends SinglePositionProbabilityProvider {

  /**
   * Label index per position, taken from the LabelDataObject; -1 means unlabelled.
   */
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
  public int getLength() {
    return 1;
  }
  
  @Override
  public double calculateProbability(int position) {
    int label = labels[position];
    // An unlabelled position returns the bare multiplier without summing frequency. Example:
    // frequency {0.2, 0.8}, multiplier 2 and label 1 give 1.6.
    if(label == -1)
      return multiplier;
    return multiplier*frequency[label];
  }
  
  @Override
  public void expMaxAdd(int position, double weight) {
    int label = labels[position];
    if(label == -1) {
      for(int i = 0; i < expMaxCounts.length; i++) {
        expMaxCounts[i] += frequency[i]*weight;
      }
    } else {
      expMaxCounts[label] += weight; 
    }
  }
  
  public void addPosteriorLabeling(int position, double weight) {
    int label = labels[position];
    double[] post = new double[frequency.length];
    if(label == -1){
      for(int i = 0; i < frequency.length; i++) {
        post[i] = frequency[i]*weight;
      }
    } else {
      post[label] = weight;
    }
    ((PosteriorDataObject)dataObject).addPosterior(position, post);
  }
  
}
