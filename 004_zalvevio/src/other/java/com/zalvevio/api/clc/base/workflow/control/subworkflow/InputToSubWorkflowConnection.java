package com.zalvevio.api.clc.base.workflow.control.subworkflow;

/**
 * Connects an original workflow input to a target owned by a subworkflow. The priority is stored
 * as given.
 */
public class InputToSubWorkflowConnection extends SubWorkflowConnection<OriginalWorkflowInputElement, ConnectionTargetWithOwner> implements ConnectionHavingPriority
{
  private final Integer priority;

  public InputToSubWorkflowConnection(OriginalWorkflowInputElement source, ConnectionTargetWithOwner target, Integer priority)
  {
    super(source, target);
    this.priority = priority;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Integer getPriority()
  {
    return priority;
  }
} // class
