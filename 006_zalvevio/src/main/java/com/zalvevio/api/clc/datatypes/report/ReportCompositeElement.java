package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.data.bioinformatics.report.ReportCompositeElementValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A composite report element
 * <p>
 * The composite element is used to describe a composition of other elements.
 * The typical report would consist of one of these elements with a set of
 * children
 * 
 */
public class ReportCompositeElement extends AbstractReportElement {

    private static final long serialVersionUID = -7843883715466203846L;
    /**
     * Children in order. Visiting, copying, comparing and saving all follow this order.
     */
    private List<ReportElement> reportElements = new ArrayList<>();
    private String caption = "";
    private boolean onScreenVisibility = true;

    /**
     * Initialize the composite using elements from a list.
     * 
     * @param identifier
     *            the identifier
     * @param caption
     *            the caption to use
     * @param elements
     *            the element list to use as children
     * @param onScreenVisibility
     *            whether the composite is shown on screen
     */

    public ReportCompositeElement(ReportElementIdentifier identifier, String caption, List<ReportElement> elements, boolean onScreenVisibility) {
        super(identifier);
        this.caption = caption;
        // Keeps the caller's list itself, not a copy. Later changes to that list show up here, and
        // addReportElement needs it to be modifiable.
        reportElements = elements;
        this.onScreenVisibility = onScreenVisibility;
    }

    public ReportCompositeElement() {
        // Leaves the identifier null; createObject and restoreState fill in the fields afterwards.
        super(null);
    }

    @Override
    protected void acceptInner(ClcReportVisitor visitor) {
        // Depth-first: the composite is reported first, then each child in list order, recursing
        // into nested composites.
        visitor.visitComposite(this, reportElements.size(), caption);
        for (ReportElement child : reportElements) {
            child.accept(visitor);
        }
    }

    @Override
    protected void acceptInner(ReportElementVisitor visitor) {
        // Does not recurse. Callers use acceptInChildren to reach the children.
        visitor.visitComposite(this);
    }

    /**
     * Accept a visitor in all of the elements in the composite
     * 
     * @param visitor
     *            the visitor to use
     * 
     */
    public void acceptInChildren(ReportElementVisitor visitor) {
        for (ReportElement child : reportElements) {
            child.accept(visitor);
        }
    }

    @Override
    public ReportCompositeElement createObject() {
        ReportCompositeElement c = new ReportCompositeElement();
        super.copyFieldsInto(c);

        c.setCaption(caption);
        c.setOnScreenVisibility(onScreenVisibility);
        // Children are copied through their own createObject, so the copy shares no child objects
        // with this composite.
        for (ReportElement re : reportElements) {
            c.addReportElement(re.createObject());
        }

        return c;
    }

    @Override
    protected boolean sameContentsAsInner(AbstractReportElement o) {
        ReportCompositeElement e = (ReportCompositeElement) o;
        if (!Objects.equals(caption, e.caption))
            return false;
        if (onScreenVisibility != e.onScreenVisibility) {
            return false;
        }
        // Children take part in the comparison, so two composites with equal captions still differ
        // if any child differs.
        if (!sameContentsAs(this.reportElements, e.reportElements)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true if the composite element has a caption
     * 
     * @return if report has a caption
     */
    public boolean hasCaption() {
        // A null caption and an empty one both count as having no caption.
        return caption != null && !caption.equals("");
    }

    /**
     * Append a report element to the end of the element list
     * 
     * @param e
     *            the element to be added
     */
    public void addReportElement(ReportElement e) {
        reportElements.add(e);
    }

    /**
     * Get all the elements in the composite
     * 
     * @return the elements in the composite
     */
    public ReportElement[] getReportElements() {
        // Returns a new array, so later additions do not change it and changes to it do not affect
        // the composite.
        return reportElements.toArray(new ReportElement[reportElements.size()]);
    }

    public List<ReportElement> getReportElementList() {
        // A read-only view that still reflects elements added later.
        return Collections.unmodifiableList(reportElements);
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean getOnScreenVisibility() {
        return onScreenVisibility;
    }

    public void setOnScreenVisibility(boolean onScreenVisibility) {
        this.onScreenVisibility = onScreenVisibility;
    }

    /*
     * ----- Persistence support -----
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        ReportCompositeElementValue rv = new ReportCompositeElementValue();
        rv.identifier = identifierToString(identifier);
        rv.caption = caption;
        // Copies the list so later additions do not change the saved value, but the child objects
        // are shared, not copied.
        rv.reportElements = new ArrayList<>(this.reportElements);
        rv.fontName = fontName;
        rv.onScreenVisibility = onScreenVisibility;
        return rv;
    }

    @Override
    public void restoreState(Object value) {
        ReportCompositeElementValue rv = (ReportCompositeElementValue) value;
        identifier = stringToIdentifier(rv.identifier);
        caption = rv.caption;
        reportElements = new ArrayList<>(rv.reportElements);
        fontName = rv.fontName;
        // A stored value without the flag restores as visible, matching the field default.
        if (rv.onScreenVisibility != null) {
            onScreenVisibility = (boolean) rv.onScreenVisibility;
        } else {
            onScreenVisibility = true;
        }
    }
}
