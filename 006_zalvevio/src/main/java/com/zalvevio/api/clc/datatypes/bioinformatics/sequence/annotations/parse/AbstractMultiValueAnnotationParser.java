/*
 * Checks a delimited annotation value by splitting it on getSeparator and running
 * validateSingleValue on each piece, returning the first error or null.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.parse;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractMultiValueAnnotationParser implements SequenceKnownAnnotationParser {

    /**
     * @param value single value of the annotation
     * @return error message or null if okay
     */
    protected abstract String validateSingleValue(String value);

    @Override
    public abstract String getSeparator();

    @Override
    public String validateValue(String stringValue) {
        // split treats the separator as a set of characters and merges runs of them, so ", " turns
        // "a,,b c" into a, b and c; an empty value yields no pieces and passes.
        String[] segments = StringUtils.split(stringValue, getSeparator());
        for (String segment : segments) {
            String validationMessage = validateSingleValue(segment);
            if (validationMessage != null) {
                return validationMessage;
            }
        }
        return null; // happy path
    }

    @Override
    public boolean isMultipleValuesSupported() {
        return true;
    }
}
