/*
 * Describes an iterate input through its channel mode and failure mode, with the operation type
 * fixed to ITERATE by the constructor. Two instances count as equivalent only when both modes
 * match.
 */
package com.zalvevio.api.clc.base.workflow.control;

/**
 * Marker class to indicate an iterate input including its channel mode and failure mode.
 */
public class IterateControlWorkflowInputInfo extends ControlWorkflowInputInfo
{
  private final IterateChannelMode iterateChannelMode;
  private final IterateFailureMode failureMode;

  public IterateControlWorkflowInputInfo(IterateChannelMode iterateChannelMode, IterateFailureMode failureMode)
  {
    super(InputOperationType.ITERATE);
    this.iterateChannelMode = iterateChannelMode;
    this.failureMode = failureMode;
  }

  public IterateChannelMode getIterateChannelMode()
  {
    return iterateChannelMode;
  }

  public IterateFailureMode getFailureMode()
  {
    return failureMode;
  }

  @Override
  protected boolean isEquivalentToWhenSameType(ControlWorkflowInputInfo that)
  {
    // The base class calls this only when both types are ITERATE, which this subclass always sets;
    // another subclass carrying ITERATE would fail this cast.
    IterateControlWorkflowInputInfo cast = (IterateControlWorkflowInputInfo) that;
    return iterateChannelMode == cast.iterateChannelMode && failureMode == cast.failureMode;
  }


  @Override
  public String toString()
  {
    // Includes the failure mode but not the channel mode, so two instances that differ only in
    // channel mode print the same text.
    return super.toString() + " (on failure: " + failureMode + ")";
  }
}
