/*
 * Holds a link whose url and caption are fixed in the constructor and returned unchanged.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.link;

/**
 * A hyperlink given by its url and caption.
 */
public class DefaultAnnotationLink implements SequenceKnownAnnotationLink {

    private final String url;
    private final String caption;

    public DefaultAnnotationLink(String url, String caption) {
        this.url = url;
        this.caption = caption;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getCaption() {
        return caption;
    }

    @Override
    public String toString() {
        // For example, caption "Gene" and url "u" give "Gene (u)". A null part prints as "null".
        return caption + " (" + url + ")";
    }
}
