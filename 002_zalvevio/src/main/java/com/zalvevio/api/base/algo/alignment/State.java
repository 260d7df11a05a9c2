package com.zalvevio.api.base.algo.alignment;

/**
 * Interface for states. A consumer of the assembly package should implements this
 * to keep the contents of the state (typically arrays containing the state vector).
 */
public interface State extends Cloneable {
  /**
   * @return A deep-copy of the state
   */
  public State clone();
  /**
   * Make a deep-copy of the object given in the argument this object.
   * If the two object are not compatible then an failure is expected.
   * @param dest
   */
  public void setTo(State dest);
}
