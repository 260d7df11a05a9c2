/*
 * Fallback parser that claims every annotation name and accepts any value, declaring multiple
 * values split by a comma and space.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.parse;

public class AllowAllAnnotationParser implements SequenceKnownAnnotationParser {

    /**
     * Shared stateless instance that SequenceKnownAnnotationParsers.getForAnnotationNameOrAllowAll
     * returns when no registered parser matches.
     */
    public static final AllowAllAnnotationParser ALLOW_ALL = new AllowAllAnnotationParser();

    public static final boolean MULTIPLE_VALUES_SUPPORTED = true;

    public static final String SEPARATOR = ", ";

    @Override
    public boolean supports(String annotationName) {
        return true;
    }

    @Override
    public String validateValue(String stringValue) {
        return null;
    }

    @Override
    public boolean isMultipleValuesSupported() {
        return MULTIPLE_VALUES_SUPPORTED;
    }

    @Override
    public String getSeparator() {
        return SEPARATOR;
    }
}
