/*
 * Connection between two subworkflow-owned endpoints, a source and a target. A boxed priority is
 * stored alongside the endpoints, which the generic base keeps.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

public class CrossSubWorkflowConnection extends SubWorkflowConnection<ConnectionSourceWithOwner, ConnectionTargetWithOwner> implements ConnectionHavingPriority
{
  private final Integer priority;

  public CrossSubWorkflowConnection(ConnectionSourceWithOwner source, ConnectionTargetWithOwner target, Integer priority)
  {
    super(source, target);
    this.priority = priority;
  }

  /**
   * {@inheritDoc}
   */
  @Override // ConnectionHavingPriority
  public Integer getPriority()
  {
    return priority;
  } // method
} // class
