/*
 * Shared helpers for both annotation widget kinds: they provide the common group, turn a
 * sequence's annotation value into display text and report whether that text is HTML or plain. The
 * display method and the content type both depend on whether a link provider exists for the
 * annotation name, so the text format always matches the type reported.
 */
package com.zalvevio.plugins.editors.structural.sequence;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceAnnotationNaming;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.link.SequenceKnownAnnotationLinkHtml;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.link.SequenceKnownAnnotationLinkProvider;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.link.SequenceKnownAnnotationLinkProviders;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.DefaultClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.TextInfoEditorWidget;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import org.apache.commons.text.StringEscapeUtils;

public class AnnotationWidgetCommons {

    /**
     * A single group instance is shared by every annotation widget through
     * AnnotationWidget.getGroup, so all annotations appear together under the capitalised
     * user-facing name.
     */
    public static final ClcObjectInfoEditorWidgetGroup GROUP = new DefaultClcObjectInfoEditorWidgetGroup (
            SequenceAnnotationNaming.USER_FACING_NAME_FOR_ANNOTATIONS_CAP);

    /**
     * Returns null when the sequence has no value for the key. With a link provider, the value
     * becomes HTML with links if the provider supports it, and otherwise escaped text, because
     * getContentType reports HTML for any name with a provider; for example, an unsupported value
     * "a<b" is returned as "a&lt;b".
     */
    public static String getStringValueForDisplay(Sequence  sequence, String annotationKey, String annotationName) {
        Object annotationValue = sequence.getAnnotation(annotationKey);
        if (annotationValue != null) {
            if (SequenceKnownAnnotationLinkProviders.hasProvider(annotationName)) {
                SequenceKnownAnnotationLinkProvider linkProvider = SequenceKnownAnnotationLinkProviders.getProvider(annotationName);
                if (linkProvider.supportsUrlForValue(annotationName, annotationValue)) {
                    return SequenceKnownAnnotationLinkHtml.constructHtmlWithLinks(linkProvider, annotationName, annotationValue);
                } else {
                    // HTML escape
                    return StringEscapeUtils.escapeHtml4(annotationValue.toString());
                }
            } else {
                // With no provider, getContentType reports PLAIN, so the value's toString is shown
                // unescaped.
                return annotationValue.toString();
            }
        } else {
            return null;
        }
    }

    public static TextInfoEditorWidget.ContentType getContentType(String annotationName) {
        if (SequenceKnownAnnotationLinkProviders.hasProvider(annotationName)) {
            return TextInfoEditorWidget.ContentType.HTML;
        } else {
            return TextInfoEditorWidget.ContentType.PLAIN;
        }
    }
}
