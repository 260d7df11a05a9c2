package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.link;

/**
 * Standard links based on a known separator and a transformation function. Supports multiple links.
 */
public class DefaultAnnotationMultiLinkProvider extends AbstractAnnotationMultiLinkProvider {

    private final String annotationName;

    /**
     * The separator that separates between multiple annotations.
     */
    private final String separator;

    /**
     * The function to get a link from the given string.
     */
    private final LinkFunction linkFunction;

    /**
     * The name must be non-null, since supports() calls equals on it. The separator and function
     * apply to whatever name is passed later; those arguments are ignored.
     */
    public DefaultAnnotationMultiLinkProvider(String annotationName, String separator, LinkFunction linkFunction) {
        this.annotationName = annotationName;
        this.separator = separator;
        this.linkFunction = linkFunction;
    }

    @Override
    public boolean supports(String annotationName) {
        return this.annotationName.equals(annotationName);
    }

    @Override
    public String getSeparator(String annotationName) throws UnsupportedOperationException {
        // Also used by the HTML builder to rejoin links, so it should read well when displayed.
        return separator;
    }

    @Override
    protected String getUrl(String annotationName, String stringValue) {
        return linkFunction.getUrl(stringValue);
    }

    @Override
    public String toString() {
        return annotationName;
    }
}
