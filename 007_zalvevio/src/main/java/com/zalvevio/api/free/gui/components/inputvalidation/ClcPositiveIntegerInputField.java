/*
 * Limits the integer field to values above zero. setValue leaves the field empty for zero or
 * negatives, and getValidatedNumber rejects such text after the parent's integer check.
 */
package com.zalvevio.api.free.gui.components.inputvalidation;

/**
 * This field accepts only strictly POSITIVE integer values.
 */

public class ClcPositiveIntegerInputField extends ClcIntegerInputField {
    private static final long serialVersionUID = -1777088913350690345L;

    /**
     * @param value
     *            value to set
     */
    @Override
    public void setValue(int value) {
        // The empty field then fails validation, so a rejected value is never shown as valid.
        if (value <= 0) {
            setText("");
        } else {
            super.setValue(value);
        }
    }

    @Override
    protected Number getValidatedNumber() {
        final Number n = super.getValidatedNumber();
        if (n != null && n.intValue() > 0) {
            return n;
        }
        return null;
    }

    @Override
    public String getIllegalReason() {
        return "Input needs to be a positive integer";
    }
}
