package com.zalvevio.api.base.algo.alignment.emodel.rate;

import com.zalvevio.api.base.algo.alignment.Propagator;
import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.base.math.matrix.Matrix;

/**
 * Propagator for rate models.
 */
public interface RatePropagator extends Propagator
{
  /**
   * Set time. This will cause the probability matrix for the rate model at the specified 'time'
   * to be created if it does not already exists.
   *
   * @param time Time of which the rate model is computed.
   * @return Return true if the change in time causes a re-calculation of the rate model.
   * A false value indicate the model was already calculated.
   * 
   */
  public boolean setTime(double time);
  
  /**
   * Setup state for a propagator (target state).
   * @param child Child state from which the new empty state will contain a single entering
   * zone based on tha the information of 'child'.
   * @return 
   */
  @Override
  public State propagate(State child);
  
  /**
   * Propagate child state information to parent state. The intended usage is to transfer
   * information horizontally (along a branch) for each zone i.e. along a position of a phyloTree.
   * 
   * @param parent 
   */
   @Override
  public void propagate(State child, State parent);

  /**
   * Update information for the E step of the EM (E step) algorithm.
   */
  public void expMaxClear();

  /**
   * Update statistics from given tree nodes relation. A minor note: for simplicity - the case where parent/child distributions has n zones it regarded 
   * as an even more general case where there is n+1 zones but the first state is equal to the stationary probabilities where <b>p<sub>0</sub>c<sub>0</sub> = </b>distribution[0]<b>x</b> for all states
   * (<b>c</b> where distribution vector is the model state)
   * @param parent
   * @param child
   * @param ln
   * @param weight optional
   */
  public void expMaxAdd(State parent, State child, double ln, double weight);

  /**
   * Update parameters from information added using expMaxAdd. This performs the M step in
   * the EM (Expectation Maximization) algorithm.
   */
  public void expMaxUpdate();

  /**
   * Builds a Matrix from lTimes and lows. The interface fixes no sizes for either array, so they
   * must match what the implementing model expects.
   */
  public Matrix getUpdatedRateMatrix(double[][] lTimes, double[] lows);
  /**
   * @return Return the information regarding loss/gain during a visit to 'localState'
   */
  public double getLocalTransitionCount(int x, int y);

  /**
   * @return Return the information regarding time at or visits to 'localState'
   */
  public double getLocalWaitCount(int x);
  /**
   * Set probability matrix directly. Just expert users or library programmers should
   * use this method (or know what it implicitly means).
   * @param probMatrix 
   */
  public void setProbMatrix(Matrix probMatrix);

  /**
   * Put the active probability matrix into use by setting the RatePropagator's internal
   * probability array pointer to this active probability matrix array.  
   */
  public void setProbMatrix();
  
  /**
   * @return Return the current time.
   */
  public double getTime();
}
