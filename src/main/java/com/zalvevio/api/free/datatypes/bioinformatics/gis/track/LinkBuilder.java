package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.tools.HtmlString;

/**
 * Joins links into one piece of HTML.
 */
public interface LinkBuilder {

    /**
     * Adds a link, shown as linkDisplay.
     */
    void addLink(String link, String linkDisplay);

    /**
     * The HTML of the links added since the last call, or null if there were none.
     */
    HtmlString done();
}
