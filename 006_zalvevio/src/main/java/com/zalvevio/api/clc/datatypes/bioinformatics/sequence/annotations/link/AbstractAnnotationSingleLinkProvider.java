package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.link;

import java.util.Collections;
import java.util.List;

/**
 * Turns the whole value into exactly one link, even when it contains characters another provider
 * would split on.
 */
public abstract class AbstractAnnotationSingleLinkProvider implements SequenceKnownAnnotationLinkProvider {

    @Override
    public List<? extends SequenceKnownAnnotationLink> getLinks(String annotationName, Object annotationValue) {
        final String stringValue = annotationValue.toString();
        final String url = getUrl(annotationName, stringValue);

        DefaultAnnotationLink link = new DefaultAnnotationLink(url, stringValue);
        return Collections.singletonList(link);
    }

    /**
     * Get an url from a string value.
     * <p/>
     * The whole string value is turned into a single link.
     *
     * @param annotationName the name of the annotation
     * @param stringValue the string value of the annotation.
     * @return the url corresponding to the string value. This should be what would
     * be useful to put in a <a href="[url]">[link]</a>
     */
    protected abstract String getUrl(String annotationName, String stringValue);

    /**
     * The HTML builder never reaches this, because it asks for a separator only between links and
     * gets a single link here.
     */
    @Override
    public String getSeparator(String annotationName) throws UnsupportedOperationException {
        // not applicable.
        throw new UnsupportedOperationException("Multiple links are not supported");
    }
}
