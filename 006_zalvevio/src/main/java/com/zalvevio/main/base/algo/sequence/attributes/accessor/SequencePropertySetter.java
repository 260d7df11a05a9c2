package com.zalvevio.main.base.algo.sequence.attributes.accessor;

/**
 * Each setter reports a MultipleValuesMode. SequencePropertySetterAddValueTools implements the add
 * outcome for each mode.
 */
public interface SequencePropertySetter extends SequencePropertyAccessor {

    /**
     * Sets, overwriting previously set values
     * @return false if the value was not set
     */
    boolean setValue(SettableSingleSequenceTarget ssst, String columnName, String value)
            throws IllegalArgumentException;

    /**
     * Adding, avoiding overwriting or discarding previously set values
     */
    SequencePropertyAddOutcome addValue(
            SettableSingleSequenceTarget ssst, String columnName, String value)
            throws IllegalArgumentException;

    /**
     * How multiple values for the column are handled.
     */
    MultipleValuesMode getMultipleValuesMode(String columnName);

}
