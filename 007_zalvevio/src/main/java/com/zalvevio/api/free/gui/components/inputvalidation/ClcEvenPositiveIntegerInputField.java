/*
 * Limits the integer field to even values above zero. setValue clears the field for any other
 * value, and getValidatedNumber narrows the parent's integer check, so odd, zero or negative text
 * fails validation.
 */
package com.zalvevio.api.free.gui.components.inputvalidation;

public class ClcEvenPositiveIntegerInputField extends ClcIntegerInputField {
    private static final long serialVersionUID = 8992966577718731741L;

    /**
     * @param value
     *            value to set
     */
    @Override
    public void setValue(int value) {
        if (value <= 0 || ((value & 1) == 1)) {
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
            // A set low bit marks an odd number, so 6 passes while 7, 0 and -4 give null.
            if (0 < i && (i & 1) == 0) {
                return n;
            }
        }
        return null;
    }

    @Override
    public String getIllegalReason() {
        return "Input needs to be an even positive integer";
    }
}
