/*
 * Group value keyed by a workflow input element name, reported under the same fixed column label
 * as the per-input group value.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;

public class PerInputElementGroupValue extends AbstractGroupValue {
    public static final String COLUMN_NAME = "Workflow input name";

    private final String inputElementName;

    public PerInputElementGroupValue(String inputElementName) {
        if (inputElementName == null) {
            throw new IllegalArgumentException("The input element name cannot be null");
        }

        // The assertion runs only after the null check, so a null name fails first with
        // IllegalArgumentException.
        ControlWorkflowAsserts.assertPerInputElementIsByName();

        this.inputElementName = inputElementName;
    }

    @Override
    public String getColumnName() {
        return COLUMN_NAME;
    }

    @Override
    public String getValue() {
        return inputElementName;
    }
}
