package com.zalvevio.api.clc.base.workflow.control;

/**
 * Marker interface for the object provided by getAutomaticImportResult() of
 * ControlWorkflowJobContext.
 */
public interface AutomaticImportResult {

}
