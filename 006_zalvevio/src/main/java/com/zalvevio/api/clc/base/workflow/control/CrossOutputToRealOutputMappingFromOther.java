package com.zalvevio.api.clc.base.workflow.control;

/**
 * Adds the execution id, because the output comes from a different execution.
 */
public interface CrossOutputToRealOutputMappingFromOther extends CrossOutputToRealOutputMapping
{
  @Override
  String getCrossOutputName();

  /**
   * @return execution id of the other controlled sub-workflow execution.
   */
  String getExecutionId();
}
