package com.zalvevio.data.workflow;

/**
 * Saved state of a persisted object; it carries no fields of its own.
 */
public class ConstantValueElementValue extends ParameterWorkflowElementValue {

    private static final long serialVersionUID = 1L;
}
