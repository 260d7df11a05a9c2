/*
 * Connection endpoint exposing the control-workflow output info of an end-control element.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;

public interface EndControlConnectionEndpoint
{
  ControlWorkflowOutputInfo getInfo();
} // interface
