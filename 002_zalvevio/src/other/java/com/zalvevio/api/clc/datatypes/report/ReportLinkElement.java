package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.bioinformatics.report.ReportLinkElementValue;

import java.awt.Font;
import java.io.ObjectStreamException;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A link string element that stores a string in a report.
 * Contents include fix style. Internally this element
 * uses a java.lang.String object.
 *  
 */
public final class ReportLinkElement
    extends ReportStringElement {
    
	/** A serial version UID for this class*/
	private static final long serialVersionUID = 4302725445666448432L; 

	/** url*/
	private String url = "";

	/**
	 * url starts as "" for every constructor, so getURL returns null only after setURL(null).
	 */
	public ReportLinkElement() {
        super();
    }

    /**
     * Creates a ReportLinkElement with given content.
     * @param content Content of link element.
     */
    public ReportLinkElement(String content) {
    	super(content);
    
    }


    /**
     * Creates a ReportLinkElement with given content and the given font.
     * @param content Content of link element.
     * @param font Font of string element.
     */
    public ReportLinkElement(String content, Font font) {
        super(content,font);
    }


	/**
	 * @param content Content of link element.
	 * @param onScreenVisibility whether the element is visible on screen.
	 */
	public ReportLinkElement(String content, boolean onScreenVisibility) {
		super(content, onScreenVisibility);
	}


	/**
	 * @param originLink object the element refers to.
	 * @param content Content of link element.
	 */
	public ReportLinkElement(ClcObject originLink, String content) {
		super(originLink, content);
	}

    protected void acceptInner(ClcReportVisitor visitor) {
        // The visitor gets the URL; content and font stay reachable through the element.
        visitor.visitLinkElement(this,url);
    }
    
    /**
     * Builds a ReportLinkElement instead of calling super.createObject, which returns a plain
     * ReportStringElement without the URL.
     */
    public ReportLinkElement createObject() {
        ReportLinkElement other = new ReportLinkElement();
        //	copy this objects attributes
        super.copyFieldsInto(other);
        other.setContent(this.getContent());
        other.setFont(this.getFont());
        other.setonScreenVisibility(this.getonScreenVisibility());
        other.setURL(this.getURL());
        return other;
    }

    protected boolean sameContentsAsInner(AbstractReportElement obj) {        
        // The parent compares visibility, font and content, and the URL is checked on top. The
        // cast holds because the base class has already required an exact class match.
        return super.sameContentsAsInner(obj) && Objects.equals(url, ((ReportLinkElement) obj).url);
    }

    public void setURL(String s) {
    	url = s;
    }

    public String getURL() {
    	return url;
    }
    
    public void append(Element root, Document document) {
        // Create appropriate xml structure
        Element link = document.createElement("link");
        root.appendChild(link);
        // Example: a bold 14-point font gives font-size="14pt", font-style="normal" and
        // font-weight="800".
        link.setAttribute("font-size",Integer.toString(getFont().getSize()) +"pt");
        if (getFont().isItalic())
            link.setAttribute("font-style","italic");
        else
            link.setAttribute("font-style","normal");
        if (getFont().isBold())
            link.setAttribute("font-weight","800");
        else
            link.setAttribute("font-weight","500");
        link.setAttribute("url", url);
        link.appendChild(document.createTextNode(getContent()));

    }
    
    /**
     * Implementation of writeReplace method.
     * @return  a new Value instance filled with data of this element.
     * @exception  java.io.ObjectStreamException  not thrown.
     */
    public Object writeReplace() throws ObjectStreamException {
        // A ReportLinkElementValue is built here instead of the parent's so that the URL is
        // stored.
        ReportLinkElementValue result = new ReportLinkElementValue();
        result.font = getFont();
        result.onScreenVisibility = getonScreenVisibility();
        result.originLink = getOriginLink();
        result.content = getContent();
        result.URL = url;
        return result;
    }

    /**
     * Implementation of restoreState method.
     * @param value  an instance of the corresponding Value class.
     */
    public void restoreState(Object value) {
    	// The parent casts value to ReportStringElementValue, so a ReportLinkElementValue must be
    	// one. That call restores font, visibility, origin link and content.
    	super.restoreState(value);
        url = ((ReportLinkElementValue)value).URL;
    }

}
