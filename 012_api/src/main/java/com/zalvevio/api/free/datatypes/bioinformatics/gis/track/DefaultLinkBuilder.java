/*
 * Joins links into one HTML string: each addLink formats one anchor, and done wraps them in html
 * tags and resets the builder for the next set.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.tools.HtmlString;

import java.text.MessageFormat;

public class DefaultLinkBuilder implements LinkBuilder {

    private final String anchorFormat;
    
    private final String linkFormat;
    
    private final String displayFormat;
    
    private final String separator;
    
    /**
     * Null before the first link and after done; decides whether a separator goes first.
     */
    private StringBuilder sb = null;
    
    public DefaultLinkBuilder(String anchorFormat, String linkFormat, String displayFormat, String separator) {
        this.anchorFormat = anchorFormat;
        this.linkFormat = linkFormat;
        this.displayFormat = displayFormat;
        this.separator = separator;
    }
    
    @Override
    public final void addLink(String link, String linkDisplay) {
        if (sb == null) {
            sb = new StringBuilder("<html>");
        } else {
            sb.append(separator);
        }
        // anchorFormat receives the formatted link as {0} and the formatted display text as {1};
        // MessageFormat treats single quotes in these patterns as quoting.
        sb.append(MessageFormat.format(anchorFormat, 
                MessageFormat.format(linkFormat, link), 
                MessageFormat.format(displayFormat, linkDisplay)));
    }

    @Override
    public HtmlString done() {
        if (sb == null) {
            // No links gives null, not empty html.
            return null;
        }
        sb.append("</html>");
        HtmlString result = new HtmlString(sb.toString());
        sb = null;
        return result;
    }

}
