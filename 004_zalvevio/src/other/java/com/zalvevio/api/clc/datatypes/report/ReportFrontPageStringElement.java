/*
 * Holds a single string and font for a report's front page and plugs it into the report element
 * machinery. Both visitor kinds are sent to front-page callbacks. createObject makes a
 * field-by-field copy through copyFieldsInto plus the setters, and sameContentsAsInner compares
 * font and text. For Java serialization, writeReplace swaps the element for a
 * ReportFrontPageStringElementValue carrying identifier, font, origin link and content, and
 * restoreState reads those same four fields back from such a value.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.data.bioinformatics.report.ReportFrontPageStringElementValue;

import java.awt.Font;
import java.io.ObjectStreamException;
import java.util.Objects;

public final class ReportFrontPageStringElement extends AbstractReportElement {
	public static final Font DEFAULT_FONT = ReportStringElement.BODY;
	private static final long serialVersionUID = -5676474441143296696L;

    private Font font = DEFAULT_FONT;
    private String content;

    /**
     * The font is taken as given, so passing null replaces DEFAULT_FONT with null.
     */
    public ReportFrontPageStringElement(ReportElementIdentifier id, String content, Font font) {
        super(id);
        this.content = content;
        this.font = font;
    }

    /**
     * Leaves content null and the font at DEFAULT_FONT; createObject starts from this blank state
     * before filling it through the setters.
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
    	ReportFrontPageStringElement result = new ReportFrontPageStringElement();

        super.copyFieldsInto(result);
        result.setContent(content);
        result.setFont(font);

        return result;
    }

    @Override
    protected boolean sameContentsAsInner(AbstractReportElement objectInner) {
        ReportFrontPageStringElement other = (ReportFrontPageStringElement)objectInner;

        if (!Objects.equals(font, other.font)) {
            return false;
        }

        if (!Objects.equals(content, other.content)) {
            return false;
        }

        return true;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font f) {
        this.font = f;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        ReportFrontPageStringElementValue v = new ReportFrontPageStringElementValue();

        v.identifier = identifierToString(identifier);

        v.font = font;
        v.originLink = getOriginLink();
        v.content = getContent();
        return v;
    }

    @Override
    public void restoreState(Object anObject) {
        // The cast throws ClassCastException for any other value type; the identifier string is
        // turned back with stringToIdentifier, mirroring identifierToString in writeReplace.
        ReportFrontPageStringElementValue v = (ReportFrontPageStringElementValue)anObject;

        this.identifier = stringToIdentifier(v.identifier);

        this.font = v.font;
        this.content = v.content;
        this.setOriginLink((ClcObject) v.originLink);
    }
}
