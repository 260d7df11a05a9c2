package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.link;

/**
 * One hyperlink: the target url and the caption shown for it.
 */
public interface SequenceKnownAnnotationLink {

    /**
     * The url. E.g. "http://..."
     *
     * @return the url
     */
    String getUrl();

    /**
     * The link caption. E.g. "GO:0012345"
     *
     * @return the link caption.
     */
    String getCaption();
}
