/*
 * Read-only widget for one recognised sequence annotation; SequenceInfoEditorContribution creates
 * one for each name that SequenceEditingTools does not mark as editable. Display and content type
 * come from AnnotationWidgetCommons, and printing uses the raw value.
 */
package com.zalvevio.plugins.editors.structural.sequence;

import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.TextInfoEditorWidget;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.Objects;

public class ReadOnlyAnnotationWidget extends TextInfoEditorWidget<Sequence> implements AnnotationWidget {

    /**
     * The key locates the value on the sequence; the name drives link rendering and sorting.
     */
    private final String annotationKey;
    private final String annotationName;

    public ReadOnlyAnnotationWidget(ClcObjectInfoEditorContributionInput input, String annotationKey, String annotationName) {
        super(input);
        this.annotationKey = annotationKey;
        this.annotationName = annotationName;
    }

    @Override
    public String getAnnotationName() {
        return annotationName;
    }

    @Override
    public String getAnnotationKey() {
        return annotationKey;
    }

    @Override
    protected String getStringValueForDisplay(Sequence sequence) {
        return AnnotationWidgetCommons.getStringValueForDisplay(sequence, annotationKey, annotationName);
    }

    /**
     * Print text is the raw annotation value rather than the HTML display form, so printed output
     * has no links or escapes; Objects.toString turns a missing value into the text "null".
     */
    @Override
    public String getStringForPrint() {
        Sequence sequence = getObject();
        Object annotationValue = sequence.getAnnotation(annotationKey);
        return Objects.toString(annotationValue);
    }

    @Override
    protected ContentType getContentType() {
        return AnnotationWidgetCommons.getContentType(annotationName);
    }
}
