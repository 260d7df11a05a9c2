package com.zalvevio.api.clc.base.workflow.control.subworkflow;

/**
 * The target of a workflow (control) connection in subworkflows,
 * {@linkplain ConnectionEndpointWithOwner#getOwner() owned} by a subworkflow.
 * @see ConnectionTarget
 */
public interface ConnectionTargetWithOwner extends ConnectionTarget, ConnectionEndpointWithOwner
{
} // interface
