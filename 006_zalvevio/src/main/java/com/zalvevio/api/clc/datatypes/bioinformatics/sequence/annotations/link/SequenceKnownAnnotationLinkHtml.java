package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.link;

import com.zalvevio.api.base.util.HtmlTools;

import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

public class SequenceKnownAnnotationLinkHtml {

    /**
     * Use the given provider to construct an HTML string with the links for the given annotation value.
     *
     * @param provider        the link provider.
     * @param annotationName  the annotation name.
     * @param annotationValue the annotation value.
     * @return an html string
     * @throws IllegalArgumentException in case the provider does not support the given annotationName/annotationValue
     * combination.
     */
    public static String constructHtmlWithLinks(SequenceKnownAnnotationLinkProvider provider, String annotationName, Object annotationValue) throws IllegalArgumentException {
        // Values the provider flags are rejected here, before any links are built.
        if (!provider.supportsUrlForValue(annotationName, annotationValue)) {
            throw new IllegalArgumentException("Links not supported for the given value of " + annotationName + ": " + annotationValue);
        }

        final List<? extends SequenceKnownAnnotationLink> links = provider.getLinks(annotationName, annotationValue);

        final StringBuilder sb = new StringBuilder();
        sb.append( "<html>");

        // An empty link list yields just "<html></html>".
        for (int i = 0; i < links.size(); i++) {
            if (i > 0) {
                // Asked for only between links, so single-link providers, whose getSeparator
                // throws, are never called here.
                final String separator = provider.getSeparator(annotationName);
                final String escapedSeparator = escape(separator);
                sb.append(escapedSeparator);
            }
            final SequenceKnownAnnotationLink link = links.get(i);
            final String url = link.getUrl();
            final String caption = link.getCaption();
            final String escapedCaption = escape(caption);
            // Only the caption is escaped here; the url is passed to HtmlTools unchanged.
            final String hyperlink = HtmlTools.getHyperlink(url, escapedCaption);
            sb.append(hyperlink);
        }

        sb.append("</html>");
        return sb.toString();
    }

    private static String escape(String s) {
        // HTML escaping must come first, or each inserted &nbsp; would become &amp;nbsp;. Every
        // whitespace character, including tabs and newlines, becomes one &nbsp;, so ", " renders
        // as ",&nbsp;".
        final String escapedHtml = StringEscapeUtils.escapeHtml4(s);
        // replace all whitespace with &nbsp; so it is preserved when the html is rendered.
        final String escapedSpace = escapedHtml.replaceAll("\\s", "&nbsp;");
        return escapedSpace;
    }
}
