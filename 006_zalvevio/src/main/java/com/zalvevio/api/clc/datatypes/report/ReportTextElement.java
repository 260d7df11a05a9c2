/*
 * A report element holding a string of content, a Font and a blast flag. The font defaults to
 * BODY, which is 12-point plain Helvetica. Serialization goes through ReportTextElementValue,
 * where the flag is encoded as an ID field holding BLAST_IDENTIFIER or null and is decoded by
 * comparing against it. A ReportElementVisitor receives the element; a ClcReportVisitor also
 * receives the content.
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

    public static final Font BODY = new Font("Helvetica", Font.PLAIN, 12);
    private static final String BLAST_IDENTIFIER = "BLAST";

    /**
     * The BODY default only survives the no-argument constructor; the other constructors overwrite
     * it with their argument, even if that argument is null.
     */
    private Font font = BODY;
    private String content;

    // stored as the BLAST identifier in the serialized value
    private boolean blast;

    public ReportTextElement(ReportElementIdentifier identifier, String content, Font font) {
        super(identifier);

        this.content = content;
        this.font = font;
    }

    public ReportTextElement(ReportElementIdentifier identifier, String content) {
        this(identifier, content, BODY);
    }

    public ReportTextElement() {
        super(NO_IDENTIFIER);
    }

    public ReportTextElement(String content) {
        this(NO_IDENTIFIER, content);
    }

    /**
     * The only constructor that sets the blast flag or an origin link; the identifier is always
     * NO_IDENTIFIER here.
     */
    public ReportTextElement(ClcObject originLink,
                             String content,
                             Font font,
                             boolean blast) {
        super(NO_IDENTIFIER, originLink);

        this.font = font;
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
        // The copy starts from the no-argument constructor, and its fields are then copied over.
        // blast is assigned directly because it has no setter.
        ReportTextElement clone = new ReportTextElement();
        super.copyFieldsInto(clone);
        clone.setFont(font);
        clone.setContent(content);
        clone.blast = blast;
        return clone;
    }

    @Override
    protected boolean sameContentsAsInner(AbstractReportElement o) {
        ReportTextElement other = (ReportTextElement) o;
        // The blast flag is not compared. Font and content use Objects.equals, so two null values
        // match.
        if (!Objects.equals(font, other.font)) return false;
        if (!Objects.equals(content, other.content)) return false;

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
        ReportTextElementValue rv = new ReportTextElementValue();
        rv.identifier = identifierToString(identifier);
        rv.font = font;
        rv.originLink = getOriginLink();
        rv.content = getContent();
        // true is written as the "BLAST" ID, and false as null.
        rv.ID = blast ? BLAST_IDENTIFIER : null;

        return rv;
    }

    @Override
    public void restoreState(Object value) {
        ReportTextElementValue rv = (ReportTextElementValue) value;
        identifier = stringToIdentifier(rv.identifier);
        font = rv.font;
        setOriginLink((ClcObject)rv.originLink);
        content = rv.content;
        // Calling equals on the constant means a null ID gives false instead of throwing.
        blast = BLAST_IDENTIFIER.equals(rv.ID);
    }
}
