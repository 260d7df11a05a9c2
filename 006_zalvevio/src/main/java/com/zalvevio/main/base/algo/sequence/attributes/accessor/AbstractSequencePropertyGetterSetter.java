/*
 * Shared base for getter-setters. setValue writes only when the new value differs from the current
 * one. addValue picks one of three merge strategies from the subclass's multiple-values mode and
 * hands the merge to SequencePropertySetterAddValueTools, passing this accessor back in.
 * Subclasses supply getValue, doSetValue and the mode; the separator can be overridden per column.
 */
package com.zalvevio.main.base.algo.sequence.attributes.accessor;

public abstract class AbstractSequencePropertyGetterSetter implements SequencePropertyGetterSetter {
    public static final String DEFAULT_MULTIPLE_VALUES_SEPARATOR = ", ";

    @Override
    public boolean setValue(SettableSingleSequenceTarget ssst, String columnName, String value) throws IllegalArgumentException {
        // The existing value is read through the target's original source.
        String existingValue = getValue(ssst.getOriginalSingleSequenceSource(), columnName);
        // value must be non-null because equals is called on it. An existing null never equals it,
        // so setting "abc" where nothing is stored writes and returns true, while setting "abc"
        // over "abc" returns false without writing.
        if (!value.equals(existingValue)) {
            doSetValue(ssst, columnName, value);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public SequencePropertyAddOutcome addValue(SettableSingleSequenceTarget ssst, String columnName, String value) throws IllegalArgumentException {
        MultipleValuesMode multipleValuesMode = getMultipleValuesMode(columnName);
        switch (multipleValuesMode) {
            case SUPPORTED:
                return addValueMultipleValuesSupported(ssst, columnName, value);
            case NOT_SUPPORTED_SKIP_IF_SET:
                return addValueMultipleValuesNotSupportedSkipIfSet(ssst, columnName, value);
            case NOT_SUPPORTED_OVERWRITE_IF_SET:
                return addValueMultipleValuesNotSupportedOverwriteIfSet(ssst, columnName, value);
            // Reached for any mode constant not handled above; a null mode already fails with
            // NullPointerException at the switch.
            default:
                throw new IllegalArgumentException("Unexpected multi-values mode " + multipleValuesMode);
        }
    }

    private SequencePropertyAddOutcome addValueMultipleValuesSupported(SettableSingleSequenceTarget ssst, String columnName, String value) {
        String separator = getSeparatorWhenMultipleValues(columnName);
        return SequencePropertySetterAddValueTools.addValueMultipleValuesSupported(this, ssst, columnName, value, separator);
    }

    private SequencePropertyAddOutcome addValueMultipleValuesNotSupportedSkipIfSet(SettableSingleSequenceTarget ssst, String columnName, String value) {
        return SequencePropertySetterAddValueTools.addWhenMultipleNotSupportedSkipIfSet(this, ssst, columnName, value);
    }

    private SequencePropertyAddOutcome addValueMultipleValuesNotSupportedOverwriteIfSet(SettableSingleSequenceTarget ssst, String columnName, String value) {
        return SequencePropertySetterAddValueTools.addWhenMultipleNotSupportedOverwriteIfSet(this, ssst, columnName, value);
    }

    protected abstract void doSetValue(SettableSingleSequenceTarget ssst, String columnName, String value);

    /**
     * Used only on the SUPPORTED path; override to join several values differently for a given
     * column.
     */
    protected String getSeparatorWhenMultipleValues(String columnName) {
        return DEFAULT_MULTIPLE_VALUES_SEPARATOR;
    }
}
