package com.zalvevio.api.free.gui.components.inputvalidation;

/**
 * A component for entering long integers. Illegal values are non-integers or
 * integers not in long range.
 */
public class ClcLongInputField extends ClcValidatedNumberInputField {
    private static final long serialVersionUID = -5239056865451874613L;

    /**
     * @return the long that this component contains
     * @throws IllegalArgumentException
     *             if no current legal value exists. Use
     *             {@link #canValidate} to test for
     *             legal data
     */
    public long getValue() {
        // Callers should check canValidate first; an unparseable or fractional text throws.
        final Number n = getValidatedNumber();
        if (n == null) {
            throw new IllegalArgumentException("Getting value in invalid field");
        }
        return n.longValue();
    }

    /**
     * @param value
     *            value to set
     */
    public void setValue(long value) {
        // Long.toString writes the value without locale grouping.
        setText(Long.toString(value));
    }

    @Override
    protected Number getValidatedNumber() {
        final Number n = super.getValidatedNumber();
        if (n != null) {
            /* This is only safe for longs, integers, bytes and shorts */
            boolean isLongType = n.doubleValue() == n.longValue();
            if (isLongType) {
                return n;
            }
        }
        return null;
    }

    @Override
    public String getIllegalReason() {
        return "Input needs to be a long";
    }
}
