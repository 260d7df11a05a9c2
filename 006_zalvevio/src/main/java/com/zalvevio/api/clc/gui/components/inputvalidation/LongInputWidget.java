/*
 * Specialises the number input widget for Long values by reading and writing the wrapped long
 * field's value, while subclasses still supply model access and validation.
 */
package com.zalvevio.api.clc.gui.components.inputvalidation;

import com.zalvevio.api.free.gui.components.inputvalidation.ClcLongInputField;

public abstract class LongInputWidget extends AbstractNumberInputWidget<Long, ClcLongInputField> {

    public LongInputWidget(ClcLongInputField inputField) {
        super(inputField);
    }

    @Override
    protected Long getValueOnField() {
        return inputField.getValue();
    }

    @Override
    protected void setValueOnField(Long value) {
        inputField.setValue(value);
    }
}
