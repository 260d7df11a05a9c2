/*
 * Turns the whole value of one named annotation into a single link: supports matches the stored
 * name exactly, and getUrl passes the value's string form to the supplied LinkFunction.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.link;

/**
 * Standard link based on a transformation function. Supports a single link.
 */
public class DefaultAnnotationSingleLinkProvider extends AbstractAnnotationSingleLinkProvider {

    private final String annotationName;
    private final LinkFunction linkFunction;

    public DefaultAnnotationSingleLinkProvider(String annotationName, LinkFunction linkFunction) {
        this.annotationName = annotationName;
        this.linkFunction = linkFunction;
    }

    @Override
    public boolean supports(String annotationName) {
        return this.annotationName.equals(annotationName);
    }

    @Override
    protected String getUrl(String annotationName, String stringValue) {
        // The annotation name argument is ignored, so the URL depends on the value alone.
        return linkFunction.getUrl(stringValue);
    }

    @Override
    public String toString() {
        return annotationName;
    }
}
