/*
 * End-control element acting as an owned connection target. The base class holds the owner,
 * identifier and original control element, and the output info is stored here. toString yields
 * output <info> as target in <owner>.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;

public class OriginalEndControlConnectionTarget extends ConnectionControlEndpointNotCorrespondingToInOutElement implements EndControlAsConnectionTarget
{
  private final ControlWorkflowOutputInfo info;

  public OriginalEndControlConnectionTarget(SubWorkflowKey owner, String identifier, WorkflowElement originalControlElement, ControlWorkflowOutputInfo info)
  {
    super(owner, identifier, originalControlElement);
    this.info = info;
  } // constructor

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
    return "output " + info + " as target in " + super.toString();
  } // method
} // class
