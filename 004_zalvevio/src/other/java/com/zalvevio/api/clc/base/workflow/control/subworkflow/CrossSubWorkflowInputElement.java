/*
 * Cross-subworkflow input element named with the suffix input, e.g. cross-workflow-control-input-3
 * once marked for control.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

public class CrossSubWorkflowInputElement extends CrossSubWorkflowInOutElement
{
  public CrossSubWorkflowInputElement(SubWorkflowKey owner, int namingSequenceNumber)
  {
    super(owner, namingSequenceNumber);
  }

  @Override
  protected String getNameSuffix()
  {
    String nameSuffix = "input";
    return nameSuffix;
  }
} // class
