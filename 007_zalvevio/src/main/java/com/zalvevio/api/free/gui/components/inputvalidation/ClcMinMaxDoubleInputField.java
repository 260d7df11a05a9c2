/*
 * Accepts doubles only inside the closed range [min, max]; the range and the message returned by
 * getIllegalReason are fixed at construction. getValidatedNumber adds the range test on top of the
 * parent's parsing, so text outside the range fails validation. setValue clamps out-of-range input
 * before the parent formats it. The infinite constants mark a side as unbounded.
 */
package com.zalvevio.api.free.gui.components.inputvalidation;

import java.text.NumberFormat;

public class ClcMinMaxDoubleInputField extends ClcDoubleInputField {
    public static final double MIN_UNBOUND = Double.NEGATIVE_INFINITY;
    public static final double MAX_UNBOUND = Double.POSITIVE_INFINITY;

    private static final long serialVersionUID = 1L;

    final double min, max;
    final String error;

    /**
     * @param min
     *            minimal valid value
     * @param max
     *            maximal valid value
     * @param validationError
     *            error message to get if validation fails
     */
    public ClcMinMaxDoubleInputField(final double min, final double max,
            final String validationError) {
        // Equal bounds are allowed and leave a single valid value. The message is stored as given,
        // and this constructor does not check that either bound is finite.
        if (min > max) {
            throw new IllegalArgumentException("Min (" + min
                    + ") larger than max(" + max + ")");
        }
        this.min = min;
        this.max = max;
        this.error = validationError;
    }

    /**
     * @param min
     *            minimal valid value
     * @param max
     *            maximal valid value
     */
    public ClcMinMaxDoubleInputField(final double min, final double max) {
        if (min > max) {
            throw new IllegalArgumentException("Min (" + min
                    + ") larger than max (" + max + ")");
        }
        this.min = min;
        this.max = max;

        final NumberFormat formatter = NumberFormat.getNumberInstance();
        // The message uses the default locale's number format. For example, min 0 and max 10 give
        // "Input needs to be between 0 and 10", and min 0 with MAX_UNBOUND gives "Input needs to
        // be at least 0".
        if (Double.isFinite(min) && Double.isFinite(max)) {
            error = "Input needs to be between " + formatter.format(min)
                    + " and " + formatter.format(max);
        } else {
            if (Double.isFinite(min)) {
                error = "Input needs to be at least " + formatter.format(min);
            } else if (Double.isFinite(max)) {
                error = "Input needs to be at most " + formatter.format(max);
            } else {
                throw new IllegalArgumentException("At least one of min ("
                        + min + ") and max (" + max + ") need to be finite");
            }
        }
    }

    @Override
    public String getIllegalReason() {
        return error;
    }

    /**
     * A value out of range is clamped to min or max.
     * 
     * @param value
     *            value to set
     */
    @Override
    public void setValue(double value) {
        // Clamping shows 10 when 12 is set with range [0, 10]. NaN fails both comparisons and
        // reaches the parent unchanged, which clears the field.
        if (value > max) {
            value = max;
        }
        if (value < min) {
            value = min;
        }
        super.setValue(value);
    }

    @Override
    protected Number getValidatedNumber() {
        final Number n = super.getValidatedNumber();
        if (n != null) {
            double min = this.min;
            double max = this.max;
            // Both bounds are inclusive, so a typed 10 in [0, 10] is valid.
            if (n.doubleValue() >= min && n.doubleValue() <= max) {
                return n;
            }
        }
        return null;
    }
}
