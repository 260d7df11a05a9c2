/*
 * A string element that also carries a URL, stored alongside the inherited content, font and
 * on-screen flag. The ClcReportVisitor gets the URL, while the other visitor kind falls through to
 * the inherited string-element dispatch. append renders the link into an XML DOM tree.
 * Serialization goes through ReportLinkElementValue, with restoreState reusing the parent's
 * restore before reading the URL.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.data.bioinformatics.report.ReportLinkElementValue;

import java.awt.Font;
import java.io.ObjectStreamException;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ReportLinkElement extends ReportStringElement {
	private static final long serialVersionUID = 4302725445666448432L;

	/**
	 * Starts as an empty string for every constructor except the full one, which takes the URL as
	 * given.
	 */
	private String url = "";

    public ReportLinkElement(ReportElementIdentifier id, String content, Font font, boolean showOnScreen, String url) {
        super(id, content, font, showOnScreen);
        this.url = url;
    }

    public ReportLinkElement() {
    }

    public ReportLinkElement(String content) {
        super(content);
    }

    public ReportLinkElement(String content, Font font) {
        super(content, font);
    }

    public ReportLinkElement(String content, boolean showOnScreen) {
        super(content, showOnScreen);
    }

    public ReportLinkElement(ClcObject link, String content) {
        super(link, content);
    }

    @Override
    protected void acceptInner(ClcReportVisitor visitor) {
        visitor.visitLinkElement(this, url);
    }

    @Override
    public ReportLinkElement createObject() {
    	ReportLinkElement result = new ReportLinkElement();

        super.copyFieldsInto(result);

        result.setContent(getContent());
        result.setFont(getFont());
        result.setonScreenVisibility(getonScreenVisibility());
        result.setURL(getURL());

        return result;
    }

    @Override
    protected boolean sameContentsAsInner(AbstractReportElement objectInner) {
    	// Equal only when all inherited checks (visibility, font, content) pass and the URLs
    	// match, with two null URLs counting as equal.
    	return super.sameContentsAsInner(objectInner) && Objects.equals(this.url, ((ReportLinkElement)objectInner).url);
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
    
    /**
     * Appends a new link child to parent and requires a non-null font. For the BODY font (plain,
     * 12) the attributes come out as font-size 12pt, font-style normal and font-weight 500; a bold
     * italic font gives italic and 800.
     */
    public void append(Element parent, Document doc) {
    	
    	Element linkElement = doc.createElement("link");
    	parent.appendChild(linkElement);

    	linkElement.setAttribute("font-size", Integer.toString(getFont().getSize()) + "pt");
    	if (getFont().isItalic()) {
    		linkElement.setAttribute("font-style", "italic");
    	} else {
    		linkElement.setAttribute("font-style", "normal");
    	}
    	if (getFont().isBold()) {
    		linkElement.setAttribute("font-weight", "800");
    	} else {
    		linkElement.setAttribute("font-weight", "500");
    	}
    	linkElement.setAttribute("url", url);
    	linkElement.appendChild(doc.createTextNode(getContent()));
    	
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        ReportLinkElementValue v = new ReportLinkElementValue();

        v.identifier = identifierToString(identifier);
        v.font = getFont();
        v.onScreenVisibility = getonScreenVisibility();
        v.originLink = getOriginLink();
        v.content = getContent();
        v.URL = url;
        return v;
    }

    @Override
    public void restoreState(Object anObject) {
    	super.restoreState(anObject);

        this.url = ((ReportLinkElementValue)anObject).URL;
    }
}
