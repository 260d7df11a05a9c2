/*
 * Specialises the number input widget for Double values by reading and writing the wrapped double
 * field's value, while subclasses still supply model access and validation.
 */
package com.zalvevio.api.clc.gui.components.inputvalidation;

import com.zalvevio.api.free.gui.components.inputvalidation.ClcDoubleInputField;

public abstract class DecimalInputWidget extends AbstractNumberInputWidget<Double, ClcDoubleInputField> {

    public DecimalInputWidget(ClcDoubleInputField inputField) {
        super(inputField);
    }

    @Override
    protected Double getValueOnField() {
        return inputField.getValue();
    }

    @Override
    protected void setValueOnField(Double value) {
        inputField.setValue(value);
    }
}
