/*
 * Shared base for the backchecking end-control endpoints, used by both the target and the
 * empty-subworkflow source variant. It stores the owning subworkflow key and the output info.
 * Unlike endpoints that keep a separate identifier, it derives its identifier from the owner's
 * name on each call.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;

public abstract class EndControlForBackcheckEmptyConnectionEndpoint implements ConnectionEndpointWithOwner, EndControlConnectionEndpoint
{
  private final SubWorkflowKey owner;
  private final ControlWorkflowOutputInfo info;

  public EndControlForBackcheckEmptyConnectionEndpoint(SubWorkflowKey owner, ControlWorkflowOutputInfo info)
  {
    this.owner = owner;
    this.info = info;
  } // constructor

  /**
   * {@inheritDoc}
   */
  @Override
  public SubWorkflowKey getOwner()
  {
    return owner;
  }

  /**
   * {@inheritDoc}
   */
  @Override // EndControlConnectionEndpoint -> 
  public ControlWorkflowOutputInfo getInfo()
  {
    return info;
  }

  /**
   * The name of the owning subworkflow.
   */
  public String getIdentifier()
  {
    // Goes through getOwner, so a subclass overriding getOwner changes the identifier too.
    return getOwner().getName();
  }

  @Override // Object -> 
  public String toString()
  {
    String string = "empty bc end-control for " + owner;
    return string;
  } // method
} // class
