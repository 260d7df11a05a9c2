/*
 * End-control element of an empty subworkflow acting as an owned connection source. Besides the
 * base owner, identifier and original control element, it stores the to-channel class key passed
 * in and the output info. The backchecking source returns a fixed constant, but this one returns
 * whatever key it was built with, including null.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;

public class OriginalEndControlInEmptyConnectionSource extends ConnectionControlEndpointNotCorrespondingToInOutElement implements EndControlInEmptyConnectionSource
{
  private final String originalToChannelClassKey;

  private final ControlWorkflowOutputInfo info;

  public OriginalEndControlInEmptyConnectionSource(SubWorkflowKey owner, String identifier, WorkflowElement originalControlElement, String originalToChannelClassKey, ControlWorkflowOutputInfo info)
  {
    super(owner, identifier, originalControlElement);

    this.originalToChannelClassKey = originalToChannelClassKey;
    this.info = info;
  } // constructor

  /**
   {@inheritDoc}
   */
  @Override // EndControlInEmptyConnectionSource -> 
  public String getOriginalToChannelClassKey()
  {
    String originalToChannelClassKey = this.originalToChannelClassKey;
    return originalToChannelClassKey;
  } // method

  /**
   {@inheritDoc}
   */
  @Override // EndControlConnectionEndpoint -> 
  public ControlWorkflowOutputInfo getInfo()
  {
    return info;
  }

  @Override // Object -> 
  public String toString()
  {
    return "output " + info + " as source in " + super.toString();
  } // method
} // class
