package com.zalvevio.data.workflow;

/**
 * Saved state of a persisted object; it adds no fields to ParameterWorkflowElementValue.
 */
public class OutputWorkflowElementValue extends ParameterWorkflowElementValue {

    private static final long serialVersionUID = 1L;
}
