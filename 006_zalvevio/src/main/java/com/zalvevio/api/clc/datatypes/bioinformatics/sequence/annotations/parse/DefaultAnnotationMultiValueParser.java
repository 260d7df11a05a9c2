/*
 * Multi-value parser configured at construction with one annotation name, a separator and a
 * validator that checks each piece; toString yields the annotation name.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.parse;

public class DefaultAnnotationMultiValueParser extends AbstractMultiValueAnnotationParser {

    private final String annotationName;

    private final String separator;

    private final AnnotationValueValidator validator;

    public DefaultAnnotationMultiValueParser(String annotationName, String separator, AnnotationValueValidator validator) {
        this.annotationName = annotationName;
        this.separator = separator;
        this.validator = validator;
    }

    @Override
    public boolean supports(String annotationName) {
        // Exact, case-sensitive match against the configured name, which must be non-null.
        return this.annotationName.equals(annotationName);
    }

    @Override
    public String getSeparator() {
        return separator;
    }

    @Override
    protected String validateSingleValue(String value) {
        // The validator's message is returned unchanged, with null meaning the piece is valid.
        return validator.validate(value);
    }

    @Override
    public String toString() {
        return annotationName;
    }
}
