/*
 * Begin-control target on an input element that also keeps a reference to an original control
 * workflow element. Unlike the backchecking variant, it takes the injected begin-control infos
 * from the caller.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;

import java.util.Collection;

/**
 * Non-backchecking target input element.
 */
public class InputElementOriginalBeginControlConnectionTarget extends InputElementBeginControlConnectionTarget
{
  /**
   * Set once at construction and exposed only through its getter. It plays no part in toString.
   */
  private final WorkflowElement originalControlElement;

  public InputElementOriginalBeginControlConnectionTarget(CrossSubWorkflowInputElement inputElement, ControlWorkflowInputInfo info, Collection<InjectedBeginControlInfo> injectedBeginControlInfos, WorkflowElement originalControlElement)
  {
    super(inputElement, info, injectedBeginControlInfos);

    this.originalControlElement = originalControlElement;
  } // constructor

  public WorkflowElement getOriginalControlElement()
  {
    return originalControlElement;
  } // method
} // class
