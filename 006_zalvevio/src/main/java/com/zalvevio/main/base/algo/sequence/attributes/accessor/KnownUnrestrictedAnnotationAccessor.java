/*
 * Accepts any column that the inherited mapping resolves to a known annotation name, without
 * validating values, and treats each such annotation as multi-valued. SequencePropertyAccessors
 * tries it after the restricted accessor, so it only receives known annotations without a
 * dedicated parser.
 */
package com.zalvevio.main.base.algo.sequence.attributes.accessor;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceKnownAnnotationDescriptions;

/**
 * AttributeGetterSetter that handles the unrestricted known sequence annotations
 */
public class KnownUnrestrictedAnnotationAccessor extends AbstractKnownAnnotationGetterSetter {

    // these annotations are regarded as capable of holding multiple values
    public static final MultipleValuesMode MULTIPLE_VALUES_MODE = MultipleValuesMode.SUPPORTED;

    @Override
    public boolean supportsColumnName(String columnName) {
        String annotationName = getAnnotationName(columnName);
        return annotationName != null;
    }

    @Override
    public String getDescription(String columnName) {
        String annotationName = getAnnotationName(columnName);
        if (SequenceKnownAnnotationDescriptions.hasDescription(annotationName)) {
            return SequenceKnownAnnotationDescriptions.getDescription(annotationName);
        } else {
            return annotationName + " (attribute)";
        }
    }

    @Override
    public MultipleValuesMode getMultipleValuesMode(String columnName) {
        return MULTIPLE_VALUES_MODE;
    }

    @Override
    protected String getSeparatorWhenMultipleValues(String columnName) {
        // Example: with the add tools, an existing "a, b" plus "c" becomes "a, b, c".
        return ", ";
    }

}
