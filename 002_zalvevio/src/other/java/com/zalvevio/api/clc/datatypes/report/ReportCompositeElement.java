package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.base.misc.ReportGraphicsEnvironment;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.data.bioinformatics.report.ReportCompositeElementValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A composite report element
 *  
 */
public class ReportCompositeElement
    extends AbstractReportElement {
	
    
	private static final long serialVersionUID = -7843883715466203846L;

    /** Internal List of ReportElements */
    private List<ReportElement> reportElements;

    /** Caption */
    private String caption;

	/**
	 * Defaults to true, both here and when a restored Value carries no visibility.
	 */
	private boolean onScreenVisibility;
	
    //	for serializable classes, always include this construct
    public ReportCompositeElement() {
    	super(null);
        reportElements = new ArrayList<ReportElement>();
        caption = "";
        onScreenVisibility = true;
    }

    /**
     * The child count and caption go to the visitor before the children, which follow in list
     * order.
     */
    protected void acceptInner(ClcReportVisitor visitor) {
        visitor.visitComposite(this,reportElements.size(),caption);
        for (Iterator<ReportElement> iter = reportElements.iterator(); iter.hasNext(); )
            iter.next().accept(visitor);
    }
    
    /**
     * Deep copy: each child is copied through its own createObject, and the origin link through
     * copyFieldsInto.
     */
    public ReportCompositeElement createObject() {
        ReportCompositeElement other = new ReportCompositeElement();
        //	copy this objects attributes
        this.copyFieldsInto(other);
        // copy local attributes
        other.setCaption(caption);
        other.setOnScreenVisibility(onScreenVisibility);
        //	copy children
        for (Iterator<ReportElement> i = reportElements.iterator(); i.hasNext(); ) {
            other.addReportElement(i.next().createObject());
        }
        return other;
    }
    

    /**
     * Children are compared in order, so the same elements rearranged count as different.
     */
    protected boolean sameContentsAsInner(AbstractReportElement obj) {
        ReportCompositeElement ks = (ReportCompositeElement) obj;

        if (!Objects.equals(caption, ks.caption)) return false;
        if (onScreenVisibility != ks.onScreenVisibility) return false;

        // child objects
        if (!sameContentsAs(reportElements,ks.reportElements)) return false;

        return true;
    }
    
    /**
     * Appends element using declared report Dtd
     * @param root target component of element
     * @param document to gain access to factory to create new elements.
     * @param depth of iteration used to format element.
     * @param scale passed on to the child elements.
     * @param graphicsEnv graphics environment.
     */
    public void append(Element root, Document document, int depth, double scale, ReportGraphicsEnvironment graphicsEnv) {
        Element composite = document.createElement("composite");
        // Example: a composite appended at depth 0 writes level="0", and its children are appended
        // at depth 1.
        composite.setAttribute("level", Integer.toString(depth));
        root.appendChild(composite);

        // A null or empty caption produces no caption element.
        if (caption != null  &&  !caption.equals("")) {
            // Create caption
            Element end = document.createElement("caption");
            composite.appendChild(end);
            end.appendChild(document.createTextNode(caption));
        }

        // Create rest of element's children
        for (Iterator<ReportElement> i = reportElements.iterator(); i.hasNext(); ) {
            ReportElement element = i.next();
            // Overwrites each child's font name with this composite's before rendering, and the
            // change stays on the children afterwards.
            element.setFontName(fontName);
            element.append(composite, document, depth+1, scale, graphicsEnv);
        }

    }
    
    /**
     * Adds an element to internal List of report elements
     */
    public void addReportElement(ReportElement element) {
        reportElements.add(element);
    }

    /**
     * Gets all report elements
     */
    public ReportElement[] getReportElements() {
        // A fresh array on each call; changing it does not touch the composite.
        return (ReportElement[])reportElements.toArray(new ReportElement[reportElements.size()]);
    }
    
    /**
     * Gets the contents of the report as an immutable List
     */
    public List<ReportElement> getReportElementList() {
    	// Read-only view that still reflects elements added later.
    	return Collections.unmodifiableList(this.reportElements);
    }

    /**
     * Gets the element's caption.
     * @return Caption of element.
     */
    public String getCaption() {
        return caption;
    }

    /**
     * Sets the header of the element.
     * @param Caption to set.
     */
    public void setCaption(String caption) {
        this.caption = caption;
    }
    

    /**
     * Implementation of writeReplace method.
     * @return object replacing this composite report element (implements
     *     Value interface).
     * @exception  java.io.ObjectStreamException  not thrown.
     */
    public Object writeReplace() throws ObjectStreamException {
        ReportCompositeElementValue result = new ReportCompositeElementValue();
        result.caption = caption;
        // Copies the list so the stored Value is unaffected by later additions; the child elements
        // themselves are shared.
        result.reportElements = new ArrayList<ReportElement>(this.reportElements);
        result.fontName = fontName;
        // Stored boxed, so restoreState can tell an absent value (null) from false.
        result.onScreenVisibility = new Boolean(onScreenVisibility);
        return result;
    }

    /**
     * Implementation of restoreState method.
     * @param value  object gotten from writeReplace method (implements Value
     *      interface).
     */
    public void restoreState(Object value) {
        ReportCompositeElementValue v = (ReportCompositeElementValue)value;
        caption = v.caption;
        // Copies the Value's list into a new ArrayList, so addReportElement can append to it
        // whatever list type was stored.
        reportElements = new ArrayList<ReportElement>(v.reportElements);
        fontName = v.fontName;
        // A null visibility restores as true.
        onScreenVisibility = (v.onScreenVisibility != null) ? v.onScreenVisibility : true;
    }

	public boolean getOnScreenVisibility() {
		return onScreenVisibility;
	}

	public void setOnScreenVisibility(boolean onScreenVisibility) {
		this.onScreenVisibility = onScreenVisibility;
	}
    

}
