package com.zalvevio.api.clc.base.workflow.control;

/**
 * Mapping from a cross output to a real output, where the real output belongs to the same
 * controlled sub-workflow execution as the outputs crossing through.
 */
public interface CrossOutputToRealOutputMappingFromSame extends CrossOutputToRealOutputMapping
{
}
