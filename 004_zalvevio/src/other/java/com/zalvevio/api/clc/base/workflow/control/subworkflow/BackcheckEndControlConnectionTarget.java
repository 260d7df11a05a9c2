/*
 * End-control connection target for backchecking. It adds nothing to the shared base, so its
 * identifier is the owning subworkflow's name.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;

/**
 * Backchecking end-workflow-control element.
 */
public class BackcheckEndControlConnectionTarget extends EndControlForBackcheckEmptyConnectionEndpoint implements EndControlAsConnectionTarget
{
  public BackcheckEndControlConnectionTarget(SubWorkflowKey owner, ControlWorkflowOutputInfo info)
  {
    super(owner, info);
  } // constructor
} // class
