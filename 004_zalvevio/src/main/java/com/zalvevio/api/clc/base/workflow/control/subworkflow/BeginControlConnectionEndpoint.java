/*
 * Connection endpoint exposing the control-workflow input info of a begin-control element.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;

public interface BeginControlConnectionEndpoint
{
  ControlWorkflowInputInfo getInfo();
} // interface
