/*
 * Begin-control target for a backchecking input element. It passes an empty immutable set, so
 * getInjectedBeginControlInfos always returns an empty set.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;

import java.util.Collections;

public class InputElementBackcheckBeginControlConnectionTarget extends InputElementBeginControlConnectionTarget
{
  public InputElementBackcheckBeginControlConnectionTarget(CrossSubWorkflowInputElement inputElement, ControlWorkflowInputInfo info)
  {
    super(inputElement, info, Collections.emptySet());
  } // constructor
} // class
