/*
 * Holds one string and its font for a report's front page. Visitors receive the content directly,
 * and createObject copies the base fields before the content and font. Persistence goes through a
 * ReportFrontPageStringElementValue, which carries the identifier, font, origin link and content.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.data.bioinformatics.report.ReportFrontPageStringElementValue;

import java.awt.Font;
import java.io.ObjectStreamException;
import java.util.Objects;

/**
 * A single string drawn at the front page
 * 
 */

public final class ReportFrontPageStringElement extends AbstractReportElement {

    /**
     * Shares the body font of string elements, so front page text defaults to plain 12-point
     * Helvetica.
     */
    public final static Font DEFAULT_FONT = ReportStringElement.BODY;

    private static final long serialVersionUID = -5676474441143296696L;
    private String content;
    private Font font = DEFAULT_FONT;

    /**
     * The font is stored exactly as given, so passing null replaces the default rather than
     * keeping it.
     */
    public ReportFrontPageStringElement(ReportElementIdentifier identifier, String content, Font font) {
        super(identifier);
        this.content = content;
        this.font = font;
    }

    /**
     * Leaves content null, the font at DEFAULT_FONT and the identifier null; createObject uses it
     * and then fills the fields.
     */
    public ReportFrontPageStringElement() {
        super(null);
    }

    public ReportFrontPageStringElement(String content) {
        super(null);
        this.content = content;
    }

    @Override
    protected void acceptInner(ClcReportVisitor visitor) {
        visitor.visitFrontPageStringElement(this, content);
    }

    @Override
    protected void acceptInner(ReportElementVisitor visitor) {
        visitor.visitFrontPage(this);
    }

    @Override
    public ReportFrontPageStringElement createObject() {
        ReportFrontPageStringElement c = new ReportFrontPageStringElement();
        // The base-class fields are copied first, then the two fields this class owns.
        super.copyFieldsInto(c);
        c.setContent(this.content);
        c.setFont(this.font);
        return c;
    }

    @Override
    protected boolean sameContentsAsInner(AbstractReportElement o) {
        ReportFrontPageStringElement e = (ReportFrontPageStringElement) o;
        // Font.equals compares name, style and size; Objects.equals also treats two null fonts or
        // two null contents as equal.
        if (!Objects.equals(font, e.font))
            return false;
        if (!Objects.equals(content, e.content))
            return false;
        return true;

    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /*
     * Persistence support
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        ReportFrontPageStringElementValue rv = new ReportFrontPageStringElementValue();
        rv.identifier = identifierToString(identifier);
        rv.font = this.font;
        rv.originLink = this.getOriginLink();
        rv.content = this.getContent();
        return rv;
    }

    @Override
    public void restoreState(Object value) {
        ReportFrontPageStringElementValue rv = (ReportFrontPageStringElementValue) value;
        this.identifier = stringToIdentifier(rv.identifier);
        this.font = rv.font;
        this.content = rv.content;
        // The stored link is cast back to ClcObject, so a value holding another type fails here
        // with a ClassCastException.
        this.setOriginLink((ClcObject) rv.originLink);
    }

}
