/*
 * Holds a report's ordered top-level elements and, separately, the origin-link objects found
 * anywhere in them, including inside nested composites; these links are exposed as its contained
 * objects. Every add path inserts into the element list, registers the origin links with this
 * report as their container, fires a ReportEvent and marks the report dirty. accept hands the
 * report to the visitor first, then each top-level element in order. Serialization goes through
 * AbstractReportValue: only the element list is written, and the child list is rebuilt on restore.
 */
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
import java.util.List;

public abstract class AbstractReport extends AbstractClcObject implements
		Report {

	private static final long serialVersionUID = 5992645409327748610L;

	private List<ReportElement> l_elements;
	/**
	 * Transient, so it is not serialized; the constructor and restoreStateAbstractReport rebuild
	 * it from l_elements.
	 */
	private transient List<ClcObject> l_children;
	
	public AbstractReport( List<? extends ReportElement> reportElements ){
		l_elements = new ArrayList<>(reportElements);
		l_children = new ArrayList<ClcObject>();
		int numElms = reportElements.size();
		for (int i = 0; i < numElms; i++){
			ReportElement elm = reportElements.get(i);
			addOriginLinksAsChildren(elm, true);
		}
	}
	
	@Override
	public void accept(ReportVisitor visitor) {
		// A ClcReportVisitor also receives the top-level element count; any other visitor gets the
		// generic visit(Report).
		if (visitor instanceof ClcReportVisitor) {
			((ClcReportVisitor) visitor).visitReport(this, l_elements.size());
		} else {
			visitor.visit(this);
		}
		for (ReportElement elm: l_elements) {
			elm.accept(visitor);
		}
	}
	
	/** An origin link will also be added to reportElements that are of type ReportComposites,
	 *  or to its child reportElements if any.
	 */
	private void addOriginLinksAsChildren(ReportElement elm, boolean ownership){

		ClcObject originLink = elm.getOriginLink();
		if (originLink != null){
			l_children.add(originLink);
			// When elements are added live (true), the link's container is set directly. On
			// restore (false), the container is set through the link's object holder instead, and
			// if this report is a PermissionController it is added to the link.
			if (ownership){
				originLink.setContainerObject(this);
			} else {
				originLink.getObjectHolder().setContainerObject(this, originLink, false);
				if (this instanceof PermissionController) {
					originLink.addPermissionController((PermissionController) this);
				}
			}
		}
		if (elm instanceof ReportCompositeElement){
			ReportCompositeElement composite = (ReportCompositeElement) elm;
			List<ReportElement> compositeElements = composite.getReportElementList();
			int numElms = compositeElements.size();
			for (int i=0; i<numElms; i++){
				ReportElement compositeElm = compositeElements.get(i);
				addOriginLinksAsChildren(compositeElm, ownership);
			}
		}
	}
	
	@Override
	public List<ClcObject> getContainedObjects() {
		return Collections.unmodifiableList(l_children);
	}
	
	@Override
	public final List<ReportElement> getReportElements() {
		return Collections.unmodifiableList(l_elements);
	}
	
	public final void clearReportElements(){
		l_elements.clear();
		int numChildren = l_children.size();
		for (int i = 0; i < numChildren; i++){
			// Detaches each origin link from this report before the child list is emptied.
			l_children.get(i).setContainerObject(null);
		}
		l_children.clear();
		fireEvent(new ReportEvent(this));
		setDirty(true);
	}

	@Override
	public final void addReportElement( ReportElement rr_element ) {
		// Appending is insertion at the current size, so single and bulk appends share the indexed
		// paths and their event and dirty handling.
		addReportElement(l_elements.size(), rr_element);
	}


	@Override
	public final void addReportElements(Collection<ReportElement> reportElements) {
		addReportElements(l_elements.size(), reportElements);
	}
	
	
	public final void addReportElement( int index, ReportElement rr_element ) {
		l_elements.add(index,rr_element);
		addOriginLinksAsChildren(rr_element, true);
		fireEvent(new ReportEvent(this));
		setDirty(true);
	}
	
	public final void addReportElements( int index, Collection<ReportElement> reportElements ) {
		l_elements.addAll(index, reportElements);
		for (ReportElement reportElement: reportElements) {
			addOriginLinksAsChildren(reportElement, true);
		}
		fireEvent(new ReportEvent(this));
		setDirty(true);
	}
	
	@Override
	public String getTypeName(){
		return "Report";
	}

	
	/**
	 * Leaves both lists null until restoreStateAbstractReport assigns them.
	 */
	public AbstractReport(){
		; // NOOP
	}
	
	
	// ============= Replaceable Implementation =================
	
	protected final void writeReplaceAbstractReport(AbstractReportValue state) throws ObjectStreamException  {
		super.writeReplaceClcObject( state ); 
		state.elements = l_elements;
	}
	
	protected final void restoreStateAbstractReport(AbstractReportValue state) {
		super.restoreStateClcObject( state );
		this.l_elements = state.elements;
		l_children = new ArrayList<ClcObject>();
		int numElements = l_elements.size();
		for (int i = 0; i < numElements; i++){
			addOriginLinksAsChildren(l_elements.get(i), false);
		}
	}
}
