package com.zalvevio.api.clc.print.fo.viewer;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;

/**
 * Something that can lay itself out again through FOP, for a preview to show it anew.
 */
public interface Renderable {

    /**
     * Renders the content with the user agent to the given output format.
     */
    void renderTo(FOUserAgent userAgent, String outputFormat) throws FOPException;
}
