/*
 * Holds a piece of report text with a font and an on-screen visibility flag, and defines the
 * Helvetica fonts used for headings and body text. Visitors of the CLC kind receive the content
 * string; createObject copies the base fields, then content, font and visibility, and
 * sameContentsAsInner compares those three. Persistence writes a ReportStringElementValue holding
 * the identifier, font, visibility, origin link and content, and restoreState reads the same
 * fields back. ReportLinkElement reuses the constructors, equality check and restoreState from
 * here.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.data.bioinformatics.report.ReportStringElementValue;

import java.awt.Font;
import java.io.ObjectStreamException;
import java.util.Objects;

/**
 * A container for a string
 * 
 */
public class ReportStringElement extends AbstractReportElement {

    private static final long serialVersionUID = 1447203947277334200L;

    // Defines available styles/constants
    public final static Font H1 = new Font("Helvetica", Font.BOLD, 18);
    public final static Font H2 = new Font("Helvetica", Font.BOLD, 16);
    public final static Font H3 = new Font("Helvetica", Font.ITALIC, 16);
    public final static Font H4 = new Font("Helvetica", Font.BOLD, 14);
    public final static Font BODY = new Font("Helvetica", Font.PLAIN, 12);
    public final static Font BODY_ITALIC = new Font("Helvetica", Font.ITALIC, 12);

    /**
     * Lists the heading levels from largest to smallest, followed by plain body text. BODY_ITALIC
     * is not in the list.
     */
    public final static Font[] HEADER_TYPES = new Font[] { H1, H2, H3, H4, BODY };

    /**
     * Defaults to BODY, so elements built without a font render as plain 12-point text.
     */
    private Font font = BODY;
    private boolean onScreenVisibility = true;

    private String content;

    /**
     * Font and content are stored exactly as given, including null.
     */
    public ReportStringElement(ReportElementIdentifier identifier, String content, Font font, boolean onScreenVisibility) {
        super(identifier);
        this.content = content;
        this.font = font;
        this.onScreenVisibility = onScreenVisibility;
    }

    /**
     * Uses NO_IDENTIFIER, whereas the graphics and front page no-argument constructors pass null.
     */
    public ReportStringElement() {
        super(NO_IDENTIFIER);
    }

    public ReportStringElement(String content) {
        super(NO_IDENTIFIER);
        this.content = content;
    }

    public ReportStringElement(String content, Font font) {
        // Chaining sets the identifier and content first; the given font then replaces the BODY
        // default.
        this(content);
        this.font = font;
    }

    public ReportStringElement(String content, boolean onScreenVisibility) {
        super(NO_IDENTIFIER);
        this.content = content;
        this.setonScreenVisibility(onScreenVisibility);
    }

    public ReportStringElement(ClcObject originLink, String content) {
        super(NO_IDENTIFIER, originLink);
        this.content = content;
    }

    @Override
    protected void acceptInner(ClcReportVisitor visitor) {
        visitor.visitStringElement(this, this.content);
    }

    @Override
    protected void acceptInner(ReportElementVisitor visitor) {
        visitor.visitStringElement(this);
    }

    @Override
    public ReportStringElement createObject() {
        // The copy starts from the no-argument constructor, so every field is overwritten below or
        // by copyFieldsInto.
        ReportStringElement c = new ReportStringElement();
        super.copyFieldsInto(c);
        c.setContent(this.content);
        c.setFont(this.font);
        c.setonScreenVisibility(this.onScreenVisibility);
        return c;
    }

    @Override
    protected boolean sameContentsAsInner(AbstractReportElement o) {
        ReportStringElement e = (ReportStringElement) o;
        // The boolean is checked first; font and content use Objects.equals, so two null values
        // count as equal.
        if (this.onScreenVisibility != e.onScreenVisibility) {
            return false;
        }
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

    public boolean getonScreenVisibility() {
        return onScreenVisibility;
    }

    public void setonScreenVisibility(boolean onScreenVisibility) {
        this.onScreenVisibility = onScreenVisibility;
    }

    /*
     * Persistence support
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        ReportStringElementValue rv = new ReportStringElementValue();
        rv.identifier = identifierToString(identifier);
        rv.font = this.font;
        rv.onScreenVisibility = this.onScreenVisibility;
        rv.originLink = this.getOriginLink();
        rv.content = this.getContent();
        return rv;
    }

    @Override
    public void restoreState(Object value) {
        ReportStringElementValue rv = (ReportStringElementValue) value;
        // The identifier string is turned back into an identifier object, reversing
        // identifierToString in writeReplace.
        this.identifier = stringToIdentifier(rv.identifier);
        this.font = rv.font;
        this.onScreenVisibility = rv.onScreenVisibility;
        // The cast fails with a ClassCastException if the stored link is not a ClcObject.
        this.setOriginLink((ClcObject) rv.originLink);
        this.content = rv.content;
    }

}
