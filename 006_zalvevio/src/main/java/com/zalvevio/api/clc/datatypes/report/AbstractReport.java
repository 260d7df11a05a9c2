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

/**
 * The base class of all {@link Report}s in the GUI.
 *
 */
public abstract class AbstractReport extends AbstractClcObject implements Report {

	private static final long serialVersionUID = 5992645409327748610L;

	private List<ReportElement> elements;
	private transient List<ClcObject> children;

	/**
	 * Registers each element's origin link, including links nested in composite elements, as a
	 * child contained by this report.
	 */
	public AbstractReport(List<? extends ReportElement> elements) {
		// this is our own list so that it is not modified by external entities
		this.elements = new ArrayList<ReportElement>(elements);
		children = new ArrayList<ClcObject>();
		for (int i = 0, n = elements.size(); i < n; i++) {
			ReportElement element = elements.get(i);
			addOriginLinksAsChildren(element, true);
		}
	}

	@Override
	public void accept(ReportVisitor visitor) {
		// A ClcReportVisitor is told the element count in place of visit(this). Every visitor then
		// gets the elements in order.
		if (visitor instanceof ClcReportVisitor) {
			((ClcReportVisitor) visitor).visitReport(this, elements.size());
		} else {
			visitor.visit(this);
		}
		for (ReportElement element : elements) {
			element.accept(visitor);
		}
	}

	/**
	 * Walks the element and its composite children depth first, collecting every non-null origin
	 * link. New elements only get their container set. On restore the container is set through the
	 * link's object holder, and this report is added as a permission controller when it is one.
	 */
	private void addOriginLinksAsChildren(ReportElement element, boolean newElements) {
		ClcObject child = element.getOriginLink();
		if (child != null) {
			children.add(child);
			if (newElements) {
				child.setContainerObject(this);
			} else {
				child.getObjectHolder().setContainerObject(this, child, false);
				if (this instanceof PermissionController) {
					child.addPermissionController((PermissionController) this);
				}
			}
		}
		if (element instanceof ReportCompositeElement) {
			List<ReportElement> childElements = ((ReportCompositeElement) element).getReportElementList();
			for (int i = 0, n = childElements.size(); i < n; i++) {
				ReportElement childElement = childElements.get(i);
				addOriginLinksAsChildren(childElement, newElements);
			}
		}
	}

	public List<ClcObject> getContainedObjects() {
		return Collections.unmodifiableList(children);
	}

	/**
	 * Returns the report elements of this report, in the order presentation.
	 *
	 * @return elements as an immutable list
	 */
	public final List<ReportElement> getReportElements() {
		return Collections.unmodifiableList(elements);
	}

	/**
	 * Remove all elements. This will cause a {@link ReportEvent} to be fired.
	 */
	public final void clearReportElements() {
		// Children are detached from this report before the list is cleared. The event and the
		// dirty flag come last.
		elements.clear();
		int n = children.size();
		for (int i = 0; i < n; i++) {
			ClcObject child = children.get(i);
			child.setContainerObject(null);
		}
		children.clear();
		fireEvent(new ReportEvent(this));
		setDirty(true);
	}

	/**
	 * Add an element. This will cause a {@link ReportEvent} to be fired.
	 *
	 * @param reportElement the element to add
	 */
	public final void addReportElement(ReportElement reportElement) {
		addReportElement(elements.size(), reportElement);
	}

	/**
	 * Add elements. This will cause a {@link ReportEvent} to be fired.
	 *
	 * @param reportElements the element to add
	 */
	public final void addReportElements(Collection<ReportElement> reportElements) {
		addReportElements(elements.size(), reportElements);
	}

	/**
	 * Add element at given index. This will cause a {@link ReportEvent} to be fired.
	 *
	 * @param index the index at which to add the element
	 * @param reportElement the element to add
	 */
	public final void addReportElement(int index, ReportElement reportElement) {
		elements.add(index, reportElement);
		addOriginLinksAsChildren(reportElement, true);
		fireEvent(new ReportEvent(this));
		setDirty(true);
	}

	/**
	 * Add elements at given index. This will cause a {@link ReportEvent} to be fired.
	 *
	 * @param index the index at which to add the element
	 * @param reportElements the elements to add
	 */
	public final void addReportElements(int index, Collection<ReportElement> reportElements) {
		// Elements go in at index, but their links are appended to the end of children, so the two
		// lists need not be in the same order.
		elements.addAll(index, reportElements);
		for (ReportElement element : reportElements) {
			addOriginLinksAsChildren(element, true);
		}
		fireEvent(new ReportEvent(this));
		setDirty(true);
	}

	public String getTypeName() {
		return "Report";
	}

	// ###########################################################
	// I/O

	public AbstractReport() {
	}

	protected final void writeReplaceAbstractReport(AbstractReportValue value) throws ObjectStreamException {
		super.writeReplaceClcObject(value);
		// The value shares this report's element list.
		value.elements = elements;
	}

	/**
	 * children is transient, so it is rebuilt from the restored elements. The restored list is
	 * used directly, not copied.
	 */
	protected final void restoreStateAbstractReport(AbstractReportValue value) {
		super.restoreStateClcObject(value);
		elements = value.elements;
		children = new ArrayList<ClcObject>();
		for (int i = 0, n = elements.size(); i < n; i++) {
			ReportElement element = elements.get(i);
			addOriginLinksAsChildren(element, false);
		}
	}

}
