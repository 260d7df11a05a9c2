package com.zalvevio.api.clc.base.workflow.control;

/**
 * Type of handling of a forking connection (cross output).
 */
public enum CrossOutputType
{
  /**
   * Only a cross output
   */
  ONLY_CROSS_OUTPUT,
  /**
   * Cross output moved to the final output
   */
  CROSS_MOVED_TO_FINAL_OUTPUT,
  /**
   * Ordinary cross output, plus also a final output
   */
  ALSO_FINAL_OUTPUT,
}
