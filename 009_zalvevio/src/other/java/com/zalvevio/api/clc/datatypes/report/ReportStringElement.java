/*
 * Represents a piece of report text with a font and an on-screen visibility flag, which default to
 * BODY and visible. Visitors receive the content through acceptInner. append writes the content as
 * one XML child whose attributes come from the font's size, italic and bold settings. Java
 * serialization replaces the object with a ReportStringElementValue, and restoreState copies the
 * same four fields back.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.base.misc.ReportGraphicsEnvironment;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.bioinformatics.report.ReportStringElementValue;

import java.awt.Font;
import java.io.ObjectStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class ReportStringElement extends AbstractReportElement {

    private static final long serialVersionUID = 1447203947277334200L;
    // XML element and attribute names and the font family, stored encoded
    private static final String[] stringXmlNames = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };
    /**
     * The preset fonts read their family from the last slot of the name table. Static fields
     * initialize in textual order, so that table must stay declared above them.
     */
    public static final Font H1 = new java.awt.Font(stringXmlNames[9], Font.BOLD, 18);
    public static final Font H2 = new java.awt.Font(stringXmlNames[9], Font.BOLD, 16);
    public static final Font H3 = new java.awt.Font(stringXmlNames[9], Font.ITALIC, 16);
    public static final Font H4 = new java.awt.Font(stringXmlNames[9], Font.BOLD, 14);
    public static final Font BODY = new java.awt.Font(stringXmlNames[9], Font.PLAIN, 12);
    /**
     * Ordered from largest heading to body text, sizes 18, 16, 16, 14, 12; H2 and H3 differ only
     * in bold versus italic.
     */
    public static final Font[] HEADER_TYPES =
            new Font[]{H1, H2, H3, H4, BODY};
    private Font font = BODY;
    private boolean onScreenVisibility = true;
    private String content;

    /**
     * Uses the same cyclic XOR as the other report elements, but with this class's own five keys,
     * applied by index mod 5.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 46;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Every constructor except the ClcObject one passes a null origin link; this one also leaves
     * content null.
     */
    public ReportStringElement() {
        super(null);
    }

    public ReportStringElement(String content) {
        super(null);
        this.content = content;
    }

    /**
     * Chains to the content constructor so that only the font differs from the BODY default.
     */
    public ReportStringElement(String content, Font font) {
        this(content);
        this.font = font;
    }

    public ReportStringElement(String content, boolean onscreen) {
        super(null);
        this.content = content;
        setonScreenVisibility(onscreen);
    }

    @Override
    protected void acceptInner(ClcReportVisitor visitor) {
        visitor.visitStringElement(this, content);
    }

    public ReportStringElement(final ClcObject originLink, String content) {
        super(originLink);
        this.content = content;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Ignores column, clcColumnWidth and renv, so the output depends only on font and content. A
     * 14-point bold upright font gives the attribute "14" plus a fixed suffix and takes the bold
     * branch and the non-italic branch.
     */
    @Override
    public void append(Element elem, Document d, final int column, final double clcColumnWidth, final ReportGraphicsEnvironment renv) {
        Element para = d.createElement(stringXmlNames[1]);
        elem.appendChild(para);
        para.setAttribute(stringXmlNames[5], Integer.toString(font.getSize()) + stringXmlNames[3]);
        if (this.font.isItalic()) {
            para.setAttribute(stringXmlNames[4], stringXmlNames[0]);
        } else {
            para.setAttribute(stringXmlNames[4], stringXmlNames[7]);
        }
        if (this.font.isBold()) {
            para.setAttribute(stringXmlNames[8], stringXmlNames[2]);
        } else {
            para.setAttribute(stringXmlNames[8], stringXmlNames[6]);
        }
        Text txt = d.createTextNode(content);
        para.appendChild(txt);
    }

    public boolean getonScreenVisibility() {
        return this.onScreenVisibility;
    }

    public void setonScreenVisibility(final boolean visibility) {
        onScreenVisibility = visibility;
    }

    /**
     * Each field written here has to be read back in restoreState, or it is lost after
     * deserialization.
     */
    public Object writeReplace() throws ObjectStreamException {
        ReportStringElementValue value = new ReportStringElementValue();
        value.font = font;
        value.onScreenVisibility = onScreenVisibility;
        value.originLink = getOriginLink();
        value.content = getContent();
        return value;
    }

    public void restoreState(final Object input) {
        // Overwrites every field from the value rather than merging; any other input type throws
        // ClassCastException.
        ReportStringElementValue value = (ReportStringElementValue) input;
        font = value.font;
        onScreenVisibility = value.onScreenVisibility;
        setOriginLink((ClcObject) value.originLink);
        content = value.content;
    }
}
