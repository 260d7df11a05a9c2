package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.parse;

public interface SequenceKnownAnnotationParser {

    boolean supports(String annotationName);

    /**
     * Validate the given String value. The call to isMultipleValuesSupported
     * determines if this is a single value or many values.
     *
     * @return error message if something is not right with the value, else null
     */
    String validateValue(String stringValue);

    /**
     * By default the value is stored as the unchanged string.
     */
    default Object getAnnotationValue(String stringValue) {
        return stringValue;
    }

    /**
     * Single value unless overridden, so getSeparator is not needed by default.
     */
    default boolean isMultipleValuesSupported() {
        return false;
    }

    /**
     * Separator between values; must be overridden by parsers supporting multiple values.
     */
    default String getSeparator() throws UnsupportedOperationException {
        // Callers must check isMultipleValuesSupported before asking for the separator.
        throw new UnsupportedOperationException("Override this if supporting multiple values");
    }

}
