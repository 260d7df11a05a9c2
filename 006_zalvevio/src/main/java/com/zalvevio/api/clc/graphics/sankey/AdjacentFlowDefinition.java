/*
 * Locates an adjacent flow by stack and element index at each end, and supplies a key for
 * comparing flows.
 */
package com.zalvevio.api.clc.graphics.sankey;

public interface AdjacentFlowDefinition {

  int getLeftStackIndex();

  int getLeftElementIndex();

  int getRightStackIndex();

  int getRightElementIndex();

  EqualityKey getEqualityKey();

  public interface EqualityKey {
    
    int hashCode();

    boolean equals(Object other);
    
  }

}
