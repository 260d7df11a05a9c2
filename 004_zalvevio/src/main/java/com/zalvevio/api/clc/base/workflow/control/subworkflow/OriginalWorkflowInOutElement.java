package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.WorkflowElement;

abstract class OriginalWorkflowInOutElement
{
  /**
   * The original workflow element (input or output).
   */
  private final WorkflowElement originalElement;

  public OriginalWorkflowInOutElement(WorkflowElement element)
  {
    this.originalElement = element;
  } // constructor

  public WorkflowElement getOriginalElement()
  {
    return originalElement;
  } // method

  /**
   * For quick access.
   * Same as getOriginalElement().getUniqueId();
   */
  public String getUniqueId()
  {
    // This and getName throw NullPointerException if the wrapped element is null, since nothing
    // here checks it.
    return originalElement.getUniqueId();
  } // method

  /**
   * For quick access.
   * Same as getOriginalElement().getName();
   */
  public String getName()
  {
    return originalElement.getName();
  } // method

  @Override
  public String toString()
  {
    return originalElement.toString();
  } // method
} // class
