package com.zalvevio.api.free.gui.components.inputvalidation;

/**
 * A component for entering integers. Illegal values are non-integers.
 */
public class ClcIntegerInputField extends ClcValidatedNumberInputField {
    private static final long serialVersionUID = -5239056865051874613L;

    /**
     * @return the int that this component contains
     * @throws IllegalArgumentException
     *             if no current legal value exists. Use
     *             {@link #canValidate} to test for
     *             legal data
     */
    public int getValue() {
        // Callers should check canValidate first; an unparseable or non-integer text throws.
        final Number n = getValidatedNumber();
        if (n == null) {
            throw new IllegalArgumentException("Getting value in invalid field");
        }
        return n.intValue();
    }

    /**
     * @param value
     *            value to set
     */
    public void setValue(int value) {
        // Integer.toString writes the value without locale grouping.
        setText(Integer.toString(value));
    }

    @Override
    protected Number getValidatedNumber() {
        final Number n = super.getValidatedNumber();
        if (n != null) {
            /* This is only safe for integers and tested bytes and shorts */
            boolean isIntegerType = n.doubleValue() == n.intValue();
            if (isIntegerType) {
                return n;
            }
        }
        return null;
    }

    @Override
    public String getIllegalReason() {
        return "Input needs to be an integer";
    }
}
