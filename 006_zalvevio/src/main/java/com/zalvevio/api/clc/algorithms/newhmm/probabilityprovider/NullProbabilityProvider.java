/*
 * Describes a model that emits nothing. It has length zero, scores every position as 0 and the
 * empty stretch as 1.0, and ignores the multiplier, the data object and every
 * expectation-maximization and posterior call. getModel returns the NullModel it was built with.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;
import com.zalvevio.api.clc.algorithms.newhmm.models.NullModel;

public class NullProbabilityProvider implements ProbabilityProvider, PositionExpectationMaximizer {

	private NullModel model;

	public NullProbabilityProvider(NullModel model) {
    this.model = model;
  }
	
	/**
	 * Multiplying by 1.0 leaves a running product unchanged, unlike the 0 returned for each
	 * position.
	 */
	public double getZeroLengthProbability() {
	  return 1.0;
	}
	
  /**
   * Ignored, so scores stay 0 whatever multiplier is set.
   */
  public void setMultiplier(double multiplier) {
  }

  public double calculateProbability(int position) {
  	return 0;
  }
  
  public double calculateProbability(int[] positions) {
  	return 0;
  }

  @Override
  public void setDataObject(SequentialDataObject dataObject) {
  }

  @Override
  public int getLength() {
    return 0;
  }

  @Override
  public void expMaxClear() {    
  }

  @Override
  public void expMaxAdd(int position, double weight) {
  }

  @Override
  public void expMaxUpdate() {
  }

  @Override
  public void addPosteriorLabeling(int position, double weight) {
  }

  @Override
  public ModelDescription getModel() {
    return model;
  }

  @Override
  public void expMaxAdd(int[] positions, double weight) {
  }

  @Override
  public void addPosteriorLabeling(int[] positions, double weight) {
  }

}
