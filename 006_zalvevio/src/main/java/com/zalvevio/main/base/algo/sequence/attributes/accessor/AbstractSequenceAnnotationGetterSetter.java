/*
 * Reads and writes a sequence property stored as an annotation on the basic sequence. A subclass
 * maps the column to an annotation name, which is converted to the annotation key used for both
 * getAnnotation and addAnnotation.
 */
package com.zalvevio.main.base.algo.sequence.attributes.accessor;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceAnnotationKeys;
import com.zalvevio.main.base.algo.sequence.common.SingleSequenceSource;

public abstract class AbstractSequenceAnnotationGetterSetter extends AbstractSequencePropertyGetterSetter {
    @Override
    public String getValue(SingleSequenceSource sss, String columnName) {
        String annotationName = getAnnotationName(columnName);
        String annotationKey = SequenceAnnotationKeys.getAnnotationKeyFromName(annotationName);
        Object annotationValue = sss.getFromBasicSequence(bs -> bs.getAnnotation(annotationKey));
        // A missing annotation gives null, not the text "null", so the base setValue sees any
        // non-null new value as a change and writes it.
        if (annotationValue != null) {
            return annotationValue.toString();
        }
        else {
            return null;
        }
    }

    @Override
    protected void doSetValue(SettableSingleSequenceTarget ssst, String columnName, String value) {
        String annotationName = getAnnotationName(columnName);
        setAnnotation(ssst, annotationName, value);
    }

    /**
     * Protected, so subclasses can write an annotation by name directly without going through the
     * column lookup.
     */
    protected void setAnnotation(SettableSingleSequenceTarget ssst, String annotationName, String value) {
        String annotationKey = SequenceAnnotationKeys.getAnnotationKeyFromName(annotationName);
        ssst.setOnBasicSequence(bs -> bs.addAnnotation(annotationKey, value));
    }

    protected abstract String getAnnotationName(String columnName);
}
