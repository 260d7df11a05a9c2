/*
 * Common base for connection endpoints that stand for a control element rather than a
 * cross-subworkflow input or output element. It holds the owning subworkflow key, an identifier
 * and the original control workflow element, all fixed at construction. Subclasses add their own
 * info and build their toString by appending this owner string.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.WorkflowElement;

abstract class ConnectionControlEndpointNotCorrespondingToInOutElement
{
  private final SubWorkflowKey owner;

  private final String identifier;

  private final WorkflowElement originalControlElement;

  public ConnectionControlEndpointNotCorrespondingToInOutElement(SubWorkflowKey owner, String identifier, WorkflowElement originalControlElement)
  {
    this.owner = owner;
    this.identifier = identifier;
    this.originalControlElement = originalControlElement;
  } // constructor

  public SubWorkflowKey getOwner()
  {
    return owner;
  } // method

  public String getIdentifier()
  {
    return identifier;
  } // method

  public WorkflowElement getOriginalControlElement()
  {
    return originalControlElement;
  }

  @Override // Object -> 
  public String toString()
  {
    String string = owner.toString();
    return string;
  } // method
} // class
