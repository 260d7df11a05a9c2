/*
 * Report element that shows a graphic through its origin link, optionally tagged with an editor
 * class key. Visitors receive the element, and the ClcReportVisitor also gets the origin link.
 * createObject copies the base fields and the key, and writeReplace and restoreState move
 * identifier, fontName, origin link and key through a ReportGraphicsElementValue for
 * serialization.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.data.bioinformatics.report.ReportGraphicsElementValue;

import java.io.ObjectStreamException;

public class ReportGraphicsElement extends AbstractReportElement {

	private static final long serialVersionUID = -487172284123673349L;

    private String editorClassKey;

    public ReportGraphicsElement(ReportElementIdentifier id, ClcObject itemToBeResized, String editorClassKey) {
        super(id, itemToBeResized);
        this.editorClassKey = editorClassKey;
    }

    public ReportGraphicsElement(ReportElementIdentifier id, ClcObject itemToBeResized) {
        super(id, itemToBeResized);
    }

    /**
     * Uses NO_IDENTIFIER, whereas the no-argument constructor passes null; the key stays null
     * unless the three-argument form is used.
     */
    public ReportGraphicsElement(ClcObject itemToBeResized) {
        super(NO_IDENTIFIER, itemToBeResized);
    }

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

    /**
     * @return the editorClassKey
     */
    public String getEditorClassKey() {
        return editorClassKey;
    }

    @Override
    public AbstractReportElement createObject() {
    	ReportGraphicsElement result = new ReportGraphicsElement();

        super.copyFieldsInto(result);
        result.editorClassKey = editorClassKey;

        return result;
    }

    /**
     * Adds no checks of its own, so elements that differ only in editorClassKey count as having
     * the same contents here.
     */
    @Override
    protected boolean sameContentsAsInner(AbstractReportElement objectInner) {
        return true;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        ReportGraphicsElementValue v = new ReportGraphicsElementValue();

        v.identifier = identifierToString(identifier);
        // fontName is inherited state, carried along so that restoreState can set it again.
        v.fontName = fontName;
        v.originLink = getOriginLink();
        v.editorClassKey = editorClassKey;

        return v;
    }

    @Override
    public void restoreState(Object anObject) {
        ReportGraphicsElementValue v = (ReportGraphicsElementValue)anObject;

        this.identifier = stringToIdentifier(v.identifier);
        this.fontName = v.fontName;
        this.editorClassKey = v.editorClassKey;
        this.setOriginLink((ClcObject) v.originLink);
    }
}
