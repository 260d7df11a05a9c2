/*
 * Holds a report text element that also carries a URL, which starts as an empty string and changes
 * only through setURL. Content, font and visibility come from the parent. The URL goes to the
 * visitor, into an attribute of its own XML element, and into the serialized
 * ReportLinkElementValue. restoreState lets the parent restore the shared fields first, then reads
 * the URL from the same value.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.bioinformatics.report.ReportLinkElementValue;

import java.awt.Font;
import java.io.ObjectStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public final class ReportLinkElement extends ReportStringElement {

    private static final long serialVersionUID = 4302725445666448432L;
    /**
     * Non-null from construction unless setURL is given null.
     */
    private String url = "";

    public ReportLinkElement() {
    }

    public ReportLinkElement(String content) {
        super(content);
    }

    public ReportLinkElement(String content, Font font) {
        super(content, font);
    }

    public ReportLinkElement(String content, boolean onscreen) {
        super(content, onscreen);
    }

    public ReportLinkElement(final ClcObject originLink, String content) {
        super(originLink, content);
    }

    /**
     * Calls the link-specific visitor method instead of visitStringElement and hands the URL along
     * with this element.
     */
    @Override
    protected void acceptInner(ClcReportVisitor visitor) {
        visitor.visitLinkElement(this, url);
    }

    public void setURL(final String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    // XML element and attribute names, stored encoded
    private static final String[] linkXmlNames = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Rebuilds each stored name by XORing every character with a key chosen by its index mod 5,
     * then interns the result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Adds one child under parent with the content as text. Its attributes are the font size
     * followed by a fixed suffix, italic and bold flags each chosen from two fixed values, and the
     * URL. It takes no column or width arguments, so it overloads the parent's append rather than
     * overriding it.
     */
    public void append(final Element parent, final Document d) {
        final Element element = d.createElement(linkXmlNames[1]);
        parent.appendChild(element);
        element.setAttribute(linkXmlNames[5], Integer.toString(this.getFont().getSize()) + linkXmlNames[4]);
        if (this.getFont().isItalic()) {
            element.setAttribute(linkXmlNames[2], linkXmlNames[7]);
        } else {
            element.setAttribute(linkXmlNames[2], linkXmlNames[0]);
        }
        if (this.getFont().isBold()) {
            element.setAttribute(linkXmlNames[6], linkXmlNames[3]);
        } else {
            element.setAttribute(linkXmlNames[6], linkXmlNames[8]);
        }
        element.setAttribute(linkXmlNames[9], this.url);
        final Text txt1 = d.createTextNode(getContent());
        element.appendChild(txt1);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Copies the parent's fields through getters instead of calling the parent's writeReplace,
        // so any new parent field must also be copied here.
        ReportLinkElementValue value = new ReportLinkElementValue();
        value.font = getFont();
        value.onScreenVisibility = getonScreenVisibility();
        value.originLink = getOriginLink();
        value.content = getContent();
        value.URL = this.url;
        return value;
    }

    @Override
    public void restoreState(final Object value) {
        // The cast here throws ClassCastException for any value that is not a
        // ReportLinkElementValue.
        super.restoreState(value);
        this.url = ((ReportLinkElementValue)value).URL;
    }
}
