package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.ReportEvent;
import com.zalvevio.api.free.datatypes.report.ReportVisitor;
import com.zalvevio.data.bioinformatics.report.AbstractReportValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract base implementation of a report
 * 
 */
public abstract class AbstractReport
	extends AbstractClcObject
	implements Report {

    /** The report elements List. */
    private List<ReportElement> elements;
    
    /** The list of Clc Objects that are added as children because they are referenced in the report. */
    private transient List<ClcObject> children;

	/** A serial version UID for this class */
	private static final long serialVersionUID = 5992645409327748610L; 

    /**
     * Creates a new report with the specified report elements
     * @param newElements report elements to add
     */
    public AbstractReport(List<? extends ReportElement> newElements){
    	// Copies the caller's list, so later changes to it do not alter the report. A null list
    	// throws before any link is attached.
    	elements = new ArrayList<ReportElement>(newElements);
    	children = new ArrayList<ClcObject>();  
    	// Only top-level elements are looped here; addOriginLinksAsChildren descends into
    	// composites itself.
    	int n = newElements.size();
    	for (int i=0;i<n;i++) {
    		ReportElement element = (ReportElement)newElements.get(i);    		
    		addOriginLinksAsChildren(element, true);
    	}    	
    }
    
    /**
     * A ClcReportVisitor is first told how many top-level elements follow; any other visitor gets
     * visit(this). Either way the elements are then visited in list order.
     */
    public void accept(ReportVisitor visitor) {
        if (visitor instanceof ClcReportVisitor)
            ((ClcReportVisitor)visitor).visitReport(this,elements.size());        
        else
            visitor.visit(this);
        for (Iterator<ReportElement> iter = elements.iterator(); iter.hasNext(); )
            iter.next().accept(visitor);
    }
    
	/**
     * This method is recursively called on composite report elements to add the ClcObject that
     * is referenced in a ReportElement as a child of the report.
     * @param element the element to add.
     * @param newReport true if this is a new report, false if it is being restored from disk.
     */
    private void addOriginLinksAsChildren(ReportElement element, boolean newReport) {
        // Walks the element tree depth first, so children holds the origin links in document
        // order, nested ones included. An object linked twice is added twice, and a null element
        // throws NullPointerException.
        ClcObject link = element.getOriginLink();
        if ( link != null ) {
            children.add(link);
        	// A new report takes the linked object as its own through setContainerObject. A
        	// restored one only reconnects through the object holder, passing false.
        	if (newReport) {
        		link.setContainerObject(this);
        	} else {
        		//When loading, the children must just be connected to the parent
        		link.getObjectHolder().setContainerObject(this, link, false);
        		//also add permission mechanism when loading
        		if (this instanceof PermissionController) {
        			// Only the restore path registers this report as a permission controller, and
        			// only when the concrete subclass implements PermissionController.
        			link.addPermissionController((PermissionController) this);
        		}
        	}
        }
        if (element instanceof ReportCompositeElement) {
        	List<ReportElement> list = ((ReportCompositeElement)element).getReportElementList();
        	int m = list.size();
        	for (int j=0;j<m;j++) {
        		ReportElement el = (ReportElement)list.get(j);
        		addOriginLinksAsChildren(el, newReport);
        	}
        }
    }
    
	/**
	 * Gets the references objects list, used to query those objects when saving/deleting, 
	 * so referenced objects can be saved/deleted before this object.
	 * @return the referenced objects, as an unmodifiable list of ClcObjects.
	 */
	 public List<ClcObject> getContainedObjects() {
     	// Read-only view that follows later changes to children rather than a snapshot.
     	return Collections.unmodifiableList(children);
     }
	


    /** Returns an immutable list of report elements.
     * 
     * @return An unmodifiable list of the report elements.
     */
    public final List<ReportElement> getReportElements() {
        return Collections.unmodifiableList(elements);
    }
    
    /**
     * Clears all report elements
     */
    public final void clearReportElements() {
    	// Each linked object is detached from this report before the children list is emptied,
    	// since clearing first would lose them. The event and dirty flag come last, so listeners
    	// see the empty report.
    	elements.clear();
        int n = children.size();
        for (int i=0;i<n;i++) {
        	ClcObject el = (ClcObject)children.get(i);
        		el.setContainerObject(null);
        }    	
        children.clear();
        fireEvent(new ReportEvent(this));
        setDirty(true);
    }
    
    /**
     * Adds the specified report element to the end of the report
     * @param element element to add
     */
    public final void addReportElement(ReportElement element) {
    	// Appending goes through the indexed form, so the event and dirty flag are raised in one
    	// place.
    	addReportElement(elements.size(), element);
    }

    /**
     * Adds the specified report elements to the end of the report
     * @param newElements elements to add
     */
    public final void addReportElements(Collection<ReportElement> newElements) {
    	addReportElements(elements.size(), newElements);
    }

    /**
     * Adds the specified report element to the specified position in the report
     * @param element element to add
     * @param index position to insert the element
     */
    public final void addReportElement(int index, ReportElement element) {
    	// The list insert runs first. An index below zero or above the size throws
    	// IndexOutOfBoundsException before any link is attached or event fired, leaving the report
    	// unchanged.
    	elements.add(index,element);
        addOriginLinksAsChildren(element, true); 
        fireEvent(new ReportEvent(this));
        setDirty(true);
    }
    
    /**
     * Adds the specified report elements to the specified position in the report
     * @param index position to insert the first element
     * @param newElements elements to add
     */
    public final void addReportElements(int index, Collection<ReportElement> newElements) {
    	// Same order as the single insert. Listeners get one event for the whole batch, even when
    	// newElements is empty.
    	elements.addAll(index,newElements);
		for (Iterator<ReportElement> iter = newElements.iterator(); iter.hasNext(); ) {
			ReportElement element = iter.next();
            addOriginLinksAsChildren(element, true);
		}
        fireEvent(new ReportEvent(this));
        setDirty(true);
    }    

	/**
	 * No-argument constructor for subclasses.
	 */
	@Deprecated
	public AbstractReport() {
		// Leaves elements and children null. restoreStateAbstractReport must run before any other
		// method, or that method throws NullPointerException.
		super(); 
	}

    /**
     * Implementation of writeReplace method.
     * @param value  an instance of the corresponding XValue class, filled with data of this report.
     * @exception  java.io.ObjectStreamException  passed on from the
     *             writeReplace implementation of the superclass.
     */
    protected final void writeReplaceAbstractReport(AbstractReportValue value) throws ObjectStreamException {
    	super.writeReplaceClcObject(value);
    	// Hands the Value the live list, not a copy.
    	value.elements = elements;
    }

    /**
     * Implementation of restoreState method.
     * @param value  an instance of the corresponding XValue class.
     */
    protected final void restoreStateAbstractReport(AbstractReportValue value) {
    	super.restoreStateClcObject(value);
    	// The report takes the Value's list itself. children is transient, so it is rebuilt from
    	// the elements with newReport false, which reconnects links without setting a new
    	// container.
    	elements = value.elements;
    	children = new ArrayList<ClcObject>();
    	int n = elements.size();
    	for (int i=0;i<n;i++) {
    		ReportElement element = (ReportElement)elements.get(i);
            addOriginLinksAsChildren(element, false);    		
    	}
    }

}
