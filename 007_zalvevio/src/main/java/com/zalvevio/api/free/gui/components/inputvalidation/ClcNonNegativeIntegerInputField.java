/*
 * Accepts only integers of zero or more by filtering the parent's integer check. setValue is
 * inherited unchanged, so a negative value set from code is shown but then fails validation.
 */
package com.zalvevio.api.free.gui.components.inputvalidation;

public class ClcNonNegativeIntegerInputField extends ClcIntegerInputField {
    private static final long serialVersionUID = -4631686141127299872L;

    @Override
    protected Number getValidatedNumber() {
        final Number n = super.getValidatedNumber();
        if (n != null && n.intValue() >= 0) {
            return n;
        }
        return null;
    }

    @Override
    public String getIllegalReason() {
        return "Input needs to be a non-negative integer";
    }
}
