/*
 * Limits the integer field to odd values above zero. setValue clears the field for any other
 * value, and getValidatedNumber rejects such text.
 */
package com.zalvevio.api.free.gui.components.inputvalidation;

public class ClcOddPositiveIntegerInputField extends ClcIntegerInputField {
    private static final long serialVersionUID = -1431228283218600694L;

    /**
     * @param value
     *            value to set
     */
    @Override
    public void setValue(int value) {
        if (value <= 0 || ((value & 1) == 0)) {
            setText("");
        } else {
            super.setValue(value);
        }
    }

    @Override
    protected Number getValidatedNumber() {
        final Number n = super.getValidatedNumber();
        if (n != null) {
            final int i = n.intValue();
            // Java's remainder keeps the dividend's sign, so -3 % 2 is -1 and 0 % 2 is 0; only
            // positive odd numbers give 1.
            if (i % 2 == 1) {
                return n;
            }
        }
        return null;
    }

    @Override
    public String getIllegalReason() {
        return "Input needs to be an odd positive integer";
    }
}
