package com.zalvevio.api.clc.base.workflow.control.subworkflow;

/**
 * The source of a workflow (control) connection in subworkflows,
 * {@linkplain ConnectionEndpointWithOwner#getOwner() owned} by a subworkflow.
 * @see ConnectionSource
 */
public interface ConnectionSourceWithOwner extends ConnectionSource, ConnectionEndpointWithOwner
{
} // interface
