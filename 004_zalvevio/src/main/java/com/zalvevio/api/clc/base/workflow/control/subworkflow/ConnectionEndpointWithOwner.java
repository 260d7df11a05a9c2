/*
 * Lets a connection endpoint report the subworkflow key it belongs to.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

public interface ConnectionEndpointWithOwner
{
  SubWorkflowKey getOwner();
} // interface
