/*
 * An HTML widget that shows a data location's short URL, escaped, and gives the full URL as its
 * tooltip.
 */
package com.zalvevio.client.thin.gui.views;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HTML;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

/**
 * Shows the short URL of a data location, with the whole URL as its tooltip.
 */
public class ClcUrlParameterHtml extends HTML {

    private final ClcUrlParameter clcUrlParameter;

    public ClcUrlParameterHtml(ClcUrlParameter clcUrlParameter) {
        this.clcUrlParameter = clcUrlParameter;
        // A null parameter leaves the widget empty and without a tooltip.
        if (clcUrlParameter != null) {
            // Falls back to the full URL when there is no short one.
            String shortUrl = clcUrlParameter.getClcShortUrl() != null ? clcUrlParameter.getClcShortUrl() : clcUrlParameter.getClcUrl();
            // Escaping makes markup in a URL show as text. String.valueOf turns a missing URL into
            // the text "null".
            setHTML(SafeHtmlUtils.htmlEscape(String.valueOf(shortUrl)));
            if (clcUrlParameter.getClcUrl() != null) {
                setTitle(clcUrlParameter.getClcUrl());
            }
        }
    }

    public ClcUrlParameter getClcUrlParameter() {
        return clcUrlParameter;
    }
}
