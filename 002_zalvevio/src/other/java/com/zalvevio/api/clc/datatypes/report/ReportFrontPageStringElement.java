package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.base.misc.ReportGraphicsEnvironment;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.bioinformatics.report.ReportFrontPageStringElementValue;

import java.awt.Font;
import java.io.ObjectStreamException;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A string element that stores a info in the front page view of the report.
 * Contents include font and styles. 
 *  
 */
public final class ReportFrontPageStringElement extends AbstractReportElement {

	/** a serial version UID  for this class*/
	private static final long serialVersionUID = -5676474441143296696L; 

	/**
	 * Default used when no font is given. A null passed to setFont is kept as is, and
	 * Objects.equals compares it safely.
	 */
	private Font font = new Font("Helvetica",Font.PLAIN,12);
	private String content;
	private boolean onScreenVisibility = true;

    //	for serializable classes, always include this construct
    public ReportFrontPageStringElement() {
    	super(null);
    }

    public ReportFrontPageStringElement(String c) {
    	super(null);
    	content = c;
    }
    
    /**
     * A null font is accepted and stored.
     */
    public ReportFrontPageStringElement(String c, boolean onScreenVis, Font fo) {
    	super(null);
    	content = c;
    	setonScreenVisibility(onScreenVis);
    	setFont(fo);
    }
    
    public ReportFrontPageStringElement(ClcObject originLink, String c) {
    	super(originLink);
    	content = c;
    }
    
    /**
     * Only the content is passed; the font and visibility stay on the element.
     */
    protected void acceptInner(ClcReportVisitor visitor) {
        visitor.visitFrontPageStringElement(this, content);
    }
    
    /**
     * The copy shares the same Font instance; content is an immutable String.
     */
    public ReportFrontPageStringElement createObject() {
        ReportFrontPageStringElement other = new ReportFrontPageStringElement();
        //	copy this objects attributes
        this.copyFieldsInto(other);
        //	copy local attributes
        other.setContent(content);
        other.setonScreenVisibility(onScreenVisibility);
        //	copy local attributes
        other.setFont(font);
        return other;
    }

    /**
     * Visibility, font and content all take part. The base class has already compared the font
     * name and origin link.
     */
    protected boolean sameContentsAsInner(AbstractReportElement obj) {
        ReportFrontPageStringElement ks = (ReportFrontPageStringElement)obj;
		if (onScreenVisibility != ks.onScreenVisibility)
			return false;
        //	compare attributes
        if (!Objects.equals(font, ks.font)) return false;
        if (!Objects.equals(content, ks.content)) return false;
        return true;
    }

    /**
     * Get the font used for the string element.
     * @return instance of Font
     */
    public Font getFont() {
    	return font;
    }

    /**
     * Set the font to use in this string element.
     * @param font to use in this string element
     */
    public void setFont(Font font) {
    	this.font = font;
    }

    public String getContent() {
    	return this.content;
    }
    
    public void setContent(String content) {
    	this.content = content;
    }
    
    /**
     * Only the text is written, under a frontpageinfo element. Font and visibility do not appear
     * in the XML, and depth, scale and graphicsEnv go unused.
     */
    public void append(Element root, Document document, int depth, double scale, ReportGraphicsEnvironment graphicsEnv) {
        // Create appropriate xml structure
        Element frontpageinfo = document.createElement("frontpageinfo");
        root.appendChild(frontpageinfo);
        frontpageinfo.appendChild(document.createTextNode(content));
    }

    public boolean getonScreenVisibility() {
    	return this.onScreenVisibility;
    }
    
    public void setonScreenVisibility(boolean vis) {
    	this.onScreenVisibility = vis;
    }
    
    public Object writeReplace() throws ObjectStreamException {
        ReportFrontPageStringElementValue result = new ReportFrontPageStringElementValue();
        result.font = font;
        result.onScreenVisibility = onScreenVisibility;
        // The origin link goes into the Value as the same reference, without copying.
        result.originLink = getOriginLink();
        result.content = getContent();
        return result;
    }

    public void restoreState(Object value) {
        ReportFrontPageStringElementValue v = (ReportFrontPageStringElementValue) value;
        font = v.font;
        onScreenVisibility = v.onScreenVisibility;
        content = v.content;
        // v.originLink is cast to ClcObject, so the Value must hold one or null.
        this.setOriginLink((ClcObject) v.originLink);
    }

}
