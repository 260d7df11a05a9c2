package com.zalvevio.api.clc.base.workflow.control.subworkflow;

/**
 * The source of a workflow (control) connection in subworkflows.
 *
 * @see SubWorkflowConnection
 */
public interface ConnectionSource
{
} // interface
