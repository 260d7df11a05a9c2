package com.zalvevio.api.base.algo.alignment;

/**
 * Initiates new state. For downward algorithm states this corresponds to choosing
 * the root state. For upward algorithm state if corresponds to choosing the
 * value of the tip states.
 */
public interface PositionInitiator
{
  /**
   * Initiates new state. For downward algorithm states this corresponds to choosing
   * the root state. For upward algorithm state if corresponds to choosing the
   * value of the tip states.
   *
   * @param childrenIndicesNull Ignored for root state, ignored for tip children.
   *                            For internal nodes the actual children indices should be supplied. This informs if
   *                            the children are tip states or internal states (null is the toplogy representation
   *                            of tip states).
   * @return Newly allocated instance of state with only root state zone entered.
   *         That entry is initiated (set to root state distribution).
   */
  public State initiate(byte[] childrenIndicesNull);
}
