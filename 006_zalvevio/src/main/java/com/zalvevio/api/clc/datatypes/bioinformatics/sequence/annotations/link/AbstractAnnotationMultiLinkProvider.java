package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.link;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Splits a value into tokens and makes one link per token, using the token itself as the caption.
 */
public abstract class AbstractAnnotationMultiLinkProvider implements SequenceKnownAnnotationLinkProvider {

    @Override
    public List<? extends SequenceKnownAnnotationLink> getLinks(String annotationName, Object annotationValue) throws IllegalArgumentException {
        final String fullStringValue = annotationValue.toString();

        // StringUtils.split treats the separator as a set of characters and drops empty tokens.
        // With ", ", the value "12, 34,56" gives "12", "34" and "56". An empty value gives no
        // links.
        final String[] stringValues = StringUtils.split(fullStringValue, getSeparator(annotationName));
        List<DefaultAnnotationLink> result = new ArrayList<>(stringValues.length);

        for (String stringValue : stringValues) {
            final String url = getUrl(annotationName, stringValue);
            result.add(new DefaultAnnotationLink(url, stringValue));
        }

        return result;
    }

    /**
     * Get an url from a string value.
     * <p/>
     * The implementation of this method should not consider the possibility of multiple links.
     * Splitting into multiple links is handled in this class.
     *
     * @param annotationName the name of the annotation
     * @param stringValue    the string value of the annotation.
     * @return the url corresponding to the string value. This should be what would
     * be useful to put in a <a href="[url]">[link]</a>
     * @throws IllegalArgumentException if no url can be found for the given value.
     */
    protected abstract String getUrl(String annotationName, String stringValue) throws IllegalArgumentException;
}
