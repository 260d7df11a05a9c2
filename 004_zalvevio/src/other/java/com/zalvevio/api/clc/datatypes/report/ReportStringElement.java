/*
 * Holds a piece of report text with a font and a flag for whether it shows on screen, and provides
 * the heading and body fonts used by this and related elements. Each visitor kind is sent to its
 * string-element callback, and ClcReportVisitor also receives the text. createObject builds a
 * blank instance and fills it via copyFieldsInto and the setters; ReportLinkElement extends this
 * class and reuses sameContentsAsInner and restoreState. Serialization swaps in a
 * ReportStringElementValue with identifier, font, visibility, origin link and content.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.data.bioinformatics.report.ReportStringElementValue;

import java.awt.Font;
import java.io.ObjectStreamException;
import java.util.Objects;

/**
 * Represents report elements that are all about strings. These can be of
 * different fonts and sizes.
 */
public class ReportStringElement extends AbstractReportElement {

    private static final long serialVersionUID = 1447203947277334200L;

    public static final Font H1 = new Font("Helvetica", Font.BOLD, 18);
    public static final Font H2 = new Font("Helvetica", Font.BOLD, 16);
    public static final Font H3 = new Font("Helvetica", Font.ITALIC, 16);
    public static final Font H4 = new Font("Helvetica", Font.BOLD, 14);
    public static final Font BODY = new Font("Helvetica", Font.PLAIN, 12);
    public static final Font BODY_ITALIC = new Font("Helvetica", Font.ITALIC, 12);

    /**
     * Ordered from largest heading down to body text; BODY_ITALIC is not among them.
     */
    public static final Font[] HEADER_TYPES = {H1, H2, H3, H4, BODY};

    /**
     * Constructors that take no font keep BODY, and visibility defaults to shown.
     */
    private Font font = BODY;
    private boolean onScreenVisibility = true;
    private String content;

    /**
     * Only this constructor sets an explicit identifier; all the others use NO_IDENTIFIER.
     */
    public ReportStringElement(ReportElementIdentifier id, String content, Font font, boolean showOnScreen) {
        super(id);
        this.content = content;
        this.font = font;
        onScreenVisibility = showOnScreen;
    }

    public ReportStringElement() {
        super(NO_IDENTIFIER);
    }

    public ReportStringElement(String content) {
        super(NO_IDENTIFIER);
        this.content = content;
    }

    public ReportStringElement(String content, Font font) {
        this(content);
        this.font = font;
    }

    /**
     * Unlike the (String, Font) form this does not chain through this(content), but it reaches the
     * same state with the flag set.
     */
    public ReportStringElement(String content, boolean showOnScreen) {
        super(NO_IDENTIFIER);
        this.content = content;
        setonScreenVisibility(showOnScreen);
    }

    public ReportStringElement(ClcObject link, String content) {
        super(NO_IDENTIFIER, link);
        this.content = content;
    }

    @Override
    protected void acceptInner(ClcReportVisitor visitor) {
        visitor.visitStringElement(this, content);
    }

    @Override
    protected void acceptInner(ReportElementVisitor visitor) {
        visitor.visitStringElement(this);
    }

    @Override
    public ReportStringElement createObject() {
    	ReportStringElement result = new ReportStringElement();

        super.copyFieldsInto(result);

        result.setContent(content);
        result.setFont(font);
        result.setonScreenVisibility(onScreenVisibility);

        return result;
    }

    @Override
    protected boolean sameContentsAsInner(AbstractReportElement objectInner) {
        ReportStringElement other = (ReportStringElement)objectInner;

        if (onScreenVisibility != other.onScreenVisibility) {
            return false;
        }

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

    public boolean getonScreenVisibility() {
        return onScreenVisibility;
    }

    public void setonScreenVisibility(boolean onScreen) {
        onScreenVisibility = onScreen;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        ReportStringElementValue v = new ReportStringElementValue();

        v.identifier = identifierToString(identifier);

        v.font = font;
        v.onScreenVisibility = onScreenVisibility;
        v.originLink = getOriginLink();
        v.content = getContent();
        return v;
    }

    @Override
    public void restoreState(Object anObject) {
        ReportStringElementValue v = (ReportStringElementValue)anObject;

        this.identifier = stringToIdentifier(v.identifier);

        this.font = v.font;
        this.onScreenVisibility = v.onScreenVisibility;
        this.setOriginLink((ClcObject) v.originLink);
        this.content = v.content;
    }
}
