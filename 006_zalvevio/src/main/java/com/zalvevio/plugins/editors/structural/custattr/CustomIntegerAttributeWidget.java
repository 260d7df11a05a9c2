/*
 * Edits whole-number custom attributes with a spinner bounded by the attribute's minimum and
 * maximum. Updates parse the stored string, falling back to the minimum for bounded numbers or to
 * zero otherwise, and then set the spinner. The spinner's delayed change callback writes the new
 * integer back unless it equals the value the last update set. That value is remembered in a
 * shared double field and cleared after each callback.
 */
package com.zalvevio.plugins.editors.structural.custattr;

import com.zalvevio.api.base.attribute_custom.CustomNumberAttribute;
import com.zalvevio.api.clc.base.custattr.CustomAttributeEditingTools;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.free.gui.ClcSpinner;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class CustomIntegerAttributeWidget extends CustomAttributeWidget<JSpinner, CustomNumberAttribute> {
    /**
     * NaN means no value is being ignored; because NaN is unequal to every double, the check in
     * delayedStateChanged then never skips a value.
     */
    private static final double IGNORE_NEW_VALUE_UNSET = Double.NaN;

    private double ignoreNewValue = Double.NaN;

    public CustomIntegerAttributeWidget(ClcObjectInfoEditorContributionInput input, CustomNumberAttribute customAttribute) {
        super(input, customAttribute);
    }

    @Override
    protected JSpinner createAttributeComponent() {
        double minimum = customAttribute.getMinimumValue().doubleValue();
        double value = minimum;
        double maximum = customAttribute.getMaximumValue().doubleValue();
        int stepSize = 1;
        // The spinner starts at the minimum with a step of 1; the model is built from doubles, so
        // values are read as Number and narrowed when written.
        SpinnerNumberModel spinnerModel = new SpinnerNumberModel(value, minimum, maximum, stepSize);
        return new CustomIntegerSpinner(spinnerModel);
    }

    @Override
    protected void updateWidget(String newValue) {
        final int value = parseValue(newValue);
        // Recorded before setValue, so the callback triggered by it recognises the value as coming
        // from the object. For example, stored "7" parses to 7 and the marker becomes 7.0; a
        // callback reading 7.0 skips the write and resets the marker to NaN.
        ignoreNewValue = value;
        getAttributeComponent().setValue(value);
    }

    private int parseValue(String stringValue) {
        // Unset and unparseable strings both give the default: for a bounded number with minimum 5
        // the spinner shows 5, and for a plain number it shows 0.
        if (VALUE_NOT_SET.equals(stringValue)) {
            return getDefaultValue();
        }

        final Integer integer = CustomAttributeEditingTools.tryGetIntegerFromCustomAttributeValue(stringValue);
        if (integer != null) {
            return integer;
        }
        return getDefaultValue();

    }

    private int getDefaultValue() {
        if ("Bounded number".equals(customAttribute.getAttributeType())) { //$NON-NLS-1$
            return customAttribute.getMinimumValue().intValue();
        } else {
            return 0;
        }
    }

    @Override
    public boolean isFillHorizontal() {
        return false;
    }

    @Override
    protected boolean isShowAttributeComponentWhenNotSet() {
        return true;
    }

    private class CustomIntegerSpinner extends ClcSpinner {
        private static final long serialVersionUID = 1L;

        public CustomIntegerSpinner(SpinnerNumberModel model) {
            super(model);
        }

        @Override
        protected void delayedStateChanged() {
            super.delayedStateChanged();
            final Number newNumberValue = (Number) getValue();
            final double newDoubleValue = newNumberValue.doubleValue();
            // The marker is reset after every callback, so it suppresses at most one write.
            if (newDoubleValue != ignoreNewValue) {
                // intValue drops any fractional part before the value is converted to its stored
                // string form.
                final int newIntegerValue = newNumberValue.intValue();
                final String newStringValue = CustomAttributeEditingTools.getCustomAttributeValueFromInteger(newIntegerValue);
                setAttributeOnObject(newStringValue);
            }
            ignoreNewValue = IGNORE_NEW_VALUE_UNSET;
        }

    }
}
