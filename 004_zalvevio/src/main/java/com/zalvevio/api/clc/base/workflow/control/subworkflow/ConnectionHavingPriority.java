/*
 * Connection exposing a boxed Integer priority, so null is representable.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

/**
 * Prioritized connection.
 */
public interface ConnectionHavingPriority
{
  Integer getPriority();
} // interface
