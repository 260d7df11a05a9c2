package com.zalvevio.api.clc.algorithms.newhmm.models;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.LastResidueDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.ExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.OverallExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.AbstractProbabilityCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.PathInformation;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.ProbabilityCalculator;

import java.util.List;

/**
 * Mixes sub-calculators by the per-position last-residue distribution. The data object must be a
 * LastResidueDataObject whose distribution has at least as many entries as there are calculators.
 */
public class DependentProbabilityCalculator extends AbstractProbabilityCalculator
  implements PositionExpectationMaximizer, OverallExpectationMaximizer
{
  private ProbabilityCalculator[] calculators;
  
  public DependentProbabilityCalculator(ProbabilityCalculator[] calculators)
  {
    this.calculators = calculators;
  }
  
  /**
   * Sets the data object to work on its elements.
   */
  public void setDataObject(SequentialDataObject seq)
  {
    // The base class is set first, then every sub-calculator gets the same data object.
    super.setDataObject(seq);
    try
    {
      for (int i = 0; i < calculators.length; i++)
        calculators[i].setDataObject(seq);
    }
    catch (Exception bioex)
    {
      throw bioex;
    }
  }
  
  /** 
   * Viterbi is not supported by this calculator; always returns 0.
   */
  public int getBestPath(List<PathInformation> gammas, int position)
  {
    // Viterbi decoding is not supported by this calculator, so it always returns 0.
    return 0;
  }
  
  /** 
   * Viterbi is not supported by this calculator; always returns 0.
   */
  public double calculateViterbiProbability(int position)
  {
    return 0;
  }
  
  /** 
   * Sets the probability (from some other place). 
   * Convenience method which is useful when separating the
   * cobmination of states (the control of the flow) from the
   * calculating of the probability of single states.
   */
  public void setProbabilityViterbi(int position, double probability)
  {
    super.setProbabilityViterbi(position, probability);
  }
  
  public void initializeForward(int firstPosition1)
  {
    // The base class is initialized first, then each sub-calculator starts at the same position.
    super.initializeForward(firstPosition1);
    try
    {
      for (int i = 0; i < calculators.length; i++)
        calculators[i].initializeForward(firstPosition1);
    }
    catch (Exception bioex)
    {
      throw bioex;
    }
  }	
  
  /**
   * The contribution from this state for
   * the first position (firstPosition). <br>
   * Probably for most calculations:<br>
   * f1(firstPosition) = a1(firstPosition) * b1(firstPosition);
   */
  public double calculateProbabilityForward(int position)
  {
    // The forward value is a plain sum over sub-calculators. The weighting is applied when values
    // are set, in setProbabilityForward.
    checkCalculateForward(position);
    double acc = 0;
    try
    {
      for (int i = 0; i < this.calculators.length; i++)
        acc += this.calculators[i].calculateProbabilityForward(position);
    }
    catch (Exception bioex)
    {
      throw bioex;
    }
    return acc;
  }
  
  public void setProbabilityForward(int position, double probability)
  {
    super.setProbabilityForward(position, probability);
    // The incoming value is split by the distribution. With probability 0.8 and distribution
    // {0.25, 0.75}, the sub-calculators receive 0.2 and 0.6.
    double[] distribution = getLastResidueDistribution(position);
    try
    {
      for (int i = 0; i < calculators.length; i++)
        calculators[i].setProbabilityForward(position, probability * distribution[i]);
    }
    catch (Exception bioex)
    {
      throw bioex;
    }
  }
  
  /**
   * The contribution to the previous state from this state for
   * the last position (lastPosition). <br>
   * bi(i) = beta(i)(0)
   */
  public void initializeBackward(int lastPosition1)
  {
    super.initializeBackward(lastPosition1);
    try
    {
      for (int i = 0; i < calculators.length; i++)
        calculators[i].initializeBackward(lastPosition1);
    }
    catch (Exception bioex)
    {
      throw bioex;
    }
  }
  
  /**
   * The contribution from this state for
   * the position lastPosition. <br>
   * probabilityBackward(lastPosition) = bi(lastPosition);
   */
  public double calculateProbabilityBackward(int position)
  {
    checkCalculateBackward(position);
    double acc= 0;
    // The backward value is a weighted sum. Sub-values 0.4 and 0.2 with distribution {0.25, 0.75}
    // give 0.1 + 0.15 = 0.25.
    double[] distribution = getLastResidueDistribution(position);
    try
    {
      for (int i = 0; i < calculators.length; i++)
        acc += calculators[i].calculateProbabilityBackward(position) * distribution[i];
    }
    catch (Exception bioex)
    {
      throw bioex;
    }
    return acc;
  }
  
  
  
  public void setProbabilityBackward(int position, double probability)
  {
    super.setProbabilityBackward(position, probability);
    try
    {
      // Unlike the forward direction, the backward value is passed unscaled to every
      // sub-calculator.
      for (int i = 0; i < calculators.length; i++)
        calculators[i].setProbabilityBackward(position, probability);
    }
    catch (Exception bioex)
    {
      throw bioex;
    }
  }
  
  
  private double[] getLastResidueDistribution(int position)
  {
    // Throws ClassCastException if the data object is not a LastResidueDataObject.
    LastResidueDataObject llo = (LastResidueDataObject) dataObject;
    return llo.getLastResidueDistribution(position);
  }
  
  // =================================================================================
  // PositionExpectationMaximizer
  // =================================================================================
  
  public void expMaxAdd(int position, double contribution)
  {
    // Sub-calculators that are not PositionExpectationMaximizers are skipped. The others get the
    // contribution scaled by their distribution entry.
    double[] distribution = getLastResidueDistribution(position);
    int length = calculators.length;
    try
    {
      for (int i = 0; i < length; i++)
      {
        ProbabilityCalculator pc = calculators[i];
        if (pc instanceof PositionExpectationMaximizer)
        {
          PositionExpectationMaximizer pem = (PositionExpectationMaximizer) pc;
          pem.expMaxAdd(position, contribution * distribution[i]);
        }
      }
    }
    catch (IllegalArgumentException lce)
    {
      throw lce;
    }
  }
  
  public void addPosteriorLabeling(int position, double contribution)
  {
    double[] distribution = getLastResidueDistribution(position);
    int length = calculators.length;
    try
    {
      for (int i = 0; i < length; i++)
      {
        ProbabilityCalculator pc = calculators[i];
        if (pc instanceof PositionExpectationMaximizer)
        {
          PositionExpectationMaximizer pem = (PositionExpectationMaximizer) pc;
          pem.addPosteriorLabeling(position, contribution * distribution[i]);
        }
      }
    }
    catch (IllegalArgumentException lce)
    {
      throw lce;
    }
  }
  
  /**
   * Forces the model probabilities and weight to be estimated from scratch.
   */
  public void expMaxClear()
  {
    int length = calculators.length;
    try
    {
      for (int i = 0; i < length; i++)
      {
        ProbabilityCalculator pc = calculators[i];
        // Only sub-calculators that implement ExpectationMaximizer are cleared; the others keep
        // their state.
        if (pc instanceof ExpectationMaximizer)
          ((ExpectationMaximizer)pc).expMaxClear();
      }
    }
    catch (IllegalArgumentException lce)
    {
      throw lce;
    }
  }
  
  /**
   * Updates the parameters (probabilities) of the model based on
   * the values given to previous calls to expMaxClear, expMaxAdd and
   * addPosteriorLabeling.
   */
  public void expMaxUpdate()
  {
    int length = calculators.length;
    try
    {
      for (int i = 0; i < length; i++)
      {
        ProbabilityCalculator pc = calculators[i];
        // Updates each sub-calculator in turn from the counts it received through expMaxAdd and
        // addPosteriorLabeling.
        if (pc instanceof ExpectationMaximizer)
          ((ExpectationMaximizer)pc).expMaxUpdate();
      }
    }
    catch (IllegalArgumentException lce)
    {
      throw lce;
    }
  }
  
  // =====================================================================================
  // OverallExpectationMaximizer
  // =====================================================================================
  /**
   * The contribution has to be calculated at the outside, it is calculated in the same way as a position
   * specific contribution, it's just that it refers to the probability of some data object.
   */
  public void expMaxAdd(double contribution, double probabilitySpecificData)
  {
    // add to the distributions:
    double[] distribution = getLastResidueDistribution(0);
    int length = calculators.length;
    for (int i = 0; i < length; i++)
    {
      try
      {
        ProbabilityCalculator pc = calculators[i];
        if (pc instanceof OverallExpectationMaximizer)
          ((OverallExpectationMaximizer)pc).expMaxAdd(contribution * distribution[i], probabilitySpecificData);
      }
      catch (IllegalArgumentException lce)
      {
        throw lce;
      }
    }
  }
  
  /**
   * Allows for posterior labeling.
   * The contribution has to be calculated at the outside.
   * To find this, the forward-backward algorithm allows you to combine the viterbi
   * probability with the overall parse probability for a specific data object.
   */
  public void addPosteriorLabeling(double contribution, double probabilitySpecificData)
  {
    // add to the distributions:
    double[] distribution = getLastResidueDistribution(0);
    int length = calculators.length;
    try
    {
      for (int i = 0; i < length; i++)
      {
        ProbabilityCalculator pc = calculators[i];
        if (pc instanceof OverallExpectationMaximizer)
          ((OverallExpectationMaximizer)pc).addPosteriorLabeling(contribution * distribution[i], probabilitySpecificData);
      }
    }
    catch (IllegalArgumentException lce)
    {
      throw lce;
    }
  }
}
