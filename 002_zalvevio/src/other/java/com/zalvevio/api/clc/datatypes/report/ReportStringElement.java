package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.base.misc.ReportGraphicsEnvironment;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.bioinformatics.report.ReportStringElementValue;

import java.awt.Font;
import java.io.ObjectStreamException;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A string element that stores a string in a report.
 * Contents include fix style. Internally this element
 * uses a java.lang.String object.
 *  
 */
public class ReportStringElement
    extends AbstractReportElement {
	private static final long serialVersionUID = 1447203947277334200L; 

    /** H1 */
	public final static Font H1 = new Font("Helvetica",Font.BOLD,18);

    /** H2 */
	public final static Font H2 = new Font("Helvetica",Font.BOLD,16);

	/** H3 */
    public final static Font H3 = new Font("Helvetica",Font.ITALIC,16);

    /** H4 */
    public final static Font H4 = new Font("Helvetica",Font.BOLD,14);

    /** body*/
    public final static Font BODY = new Font("Helvetica",Font.PLAIN,12);

    /** Enumeration type */
    public final static Font[] HEADER_TYPES = { H1,H2,H3,H4,BODY };

    /**
     * Plain 12-point Helvetica (BODY) unless a constructor or setFont replaces it.
     */
    private Font font = BODY;
    private String content;
	private boolean onScreenVisibility = true;

    //	for serializable classes, always include this construct
    public ReportStringElement() {
        super(null);
    }

    /**
     * Creates a ReportStringElement with given content.
     * @param content Content of string element.
     */
    public ReportStringElement(String content) {
        super(null);
        this.content = content;
    }

    public ReportStringElement(String content, boolean onScreenVisibility) {
        super(null);
        this.content = content;
        setonScreenVisibility(onScreenVisibility);
    }

    /**
     * Only the content goes to the visitor; font and visibility stay on the element.
     */
    protected void acceptInner(ClcReportVisitor visitor) {
        visitor.visitStringElement(this,content);
    }
    
    /**
     * The copy shares the same Font instance. ReportLinkElement overrides this method to keep its
     * URL.
     */
    public ReportStringElement createObject() {
        ReportStringElement other = new ReportStringElement();
        //	copy this objects attributes
        this.copyFieldsInto(other);
        //	copy local attributes
        other.setContent(content);
        other.setFont(font);
        other.setonScreenVisibility(onScreenVisibility);
        return other;
    }

    /**
     * Fonts are compared with Font.equals, so H2 matches a separately built bold 16-point
     * Helvetica.
     */
    protected boolean sameContentsAsInner(AbstractReportElement obj) {
        ReportStringElement ks = (ReportStringElement) obj;
		if (onScreenVisibility != ks.onScreenVisibility)
			return false;
        //	compare attributes
        if (!Objects.equals(font, ks.font)) return false;
        if (!Objects.equals(content, ks.content)) return false;
        return true;
    }

    /**
     * Creates a ReportStringElement with given content and the given font.
     * @param content Content of string element.
     * @param font Font of string element.
     */
    public ReportStringElement(String content, Font font) {
        // Runs the one-argument constructor first, so the origin link is null, and then replaces
        // the BODY default.
        this(content);
        this.font = font;
    }

	public ReportStringElement(ClcObject originLink, String c) {
		super(originLink);
		this.content = c;
		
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
    
    public void append(Element root, Document document, int depth, double scale, ReportGraphicsEnvironment graphicsEnv) {
        // Create appropriate xml structure
        Element string = document.createElement("string");
        root.appendChild(string);
        // Example: H3 (italic 16) writes font-size="16pt", font-style="italic" and
        // font-weight="500", while H1 writes "18pt", "normal" and "800". Only size, italic and
        // bold reach the XML, not the font name.
        string.setAttribute("font-size",Integer.toString(font.getSize()) +"pt");
        if (font.isItalic())
            string.setAttribute("font-style","italic");
        else
            string.setAttribute("font-style","normal");
        if (font.isBold())
            string.setAttribute("font-weight","800");
        else
            string.setAttribute("font-weight","500");
        string.appendChild(document.createTextNode(content));
    }
    

    public boolean getonScreenVisibility() {
    	return this.onScreenVisibility;
    }
    
    public void setonScreenVisibility(boolean vis) {
    	this.onScreenVisibility = vis;
    }
    
    /**
     * Implementation of writeReplace method.
     * @return  a new Value instance filled with data of this element.
     * @exception  java.io.ObjectStreamException  not thrown.
     */
    public Object writeReplace() throws ObjectStreamException {
        ReportStringElementValue result = new ReportStringElementValue();
        result.font = font;
        result.onScreenVisibility = onScreenVisibility;
        // The origin link is stored as the same reference.
        result.originLink = getOriginLink();
        result.content = getContent();
        return result;
    }

    /**
     * Implementation of restoreState method.
     * @param value  an instance of the corresponding Value class.
     */
    public void restoreState(Object value) {
        // Throws ClassCastException unless value is a ReportStringElementValue or a subtype, which
        // ReportLinkElement.restoreState relies on.
        ReportStringElementValue v = (ReportStringElementValue) value;
        font = v.font;
        onScreenVisibility = v.onScreenVisibility;
        this.setOriginLink((ClcObject) v.originLink);
        content = v.content;
    }



}
