package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.base.misc.ReportGraphicsEnvironment;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.bioinformatics.report.ReportGraphicsElementValue;

import java.io.ObjectStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A report element that shows graphics of its origin object.
 * 
 */
public class ReportGraphicsElement extends AbstractReportElement {

	/** a serial version UID for this class */
	private static final long serialVersionUID = -487172284123673349L;

	// for serializable classes, always include this
	// construct
	public ReportGraphicsElement(ClcObject originLink) {
		// The origin link is the object this element shows and the one passed to visitors.
		super(originLink);
	}
	

	// for serializable classes, always include this
	// construct
	public ReportGraphicsElement() {
		super(null);
	}

	protected void acceptInner(ClcReportVisitor visitor) {
		// Visitors get the origin link, which may be null.
		visitor.visitGraphicsElement(this, getOriginLink());
	}

	/**
	 * Only base fields are copied, and the origin link becomes a new object from its own
	 * createObject.
	 */
	public AbstractReportElement createObject() {
		ReportGraphicsElement other = new ReportGraphicsElement();
		// copy this objects attributes
		this.copyFieldsInto(other);
		return other;
	}

	
    /**
	 * Appends element using declared report Dtd
	 * @param root target component of element
	 * @param document is used to gain access to the factory to create new
	 *        elements.
	 * @param depth of iteration used to format element.
	 * @param scale passed on to the graphics environment.
	 * @param graphicsEnv graphics environment.
	 */
    public void append(Element root, Document document, int depth, double scale, ReportGraphicsEnvironment graphicsEnv) {
        // All rendering is left to the graphics environment, and depth is not used.
        graphicsEnv.append(this, root, document, scale);
    }
    
	/**
	 * Returning true leaves equality to the base class: the same class, font name and origin link
	 * contents.
	 */
	protected boolean sameContentsAsInner(AbstractReportElement obj) {
		// at least they should have the same class...
		return true; 
	}




	
	/**
	 * Implementation of writeReplace method.
	 * 
	 * @return object replacing this result element (implements Value interface).
	 * @exception java.io.ObjectStreamException
	 *                not thrown.
	 */
	public Object writeReplace() throws ObjectStreamException {
		// Only the font name and origin link are stored, because the element has no other state.
		ReportGraphicsElementValue result = new ReportGraphicsElementValue();
		result.fontName = fontName;
		result.originLink = getOriginLink();
		return result;
	}

	/**
	 * Implementation of restoreState method.
	 * 
	 * @param value
	 *            object gotten from WriteReplace method (implements Value
	 *            interface).
	 */
	public void restoreState(Object value) {
		ReportGraphicsElementValue v = (ReportGraphicsElementValue) value;
		fontName = v.fontName;
		this.setOriginLink((ClcObject)v.originLink);
	}


}
