/*
 * Holds a block of report text with a font and an optional id. append writes it to the DOM as one
 * "text" element per paragraph and breaks overlong paragraphs by inserting newlines. Copying,
 * content comparison and the legacy value object all carry the font, content and id along with the
 * base fields.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.base.misc.ReportGraphicsEnvironment;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.bioinformatics.report.ReportTextElementValue;

import java.awt.Font;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A piece of text to be output in a report. */
final public class ReportTextElement extends AbstractReportElement {
    private static final long serialVersionUID = 939750376528700544L;

    /**
     * Default font, used by the single-argument constructor and as the field's initial value.
     */
    public final static Font BODY = new Font("Helvetica", Font.PLAIN, 12);
    private Font font = BODY;
    private String content;
    private String id;
    
    public ReportTextElement()
    {
        // Used by createObject and by legacy deserialization; content and id start as null.
        super(null);
    }
    /** Create a new text element.
     * @param t Text to be displayed.
     */
    public ReportTextElement(String t) {
        this(null, t, BODY, null);
    }
    public ReportTextElement(ClcObject originLink, String t, Font font, String id) {
        super(originLink);
        this.content = t;
        this.font = font;
        this.id = id;
    }
    @Override
    protected void acceptInner(ClcReportVisitor visitor) {
        visitor.visitTextElement(this, content);
    }
    
    @Override
    public ReportTextElement createObject() {
        // The copy starts from the no-argument constructor, so every field is set explicitly
        // below, after the base fields are copied.
        ReportTextElement copy = new ReportTextElement();
        super.copyFieldsInto(copy);
        copy.setFont(font);
        copy.setContent(content);
        copy.id = id;
        return copy;
    }
    
    @Override
    protected boolean sameContentsAsInner(AbstractReportElement other) {
        // The cast requires other to be a ReportTextElement; any other type throws
        // ClassCastException.
        ReportTextElement rpt = (ReportTextElement) other;

        if (!Objects.equals(this.id, rpt.id))
            return false;

        if (!Objects.equals(this.font, rpt.font))
            return false;

        if (!Objects.equals(this.content, rpt.content))
            return false;

        return true;
    }
    
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Font getFont() {
        return font;
    }
    
    public void setFont(Font font){
        this.font = font;
    }
    
    public String getID(){
        return this.id;
    }
    
    @Override
    public void append(Element parentElement, Document document, int availableHeight, double pageWidth, ReportGraphicsEnvironment rptEnv) {
        
        String LINE_SEPARATOR = "\n";
        // content must be non-null here. String.split drops trailing empty strings, so trailing
        // newlines in content produce no empty text elements.
        String[] paragraphs = content.split(String.valueOf(LINE_SEPARATOR));
        StringBuffer sb = new StringBuffer();
        List<String> list = new ArrayList(Arrays.asList(paragraphs));

        for (int i = 0; i < list.size(); i++){
      
            StringBuffer sbLong = new StringBuffer(list.get(i));
            final int WIDTH = 90;
            boolean addPar = false;
            // Paragraphs over 90 characters get a newline every 90 positions of the growing
            // buffer. Each insert shifts the text, so later pieces hold 89 characters: a
            // 200-character paragraph becomes pieces of 90, 89 and 21.
            if (sbLong.length()>WIDTH){
                for (int j = WIDTH; j < sbLong.length(); j += WIDTH) {
                    sbLong.insert(j, '\n');
                    addPar = true;
                }
                if (addPar)
                    list.set(i, sbLong.toString());
            }

            // Each paragraph, plus a trailing newline, becomes its own text element, and the
            // buffer is replaced for the next paragraph.
            sb.append(list.get(i)+LINE_SEPARATOR);
            addTextElement(document, parentElement, sb);
            sb = new StringBuffer();
        }
    }
    
    private void addTextElement(Document document, Element parentElement, StringBuffer sb){
        Element ret = document.createElement("text");
        parentElement.appendChild(ret);
        ret.appendChild(document.createTextNode(sb.toString()));
    }
    
    //-------------------------
    // Old serialization code
    //-------------------------
    public Object writeReplace() throws ObjectStreamException {
        // Legacy serialization substitutes a ReportTextElementValue holding the font, origin link,
        // content and id; restoreState copies them back.
        ReportTextElementValue v = new ReportTextElementValue();
        v.font = font;
        v.originLink = getOriginLink();
        v.content = getContent();
        v.ID = this.id;
        return v;
    }
    @Override
    public void restoreState(Object obj){
        ReportTextElementValue v = (ReportTextElementValue)obj;
        font = v.font;
        setOriginLink((ClcObject)v.originLink);        
        content = v.content;
        this.id = v.ID;
    }
}
