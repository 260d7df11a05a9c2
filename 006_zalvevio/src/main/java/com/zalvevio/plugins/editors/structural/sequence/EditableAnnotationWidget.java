/*
 * Editable widget for one recognised sequence annotation; SequenceInfoEditorContribution creates
 * one for each annotation name that SequenceEditingTools marks as editable. Input text is checked
 * and converted by the parser for the annotation name, or by one that accepts anything, and is
 * then stored through SequenceEditingTools. Display uses the shared link and escape rendering,
 * while editing starts from the raw value, so the user never edits markup.
 */
package com.zalvevio.plugins.editors.structural.sequence;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.SequenceEditingTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.parse.SequenceKnownAnnotationParser;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.parse.SequenceKnownAnnotationParsers;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.EditableTextInfoEditorWidget;
import com.zalvevio.api.clc.plugins.editors.structural.TextInfoEditorWidget;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public class EditableAnnotationWidget extends EditableTextInfoEditorWidget<Sequence> implements AnnotationWidget {

    /**
     * The key is where the value lives on the sequence; the name selects the parser and link
     * provider and also sets the sort order.
     */
    private final String annotationKey;
    private final String annotationName;

    public EditableAnnotationWidget(ClcObjectInfoEditorContributionInput input, String annotationKey, String annotationName) {
        super (input) ;
        this.annotationKey = annotationKey;
        this.annotationName = annotationName;
    }

    public String getAnnotationKey() {
        return annotationKey;
    }

    public String getAnnotationName() {
        return annotationName;
    }

    /**
     * Returns the parser's message for the text. A null string skips the parser and yields null,
     * because setValueByString handles null as a removal instead of parsing it.
     */
    @Override
    protected String validateValue ( Sequence object, String newStringValue ) {
        if (newStringValue != null) {
            SequenceKnownAnnotationParser parser = SequenceKnownAnnotationParsers.getForAnnotationNameOrAllowAll(annotationName);
            String validateMessage = parser.validateValue(newStringValue);
            return validateMessage;
        }
        return null;
    }

    @Override
    protected void setValueByString ( Sequence sequence, String newStringValue ) {
        // A null string becomes the ANNOTATION_VALUE_REMOVE marker instead of a parsed value; any
        // other string is converted by the same parser that validateValue used.
        final Object annotationValue;
        if (newStringValue != null) {
            SequenceKnownAnnotationParser parser = SequenceKnownAnnotationParsers.getForAnnotationNameOrAllowAll(annotationName);
            annotationValue = parser.getAnnotationValue(newStringValue);
        } else {
            annotationValue = SequenceEditingTools.ANNOTATION_VALUE_REMOVE;
        }
        SequenceEditingTools.setAnnotation(getManager(), sequence, annotationKey, annotationName, annotationValue);
    }

    @Override
    protected String getStringValueForEditing(Sequence sequence) {
        // Uses the raw value's toString rather than the display form, so links or HTML escapes
        // from AnnotationWidgetCommons never appear in the edit field; an absent key gives null.
        Object annotationValue = sequence.getAnnotation(annotationKey);
        if(annotationValue != null) {
            return annotationValue.toString();
        }
        else {
            return null;
        }
    }

    @Override
    protected String getStringValueForDisplay(Sequence  sequence) {
        return AnnotationWidgetCommons.getStringValueForDisplay(sequence, annotationKey, annotationName);
    }

    @Override
    public String getStringForPrint() {
        return super.getStringForPrint();
    }

    @Override
    protected TextInfoEditorWidget.ContentType getContentType() {
        return AnnotationWidgetCommons.getContentType(annotationName);
    }

}
