package com.zalvevio.api.base.algo.alignment.emodel.rate;

import com.zalvevio.api.base.algo.alignment.State;

/**
 * A joiner is used for joining two branches
 * 
 */
public interface Joiner {
  /**
   * Join two states to create a new state. This can be thought of creating a new
   * node in a phylogenetic tree where two branches meeting at a node are being joined.
   * This contains information about the two 'simple' states near the tips of the two joining
   * branches (this will be called both states 'joining states').
   * 
   * Length information about the state can also be seen a part of that state information.
   * 
   * This will return two states which can be used as input for propagators.
   * 
   * These two states will implement the required information for expected counts information.
   * 
   * @param state0 Contains information related to one of the 'joining states'
   * @param state1 Contains information related to one of the 'joining states'
   * @return State containing information about the two 'joining states'. May be the same as state0 or state1.
   */
  public State join(State state0, State state1);

  /**
   * Add information from 'a' to 'dest' used for expected counts information.
   * @param dest State which must contain information required for expected counts information (destination of add operation).
   * @param a State to add information from.
   */
  public void addTo(State dest, State a);
}
