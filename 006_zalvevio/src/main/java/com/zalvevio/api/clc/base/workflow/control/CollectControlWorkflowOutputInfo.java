package com.zalvevio.api.clc.base.workflow.control;

/**
 * Marker class to indicate a collect output type.
 */
public class CollectControlWorkflowOutputInfo extends ControlWorkflowOutputInfo
{
  public CollectControlWorkflowOutputInfo()
  {
    super(OutputOperationType.COLLECT);
  }

  /**
   * A collect output carries no further settings, so any two collect outputs are equivalent.
   */
  @Override
  protected boolean isEquivalentToWhenSameType(ControlWorkflowOutputInfo that)
  {
    return true;
  }
}
