/*
 * Adapts a cross-subworkflow input element into an owned connection target. Owner, name and string
 * form are read from the wrapped element on each call rather than copied. Later changes to the
 * element therefore show up here, such as usage marks that alter its generated name.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

public class InputElementConnectionTarget implements ConnectionTargetWithOwner
{
  private final CrossSubWorkflowInputElement inputElement;

  public InputElementConnectionTarget(CrossSubWorkflowInputElement inputElement)
  {
    this.inputElement = inputElement;
  } // constructor

  public CrossSubWorkflowInputElement getInputElement()
  {
    return inputElement;
  } // method

  /**
   * @see CrossSubWorkflowInputElement#getName()
   */
  public String getInputElementName()
  {
    String name = inputElement.getName();
    return name;
  } // method

  /**
   {@inheritDoc}
   */
  @Override // ConnectionTargetWithOwner -> 
  public SubWorkflowKey getOwner()
  {
    SubWorkflowKey owner = inputElement.getOwner();
    return owner;
  } // method

  @Override // Object -> 
  public String toString()
  {
    String string = inputElement.toString();
    return string;
  } // method
} // class
