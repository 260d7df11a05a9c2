package com.zalvevio.api.base.algo.alignment;

/**
 * This corresponds to the contribution to an algorithm state vector from a single
 * child. It is invoked to perform the propagation e:g:
 * <br/>
 * <code>
 * V[pos,cc] += B[pos] * PMatrix[pos][state,cc]; // Short for forAll(cc: B[pos][cc] > 0) ...state...;
 * </code>
 * <br/>
 * In the above V repesents a zone of the parent state vector (store in zone 'pos')
 * and B represents a zone of a child state vector
 */
public interface Propagator
{
  /**
   * Populates a zone of a parent state (zone with position 'pos') with the contribution (message)
   * from child state 'state'.
   *
   * @param state State of child
   * @return Newly allocated state where only zone 'pos' is entered (setup).
   */
  public State propagate(State state);
  /**
   * Populates a zone of a parent state (zone with position 'pos') with the contribution (message)
   * from child state 'state'.
   *
   * @param state State of child
   * @param parent State of parent. This method will only add the part of the
   * contribution limited to the child that the 'child' argument represents.
   * <br/>
   * For GranteHmmAlgorithm this will just add contribution along the a zone of a tree branch.
   */
  public void propagate(State state, State parent);
}
