/*
 * Specialises the number input widget for Integer values by reading and writing the wrapped
 * integer field's value, while subclasses still supply model access and validation.
 */
package com.zalvevio.api.clc.gui.components.inputvalidation;

import com.zalvevio.api.free.gui.components.inputvalidation.ClcIntegerInputField;

public abstract class IntegerInputWidget extends AbstractNumberInputWidget<Integer, ClcIntegerInputField> {

    public IntegerInputWidget(ClcIntegerInputField inputField) {
        super(inputField);
    }

    @Override
    protected Integer getValueOnField() {
        return inputField.getValue();
    }

    @Override
    protected void setValueOnField(Integer value) {
        inputField.setValue(value);
    }
}
