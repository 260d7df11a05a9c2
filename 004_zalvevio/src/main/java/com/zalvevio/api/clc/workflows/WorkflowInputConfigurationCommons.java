package com.zalvevio.api.clc.workflows;

/**
 * Shared constants for the workflow input configuration
 */
public class WorkflowInputConfigurationCommons {

    /**
     * Same text as the labels of the two keys in InputWorkflowElementInterpreter.
     */
    public static final String WORKFLOW_INPUT_DEFAULT_LABEL = "Workflow Input";
    public static final String WORKFLOW_INPUT_IMPORT_COMMAND_LABEL = "Import Command";

}
