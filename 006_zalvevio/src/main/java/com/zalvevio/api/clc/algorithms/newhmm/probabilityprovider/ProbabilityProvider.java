/*
 * Contract for per-position emission scores: set a data object, then score one position or a
 * group; getLength gives the number of positions each score consumes.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;

public interface ProbabilityProvider {

	double calculateProbability(int position);
	double calculateProbability(int[] positions);
	void setDataObject(SequentialDataObject dataObject);
  int getLength();
  void setMultiplier(double multiplier);
  ModelDescription getModel();	
}
