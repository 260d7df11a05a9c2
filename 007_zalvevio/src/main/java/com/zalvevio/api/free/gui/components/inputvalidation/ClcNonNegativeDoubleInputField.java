/*
 * Accepts only parsed doubles of zero or more. getValidatedNumber filters the parent's result, so
 * negative text fails canValidate and makes getValue throw.
 */
package com.zalvevio.api.free.gui.components.inputvalidation;

public class ClcNonNegativeDoubleInputField extends ClcDoubleInputField {
    private static final long serialVersionUID = -3230482498638628101L;

    @Override
    protected Number getValidatedNumber() {
        final Number n = super.getValidatedNumber();
        if (n != null && n.doubleValue() >= 0) {
            return n;
        }
        return null;
    }

    @Override
    public String getIllegalReason() {
        return "Input needs to be a non-negative real number";
    }
}
