package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.WorkflowElement;

/**
 * Corresponding to an original workflow output element.
 */
public class OriginalWorkflowOutputElement extends OriginalWorkflowInOutElement implements ConnectionTarget
{
  /**
   * Acts only as a target and keeps no to-channel key.
   */
  public OriginalWorkflowOutputElement(WorkflowElement element)
  {
    super(element);
  } // constructor
} // class
