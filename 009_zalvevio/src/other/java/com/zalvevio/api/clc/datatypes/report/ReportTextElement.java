package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.base.misc.ReportGraphicsEnvironment;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.bioinformatics.report.ReportTextElementValue;

import java.awt.Font;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * A ReportElement that generates text
 */
public final class ReportTextElement extends AbstractReportElement {

// =========================================================================
//               S T A T I C    F I E L D S
// =========================================================================

  /**
   * standard body font
   */
  public static final Font BODY;

// =========================================================================
//               P U B L I C    C O N S T R U C T O R S
// =========================================================================

  /**
   * please use the three parameter constructor by preference!
   */
  public ReportTextElement() {
    super(null);
  }

  public ReportTextElement(String content) {
    this(null,     // originLink
         content,  // content
         BODY,     // font
         null);    // ID
  }

  public ReportTextElement(ClcObject  originLink,
                      String     content,
                      Font       font,
                      String ID) {
    super(originLink);
    this.content = content;
    this.font    = font;
    this.ID = ID;
  }

// =========================================================================
//               I N S T A N C E    F I E L D S
// =========================================================================

   /**
    * text content
    */
   private String content;
   
   /**
    * identifier of this element
    */
   private String ID;

   /**
    * font 
    */
   private Font font = BODY;

// =========================================================================
//               P U B L I C    I N S T A N C E    M E T H O D S
// =========================================================================


  @Override
  protected void acceptInner(ClcReportVisitor visitor) {
     visitor.visitTextElement(this,content);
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

  public void setFont(Font font) {
    this.font = font;
  }

  /**
   * identifier of this element, may be null
   */
  public String getID() {
     return ID;
  }

// =========================================================================
//               B E A N C    M E T H O D S
// =========================================================================


  public void append(Element element, 
         Document doc,
                     int hierarchicRecLev,
                     double polX,
                     ReportGraphicsEnvironment renv) {
      
      final String[] splitLines = content.split(String.valueOf("\n"));
      StringBuffer buffer = new StringBuffer();
      List<String> lines = new ArrayList<String>(Arrays.asList(splitLines));

      /* Splitting up lines */
      int i = 0;
      final int MAX_LINE_LENGTH = 90;
      while(i<lines.size()) {
          StringBuffer lineToInspect = new StringBuffer(lines.get(i));
          if (lineToInspect.length() > MAX_LINE_LENGTH) {
            int j = MAX_LINE_LENGTH;
            while (j<lineToInspect.length()) {
                lineToInspect.insert(j,'\n');
                j += MAX_LINE_LENGTH;
            }
            lines.set(i,lineToInspect.toString());
          }
          buffer.append(lines.get(i) + "\n");
          addTextElement(doc, element, buffer);
          buffer = new StringBuffer();
          i++;
      }
    }
    
    private void addTextElement(Document doc, Element parentElement, StringBuffer buffer){
        //adding the text element
        Element textNode = doc.createElement(stringTable[0]);
        parentElement.appendChild(textNode);
        Text text = doc.createTextNode(buffer.toString());
        textNode.appendChild(text);
    }

    public Object writeReplace() throws ObjectStreamException {
       ReportTextElementValue x = new ReportTextElementValue();
       x.font = font;
       x.originLink = getOriginLink();
       x.content = getContent();
       x.ID = ID;
       return x;
    }
    
    public void restoreState(Object  target) {
       final ReportTextElementValue cv = (ReportTextElementValue) target;
       font = cv.font;
       setOriginLink((ClcObject) cv.originLink);
       content = cv.content;
       ID = cv.ID;
    }

// =========================================================================
//               S T A T I C    C L A S S    B I N D I N G    D A T A
// =========================================================================

  private static final String stringTable[] = new String[2];
  static {
   stringTable[0] = decode("");
   stringTable[1] = decode("");
   BODY = new Font(stringTable[1], Font.PLAIN, 12);
  }

  /**
   * reverses the XOR obfuscation of a string constant
   */
  private static String decode(String s) {
   char[] cOut = s.toCharArray();
   for (int j = 0; j < cOut.length; j++) {
    int key;
    switch (j % 5) {
     case 0:
      key = 35;
      break;
     case 1:
      key = 22;
      break;
     case 2:
      key = 88;
      break;
     case 3:
      key = 96;
      break;
     default:
      key = 14;
      break;
    }
    cOut[j] = (char)(cOut[j] ^ key);
   }
   return (new String(cOut)).intern();
  }
     private static final long serialVersionUID = 939750376528700544L;
}
