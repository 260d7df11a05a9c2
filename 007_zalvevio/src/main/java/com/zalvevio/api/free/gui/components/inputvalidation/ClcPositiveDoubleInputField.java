/*
 * Accepts only parsed doubles strictly above zero. getValidatedNumber filters the parent's result,
 * so text of 0 or a negative number fails canValidate and makes getValue throw.
 */
package com.zalvevio.api.free.gui.components.inputvalidation;

public class ClcPositiveDoubleInputField extends ClcDoubleInputField {
    private static final long serialVersionUID = 8638081522791430724L;

    @Override
    protected Number getValidatedNumber() {
        final Number n = super.getValidatedNumber();
        if (n != null && n.doubleValue() > 0) {
            return n;
        }
        return null;
    }

    @Override
    public String getIllegalReason() {
        return "Input needs to be a positive real number";
    }
}
