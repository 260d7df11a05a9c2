package com.zalvevio.main.base.algo.sequence.attributes.accessor;

public interface ValidatingSequencePropertySetter extends SequencePropertySetter {

    /**
     * Whether values for the given column are validated.
     */
    default boolean isValidating(String columnName) {
        // Always validating unless an implementer overrides this per column.
        return true;
    }

    /**
     * Returns an error message for an invalid value, or null if the value is valid.
     */
    String validateValue(String columnName, String value);

}
