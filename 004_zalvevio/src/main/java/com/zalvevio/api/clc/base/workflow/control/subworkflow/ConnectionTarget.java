package com.zalvevio.api.clc.base.workflow.control.subworkflow;

/**
 * The target of a workflow (control) connection in subworkflows.
 *
 * @see SubWorkflowConnection
 */
public interface ConnectionTarget
{
} // interface
