package com.zalvevio.progene.base.workflow.control.batchset;

/**
 * Wraps a string that create guarantees is never null.
 */
public class BatchSetValue {

    private final String stringValue;

    private BatchSetValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    @Override
    public String toString() {
        return getStringValue();
    }

    public static String getStringValueOrNull(BatchSetValue cell) {
        if (cell != null) {
            return cell.getStringValue();
        } else {
            return null;
        }
    }

    /**
     * @param that
     * @return <code>true</code> if <code>this</code> and <code>that</code>
     * have string values that are equal
     */
    public boolean isSameAs(BatchSetValue that) {
        // that must be non-null; use areSame when either side may be null.
        return this.stringValue.equals(that.stringValue);
    }

    /**
     * @param lhs
     * @param rhs
     * @return <code>true</code> when both are <code>null</code>, and when both are
     * non-<code>null</code> and {@link #isSameAs(BatchSetValue)}.
     */
    public static boolean areSame(BatchSetValue lhs, BatchSetValue rhs) {
        if (lhs != null && rhs != null) {
            return lhs.isSameAs(rhs);
        } else {
            // One null and one non-null counts as different.
            return (lhs == null && rhs == null);
        }
    }

    public static BatchSetValue create(String value) {
        if (value == null) {
            // A missing value is shown by leaving the cell out of the row, not by a null value.
            throw new BatchSetException("The cell value cannot be null. Omit the cell altogether instead.");
        }
        return new BatchSetValue(value);
    }

}
