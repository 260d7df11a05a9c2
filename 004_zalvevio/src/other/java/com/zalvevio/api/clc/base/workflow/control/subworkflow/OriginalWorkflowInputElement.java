/*
 * Connection source standing for an input element of the original workflow. Element access comes
 * from the base class. This class adds the original to-channel class key supplied at construction.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.WorkflowElement;

/**
 * Corresponding to an original workflow input element.
 */
public class OriginalWorkflowInputElement extends OriginalWorkflowInOutElement implements ConnectionSource, ConnectionSourceWithToChannel
{
  private final String originalToChannelClassKey;

  public OriginalWorkflowInputElement(WorkflowElement element, String originalToChannelClassKey)
  {
    super(element);
    this.originalToChannelClassKey = originalToChannelClassKey;
  } // constructor

  /**
   {@inheritDoc}
   */
  @Override // ConnectionSourceWithToChannel -> 
  public String getOriginalToChannelClassKey()
  {
    return originalToChannelClassKey;
  }
} // class
