package com.zalvevio.api.base.algo.alignment;

import com.zalvevio.api.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.base.persistence.PersistenceException;

/**
 * Provides means for computing final result, e:g: the likelihood of a tip alignment,
 * and the posterior label distribution in a phylogenetic tree.
 */
public interface Terminator
{ 
  /**
   * @param state Final complete state.
   * @return The final likelihood.
   */
  public double terminate(State state);
  /**
   * @param state State to terminate (finally)
   * @return The posterior distribution. This array contains the, e:g:, posterior
   * probability for each label state at a given position in the phylogenetic tree.
   */
  public double[] distribution(State state);
  /**
   * Called on 'this' to provide the contribution for the 'other' node. This will be called
   * for both children of a node and will assume that both nodes already provided
   * information to 'this'. The successor is used to add contribution for that successor.
   *
   * @param from Provider of input
   * @param to Receiver of output
   * @param successor Successor state of this (see Joiner for an explanation of a successor state)
   * @param joiner Joiner instance between states.
   * @return Distribution per state
   * @throws PersistenceException Thrown if load of model fails
   */
  public double[][] simultaneusDistribution(State from, State to, Propagator successor, Joiner joiner)
    throws PersistenceException;
 }
