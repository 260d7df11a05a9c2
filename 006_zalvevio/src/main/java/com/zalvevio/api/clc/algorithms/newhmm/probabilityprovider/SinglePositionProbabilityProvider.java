/*
 * Scores and trains a one-position emission whose input at each position is a distribution over
 * values, read from a DistributionDataObject. The score mixes frequency with that distribution and
 * scales it by the inherited multiplier. Expectation-maximization runs expMaxClear, then expMaxAdd
 * for each position, then expMaxUpdate, which turns the summed posteriors into new frequencies.
 * setDataObject comes before scoring or training.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.DistributionDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.PosteriorDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.models.SingleFrequencyModel;

import java.util.Arrays;

public class SinglePositionProbabilityProvider extends AbstractProbabilityProvider implements PositionExpectationMaximizer {

  /**
   * Value probabilities taken from model.getFrequency(); expMaxUpdate overwrites its entries in
   * place.
   */
  protected double[] frequency;
  protected transient double[] expMaxCounts;
  private transient double[] probabilities = null;
  /**
   * When true, probabilities caches per-position scores, with NaN marking a position not yet
   * cached.
   */
  protected transient boolean saveProb = false;
  
	public SinglePositionProbabilityProvider(SingleFrequencyModel model) {
    super(model);
    frequency = model.getFrequency();
    expMaxCounts = model.getExpMaxCounts();
  }

  @Override
  public void setDataObject(SequentialDataObject dataObject) {
    super.setDataObject(dataObject);
    if(saveProb){
      probabilities = new double[dataObject.getLength()];
      Arrays.fill(probabilities, Double.NaN);
    }
  }
  
	public double calculateProbability(int position) {
	  double sum = 0;
	  
	  if(saveProb && !Double.isNaN(probabilities[position]))
	    sum = probabilities[position];
	  else {
      double[] dist = ((DistributionDataObject)dataObject).getDistribution(position);
  		for (int i = 0; i < frequency.length; i++)
  			sum += frequency[i]*dist[i];
	  }
		return sum*multiplier;
	}
	
	public double calculateProbability(int[] positions) {
	  // Only the first position is used, matching a getLength of 1.
	  return calculateProbability(positions[0]);
	}
	
	public double getZeroLengthProbability() {
	  return 0;
	}

	public double[] getFrequency(){
		return frequency;
	}

  @Override
  public int getLength() {
    return 1;
  }

  @Override
  public void expMaxClear() {
    Arrays.fill(expMaxCounts, 0.0);
  }

  @Override
  public void expMaxAdd(int[] positions, double weight) {
    expMaxAdd(positions[0], weight);
  }
  @Override
  public void expMaxAdd(int position, double weight) {
    // Adds the weighted posterior rather than the raw distribution, so counts follow how well each
    // value fits the current frequencies.
    double[] post = getPosterior(position);
    for(int i = 0; i < frequency.length; i++) {
      expMaxCounts[i] += weight*post[i];
    }
  }

  protected double[] getPosterior(int position) {
    double[] dist = ((DistributionDataObject)dataObject).getDistribution(position);
    double[] result = new double[dist.length];
    double sum = 0;
    for(int i = 0; i < frequency.length; i++) {
      sum += frequency[i]*dist[i];
    }
    // Example: frequency {0.25, 0.75} and dist {1, 1} give sum 1 and result {0.25, 0.75}; a sum of
    // 0 yields all zeros.
    if(sum == 0) // otherwise all posteriors will be NaN
      return result;
    for(int i = 0; i < frequency.length; i++) {
      result[i] = frequency[i]*dist[i]/sum;          
    }
    return result;
  }
  
  @Override
  public void expMaxUpdate() {
    double sum = 0;
    for(int i = 0; i < expMaxCounts.length ; i++) {
      sum += expMaxCounts[i];
    }
    // Example: counts {1, 3} give frequencies {0.25, 0.75}.
    if(sum == 0) {          // otherwise all frequencies will be NaN
      return;
    }
    for(int i = 0; i < expMaxCounts.length; i++) {
      frequency[i] = expMaxCounts[i]/sum;
    }
    // The frequencies have changed, so any cached scores are reset to NaN.
    if(saveProb)
      Arrays.fill(probabilities, Double.NaN);
  }

  @Override
  public void addPosteriorLabeling(int position, double weight) {
    addPosteriorLabeling(new int[]{position}, weight);
  }

  public void addPosteriorLabeling(int[] positions, double weight) {
    double[] post = getPosterior(positions[0]);
    for(int i = 0; i < frequency.length; i++) {
      post[i] *= weight;
    }
    ((PosteriorDataObject)dataObject).addPosterior(positions[0], post);
  }

	
}
