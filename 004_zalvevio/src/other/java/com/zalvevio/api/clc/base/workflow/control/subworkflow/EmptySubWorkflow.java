package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;

public class EmptySubWorkflow extends SubWorkflow
{
  /**
   * @see #getControlElement()
   */
  private final WorkflowElement controlElement;

  public EmptySubWorkflow(SubWorkflowKey key, WorkflowElement controlElement)
  {
    // No workflow is handed to the base, and getWorkflow is overridden to throw rather than return
    // it.
    super(key, null);

    this.controlElement = controlElement;
  } // constructor

  public WorkflowElement getControlElement()
  {
    return controlElement;
  } // method

  /**
   * Empty subworkflows have no workflow.
   * @throws UnsupportedOperationException always
   * @see SubWorkflow#getWorkflow()
   */
  @Override // SubWorkflow -> 
  public Workflow getWorkflow()
  {
    throw new UnsupportedOperationException("Empty workflows don't have workflows");
  } // method

  /**
   * @return zero
   */
  @Override
  public int size()
  {
    int size = 0;
    return size;
  } // method

  /**
   * @return {@code true}
   */
  @Override
  public boolean isEmpty()
  {
    boolean isEmpty = true;
    return isEmpty;
  } // method

  /**
   * @see #getControlElement()
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(getKey()).append(" (empty)");
    // Throws NullPointerException if the element passed to the constructor was null.
    sb.append(" (for ").append(controlElement.getName()).append(")");

    String cacheString = sb.toString();
    return cacheString;
  } // method
} // class
