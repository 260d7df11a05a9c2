/*
 * Represents a report entry that shows a graphical view of its origin object, optionally tied to
 * an editor class key. Visitors get the origin link, and copies keep the key. Persistence uses a
 * ReportGraphicsElementValue holding the identifier, font name, origin link and key.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.data.bioinformatics.report.ReportGraphicsElementValue;

import java.io.ObjectStreamException;

/**
 * A graphical view of the linked origin object
 * 
 */
public class ReportGraphicsElement extends AbstractReportElement {

    private static final long serialVersionUID = -487172284123673349L;
    /**
     * Null unless the three-argument constructor was used or restoreState set it.
     */
    private String editorClassKey;

    public ReportGraphicsElement(ReportElementIdentifier identifier, ClcObject originLink, String editorClassKey) {
        super(identifier, originLink);
        this.editorClassKey = editorClassKey;
    }

    public ReportGraphicsElement(ReportElementIdentifier identifier, ClcObject originLink) {
        super(identifier, originLink);
    }

    /**
     * Uses NO_IDENTIFIER, while the no-argument constructor passes null.
     */
    public ReportGraphicsElement(ClcObject originLink) {
        super(NO_IDENTIFIER, originLink);
    }

    /**
     * Used by createObject, which fills the fields afterwards; the identifier stays null until
     * then.
     */
    public ReportGraphicsElement() {
        super(null);
    }

    @Override
    protected void acceptInner(ClcReportVisitor visitor) {
        visitor.visitGraphicsElement(this, getOriginLink());
    }

    @Override
    protected void acceptInner(ReportElementVisitor visitor) {
        visitor.visitGraphicsElement(this);
    }

    public String getEditorClassKey() {
        return editorClassKey;
    }

    @Override
    public AbstractReportElement createObject() {
        ReportGraphicsElement c = new ReportGraphicsElement();
        super.copyFieldsInto(c);
        // Set directly on the field because the class has no setter for it.
        c.editorClassKey = this.editorClassKey;
        return c;
    }

    /**
     * Returning true means that two graphics elements always pass this step, even when their
     * editor keys or origin links differ.
     */
    @Override
    protected boolean sameContentsAsInner(AbstractReportElement o) {
        // Graphics elements are not compared by contents
        return true;
    }

    /*
     * Persistence support
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        ReportGraphicsElementValue rv = new ReportGraphicsElementValue();
        rv.identifier = identifierToString(identifier);
        rv.fontName = fontName;
        rv.originLink = this.getOriginLink();
        rv.editorClassKey = editorClassKey;
        return rv;
    }

    @Override
    public void restoreState(Object value) {
        ReportGraphicsElementValue rv = (ReportGraphicsElementValue) value;
        this.identifier = stringToIdentifier(rv.identifier);
        this.fontName = rv.fontName;
        this.editorClassKey = rv.editorClassKey;
        // The cast fails with a ClassCastException if the stored link is not a ClcObject.
        this.setOriginLink((ClcObject) rv.originLink);
    }
}
