/*
 * Immutable pair of flow amounts for the left and right ends of one flow. The single-value
 * constructor makes both ends equal, and toString prints one number when the ends match.
 */
package com.zalvevio.api.clc.graphics.sankey;

public class AdjacentFlow {
  
  private final double leftFlow;
  private final double rightFlow;
  
  public AdjacentFlow(double flow) {
    this(flow, flow);
  }
  
  public AdjacentFlow(double leftFlow, double rightFlow) {
    this.leftFlow = leftFlow;
    this.rightFlow = rightFlow;
  }
  
  public double getLeftFlow() {
    return leftFlow;
  }
  
  public double getRightFlow() {
    return rightFlow;
  }
  
  @Override
  public String toString() {
    if (leftFlow == rightFlow) {
      return Double.toString(leftFlow);
    } else {
      return Double.toString(leftFlow) + " -> " + Double.toString(rightFlow);
    }
  }

}
