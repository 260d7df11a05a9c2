package com.zalvevio.api.clc.base.workflow.control;

/**
 * Also names the input that the cross output is linked to.
 */
public interface CrossOutputToRealOutputMappingFromOtherLinkedToInput extends CrossOutputToRealOutputMappingFromOther
{
  /**
   * @return name of the input to which the cross output is linked.
   */
  String getInputName();
}
