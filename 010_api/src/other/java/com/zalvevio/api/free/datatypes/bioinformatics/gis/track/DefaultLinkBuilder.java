/*
 * Joins formatted HTML links into one HtmlString: addLink appends one anchor per call, with the
 * separator between anchors, and done returns the result and resets for the next batch.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.tools.HtmlString;

import java.text.MessageFormat;

public class DefaultLinkBuilder implements LinkBuilder {

    private final String anchorFormat;
    private final String linkFormat;
    private final String displayFormat;
    private final String separator;
    
    private StringBuilder sb;
    
    public DefaultLinkBuilder(String anchorFormat, String linkFormat, String displayFormat, String separator) {
        this.anchorFormat = anchorFormat;
        this.linkFormat = linkFormat;
        this.displayFormat = displayFormat;
        this.separator = separator;
    }
    
    /**
     * The first call starts the buffer; later calls add the separator first, so for two links the
     * result is anchor1, separator, anchor2 with no leading or trailing separator.
     */
    public final void addLink(String link, String display) {
        if(sb == null) {
            sb = new StringBuilder("".intern());
        } else {
            sb.append(separator);
        }
        // The link and the display text are each put through their own pattern as argument {0},
        // then fill {0} and {1} of the anchor pattern.
        sb.append(MessageFormat.format(anchorFormat, MessageFormat.format(linkFormat, link), MessageFormat.format(displayFormat, display)));
    }

    /**
     * Returns null when no link was added; clearing the buffer lets the same builder start a new
     * list.
     */
    public HtmlString done() {
        if(sb == null)
            return null;
        sb.append("".intern());
        HtmlString ret = new HtmlString(sb.toString());
        sb = null;
        return ret;
    }

}
