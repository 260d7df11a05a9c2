/*
 * Extends the string element with a URL, so it carries the parent's content, font, on-screen
 * visibility and origin link plus a link target. Visitors of the CLC kind receive the URL rather
 * than the text, and both equality and copies include it. Persistence writes a
 * ReportLinkElementValue and restores the inherited fields through the parent before reading the
 * URL.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.data.bioinformatics.report.ReportLinkElementValue;

import java.awt.Font;
import java.io.ObjectStreamException;
import java.util.Objects;

/**
 * A container for a string with an underlying link
 * 
 */
public final class ReportLinkElement extends ReportStringElement {

    private static final long serialVersionUID = 4302725445666448432L;

    /**
     * Stays empty unless it is set through the full constructor, setURL or restoreState; the
     * shorter constructors leave it empty.
     */
    private String url = "";

    public ReportLinkElement(ReportElementIdentifier identifier, String content, Font font, boolean onScreenVisibility, String url) {
        super(identifier, content, font, onScreenVisibility);
        this.url = url;
    }

    /**
     * Implicitly calls the parent's no-argument constructor, so the identifier is NO_IDENTIFIER.
     */
    public ReportLinkElement() {
    }

    public ReportLinkElement(String content) {
        super(content);
    }

    public ReportLinkElement(String content, Font font) {
        super(content, font);
    }

    public ReportLinkElement(String content, boolean onScreenVisibility) {
        super(content, onScreenVisibility);
    }

    public ReportLinkElement(ClcObject originLink, String content) {
        super(originLink, content);
    }

    @Override
    protected void acceptInner(ClcReportVisitor visitor) {
        visitor.visitLinkElement(this, url);
    }

    @Override
    protected void acceptInner(ReportElementVisitor visitor) {
        visitor.visitLinkElement(this);
    }

    @Override
    public ReportLinkElement createObject() {
        ReportLinkElement c = new ReportLinkElement();
        // Every inherited field is set through setters rather than by calling the parent's
        // createObject, which would build a plain ReportStringElement instead of a link.
        super.copyFieldsInto(c);
        c.setContent(this.getContent());
        c.setFont(this.getFont());
        c.setonScreenVisibility(this.getonScreenVisibility());
        c.setURL(this.getURL());
        return c;
    }

    @Override
    protected boolean sameContentsAsInner(AbstractReportElement o) {
        // The parent compares visibility, font and content first; the URL is compared only if
        // those match, and two null URLs count as equal.
        return super.sameContentsAsInner(o) && Objects.equals(this.url, ((ReportLinkElement) o).url);
    }

    public void setURL(String URL) {
        this.url = URL;
    }

    public String getURL() {
        return url;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        ReportLinkElementValue rv = new ReportLinkElementValue();
        rv.identifier = identifierToString(identifier);
        rv.font = this.getFont();
        rv.onScreenVisibility = this.getonScreenVisibility();
        rv.originLink = this.getOriginLink();
        rv.content = this.getContent();
        rv.URL = this.url;
        return rv;
    }

    @Override
    public void restoreState(Object value) {
        // The parent casts the same value to ReportStringElementValue, so this works only because
        // ReportLinkElementValue is assignable to that type.
        super.restoreState(value);
        final ReportLinkElementValue rv = (ReportLinkElementValue) value;
        url = rv.URL;
    }

}
