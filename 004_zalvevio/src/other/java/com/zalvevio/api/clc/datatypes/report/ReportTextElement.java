/*
 * Report element for a block of text in a given font, with a flag marking it as BLAST output.
 * Visitors are dispatched to text-element callbacks, and createObject copies the base fields,
 * font, content and flag. Serialization goes through ReportTextElementValue, where the flag is
 * encoded in the ID field as the BLAST_IDENTIFIER string or null.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.data.bioinformatics.report.ReportTextElementValue;

import java.awt.Font;
import java.io.ObjectStreamException;
import java.util.Objects;

public final class ReportTextElement extends AbstractReportElement {

    private static final long serialVersionUID = 939750376528700544L;
    private static final String BLAST_IDENTIFIER = "BLAST";
    public static final Font BODY = new Font("Helvetica", Font.PLAIN, 12);
    private Font font = BODY;
    private boolean blast = false;
    private String content;

    public ReportTextElement(ReportElementIdentifier id, String content, Font font) {
        super(id);
        this.content = content;
        this.font = font;
    }

    /**
     * Uses this class's own BODY font, plain 12-point Helvetica, which has the same values as
     * ReportStringElement.BODY but is a separate instance.
     */
    public ReportTextElement(ReportElementIdentifier id, String content) {
        this(id, content, BODY);
    }

    public ReportTextElement() {
        super(NO_IDENTIFIER);
    }

    public ReportTextElement(String content) {
        this(NO_IDENTIFIER, content);
    }

    public ReportTextElement(ClcObject link, String content, Font font, boolean blast) {
        super(NO_IDENTIFIER, link);
        this.content = content;
        this.blast = blast;
    }

    public boolean isBlast() {
        return blast;
    }

    @Override
    protected void acceptInner(ClcReportVisitor visitor) {
        visitor.visitTextElement(this, content);
    }

    @Override
    protected void acceptInner(ReportElementVisitor visitor) {
        visitor.visitTextElement(this);
    }

    @Override
    public ReportTextElement createObject() {
    	ReportTextElement result = new ReportTextElement();

        super.copyFieldsInto(result);
        result.setFont(font);
        result.setContent(content);
        result.blast = blast;

        return result;
    }

    @Override
    protected boolean sameContentsAsInner(AbstractReportElement objectInner) {
    	ReportTextElement other = (ReportTextElement)objectInner;
        if (!Objects.equals(font, other.font)) {
            return false;
        }

        if (!Objects.equals(content, other.content)) {
            return false;
        }

        return true;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        ReportTextElementValue v = new ReportTextElementValue();

        v.identifier = identifierToString(identifier);
        
        v.font = font;
        v.originLink = getOriginLink();
        v.content = getContent();
        // restoreState turns this back with BLAST_IDENTIFIER.equals, so a null or any other ID
        // gives false, while a flagged element written here comes back flagged.
        v.ID = blast ? BLAST_IDENTIFIER : null;
        return v;
    }

    @Override
    public void restoreState(Object anObject) {
        ReportTextElementValue v = (ReportTextElementValue)anObject;
        
        this.identifier = stringToIdentifier(v.identifier);

        this.font = v.font;
        this.setOriginLink((ClcObject) v.originLink);
        this.content = v.content;
        this.blast = BLAST_IDENTIFIER.equals(v.ID);
    }
}
