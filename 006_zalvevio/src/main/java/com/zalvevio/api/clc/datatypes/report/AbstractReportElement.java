package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.ReportVisitor;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifiable;
import com.zalvevio.data.Replaceable;

import java.util.List;
import java.util.Objects;

/**
 * The base class of all {@link ReportElement}s in the GUI.
 *
 */
public abstract class AbstractReportElement implements ReportElement, Replaceable, ReportIdentifiable {

	private static final long serialVersionUID = 9025663443445378106L;

	/**
	 * The default font used: Helvetica
	 */
	public static final String DEFAULT_FONT_NAME = "Helvetica";

	/**
	 * The identifier meaning no identifier at all
	 */
	public static final ReportElementIdentifier NO_IDENTIFIER = null;
	protected ReportElementIdentifier identifier;
	private ClcObject originLink;
	/**
	 * Transient: the entry is not persisted and is null after the element is restored.
	 */
	private transient Object entry;

	protected String fontName = DEFAULT_FONT_NAME;

	/**
	 * Constructs a {@link AbstractReportElement} with an identifier.
	 *
	 * @param identifier
	 */
	public AbstractReportElement(ReportElementIdentifier identifier) {
		super();
		this.identifier = identifier;
	}

	/**
	 * Constructs a {@link AbstractReportElement} with an identifier and an
	 * origin link.
	 *
	 * @param identifier
	 * @param originLink
	 *            the default is null
	 */
	public AbstractReportElement(ReportElementIdentifier identifier, ClcObject originLink) {
		super();
		this.identifier = identifier;
		this.originLink = originLink;
	}

	public ReportElementIdentifier getIdentifier() {
		return identifier;
	}

	/**
	 * A visitor implementing both interfaces gets both acceptInner calls, the ReportElementVisitor
	 * one first. A visitor that is not a ClcReportVisitor always gets visit(this), even after the
	 * ReportElementVisitor call.
	 */
	public final void accept(ReportVisitor visitor) {
		if (visitor instanceof ReportElementVisitor) {
			acceptInner((ReportElementVisitor) visitor);
		}
		if (visitor instanceof ClcReportVisitor) {
			acceptInner((ClcReportVisitor) visitor);
		} else {
			visitor.visit(this);
		}
	}

	/**
	 * Handle a visitor of type {@link ClcReportVisitor}.
	 *
	 * @param visitor
	 *            the visitor
	 */
	protected abstract void acceptInner(ClcReportVisitor visitor);

	/**
	 * Handle a visitor of type {@link ReportElementVisitor}.
	 *
	 * @param visitor
	 *            the visitor
	 */
	protected abstract void acceptInner(ReportElementVisitor visitor);

	/**
	 * Copies the common fields identifier, fontName and originLink into the
	 * given clone. The origin link is copied with {@link ClcObject#createObject()}.
	 *
	 * @param clone the clone into which all fields are copied
	 */
	protected final void copyFieldsInto(AbstractReportElement clone) {
		clone.identifier = this.identifier;
		clone.fontName = this.fontName;
		// The identifier and font name are shared. The origin link is a new object made with
		// createObject, so the clone does not share it.
		clone.originLink = (this.originLink == null) ? null : this.originLink.createObject();
	}

	/**
	 * @return <code>true</code> if this element has the same contents as the other,
	 *         <code>false</code> otherwise.
	 */
	public final boolean sameContentsAs(Object o) {
		// The classes must match exactly, so an instance of a subclass never matches an instance
		// of its parent class.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		AbstractReportElement other = (AbstractReportElement) o;
		if (!Objects.equals(identifier, other.identifier)) {
			return false;
		}
		if (!Objects.equals(fontName, other.fontName)) {
			return false;
		}
		// Fails when exactly one of the two links is null. Two null links count as equal.
		if (originLink == null != (other.originLink == null)) {
			return false;
		}
		if (originLink != null && !originLink.sameContentsAs(other.originLink)) {
			return false;
		}
		return sameContentsAsInner(other);
	}

	/**
	 * Provides an answer to {@link ReportElement#sameContentsAs(Object)}, but does
	 * not need to check the other object's class nor fields of
	 * {@link AbstractReportElement}.
	 */
	protected abstract boolean sameContentsAsInner(AbstractReportElement other);

	/**
	 * Helper method for elements which contain a list of {@link ReportElement}s.
	 *
	 * @param elements1 first set to compare
	 * @param elements2 second set to compare
	 * @return whether both sets have the same contents and order
	 */
	static final boolean sameContentsAs(List<ReportElement> elements1, List<ReportElement> elements2) {
		// Two null lists are equal, but a null list never equals an empty one. A null entry
		// matches only a null entry at the same position.
		if (elements1 == null != (elements2 == null)) {
			return false;
		}
		if (elements1 == null) {
			return true;
		}
		if (elements1.size() != elements2.size()) {
			return false;
		}
		for (int i = 0, n = elements1.size(); i < n; i++) {
			ReportElement element1 = elements1.get(i);
			ReportElement element2 = elements2.get(i);
			if (element1 != null && element2 != null) {
				if (!element1.sameContentsAs(element2)) {
					return false;
				}
			} else if (element1 != null || element2 != null) {
				return false;
			}
		}
		return true;
	}

	protected Object getReportEntry() {
		return entry;
	}

	protected void setReportEntry(Object entry) {
		this.entry = entry;
	}

	public ClcObject getOriginLink() {
		return originLink;
	}

	public void setOriginLink(ClcObject originLink) {
		this.originLink = originLink;
	}

	/**
	 * Always a one-element array, which holds null when there is no origin link.
	 */
	public ClcObject[] getContainedObjects() {
		return new ClcObject[] { getOriginLink() };
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	// #################################################
	// I/O

	/**
	 * Auxiliary method to construct a {@link ReportElementIdentifier} from a
	 * {@link String}.
	 *
	 * @param s
	 *            input
	 * @return output
	 */
	protected static ReportElementIdentifier stringToIdentifier(String s) {
		// Null maps to NO_IDENTIFIER, which is itself null, and identifierToString maps it back to
		// null. A missing identifier therefore survives a round trip.
		if (s != null) {
			return new ReportElementIdentifier(s);
		} else {
			return NO_IDENTIFIER;
		}
	}

	/**
	 * Auxiliary method to construct a {@link String} from a
	 * {@link ReportElementIdentifier}.
	 *
	 * @param identifier
	 *            input
	 * @return output
	 */
	protected static String identifierToString(ReportElementIdentifier identifier) {
		if (identifier != null) {
			return identifier.getAsString();
		} else {
			return null;
		}
	}

}
