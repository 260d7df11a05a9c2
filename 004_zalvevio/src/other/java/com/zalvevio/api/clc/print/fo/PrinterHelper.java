/*
 * Turns Swing table content into a custom XML tree of table, row, cell, text, icon, image and SVG
 * elements, with PNG images embedded as base64 data URIs. The public append methods split a
 * table's columns into groups that fit the page width and emit one table element per group. Each
 * cell is converted according to its value type or its renderer component. Text is wrapped or
 * truncated using font metrics. Images pass through a PNG transcoder and a two-thread pipe chain
 * into base64 text.
 */
package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.TableUtilBase;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.twodimensions.RnaSecondaryStructure;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.util.Base64EncoderStream;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PrinterHelper {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "PrinterHelper");


    /**
     * Family and size are both written to pretext elements and used to build the font that
     * measures wrapping, so the measured and printed text agree.
     */
    private static final String TABLE_CELL_FAMILY = "Helvetica";
    private static final int TABLE_CELL_SIZE = 10;
    private static final Font TABLE_CELL_FONT = new Font(TABLE_CELL_FAMILY, Font.PLAIN,TABLE_CELL_SIZE);
    

    /**
     * Only a 16x16 ARGB canvas is drawn, so any part of a larger icon beyond the top-left 16x16
     * pixels is dropped before encoding.
     */
    public static String binaryToBase64(ImageIcon icon) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR);
        image.getGraphics().drawImage(icon.getImage(), 0, 0, null);
        
        return binaryToBase64(image);
    }
    
    /**
     * Converts an image to a base64 string.
     *
     * @param image the image
     * @return the base64 encoded string
     */
    static String binaryToBase64(BufferedImage image) {
        // The PNG bytes flow from a writer thread into rawIn, this thread copies them into the
        // base64 encoder, and a third thread reads the encoded lines into sb. Piped streams need
        // separate reader and writer threads, since a writer blocks once the pipe buffer fills
        // until someone reads. On any IO or transcoder error the error is logged and whatever text
        // sb holds at that point is returned.
        PipedInputStream rawIn = new PipedInputStream();
        final StringBuffer sb = new StringBuffer();
        PipedInputStream base64In = new PipedInputStream();
        Thread base64Reader = getBase64Reader(base64In, sb);
        PipedOutputStream base64Out = null;
        Base64EncoderStream base64 = null;
        String returnString = "";
        try {
            ByteArrayOutputStream pngOut = new ByteArrayOutputStream();
            new PNGTranscoder().writeImage((BufferedImage) image, new TranscoderOutput(pngOut));
            final PipedOutputStream rawOut = new PipedOutputStream(rawIn);
            final ByteArrayOutputStream returnPngOut = pngOut;
            // The writer runs on its own thread because rawIn is drained on this thread below;
            // closing rawOut gives the read loop its end-of-stream.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        returnPngOut.writeTo(rawOut);
                        returnPngOut.close();
                        rawOut.close();
                    } catch (IOException e) {
                        LOGGER.error("", e);
                    }
                }
            }).start();
            base64Out = new PipedOutputStream(base64In);
            base64 = new Base64EncoderStream(base64Out);
            byte[] buff = new byte[100];
            int n;
            // The reader must be started before the loop writes into base64Out, or the pipe would
            // fill with nobody draining it.
            base64Reader.start();
            while ((n = rawIn.read(buff)) != -1) {
                base64.write(buff, 0, n);
                // Flushing after each chunk pushes encoded bytes through the pipe so the reader
                // thread can consume them as they arrive.
                base64.flush();
                base64Out.flush();
            }

            
        } catch (IOException | TranscoderException e) {
            LOGGER.error("", e);
        } finally {
            try {
                rawIn.close();
                // Closing the encoder writes its final partial group; closing base64Out then gives
                // the reader thread end-of-stream so its loop can finish.
                base64.close();
                base64Out.close();
            } catch (IOException e) {
                LOGGER.error("", e);
            }
        }
        
        try {
            // Joining waits until every encoded line is in sb before it is read.
            base64Reader.join();
            returnString = sb.toString();
        } catch (InterruptedException e) {                
            LOGGER.error("", e);
        }
        return returnString;
    }
    /**
     * Creates a thread that can read from the supplied input stream 
     * and writes the read lines into the supplied string buffer.
     */
    private static Thread getBase64Reader(final PipedInputStream pBase64In, final StringBuffer sb) {
        // Each line is appended with a trailing newline, so the result is the encoder's output
        // split into newline-terminated lines. The input stream is closed once reading ends,
        // whether or not it failed.
        return new Thread(new Runnable() {
            @Override
            public void run() {                    
                try {                                            
                    BufferedReader r = new BufferedReader(new InputStreamReader(pBase64In));
                    String rs = r.readLine();
                    while (rs != null) {
                        sb.append(rs);
                        sb.append('\n');
                        rs = r.readLine();
                    }
                } catch (IOException e) {
                    LOGGER.error("", e);
                } finally {
                    try {
                        pBase64In.close();
                    } catch (IOException e) {
                        LOGGER.error("", e);
                    }
                }
            }
        });
    }


    /**
     * Column widths come from the new JTable's column model, so each column has the JTable default
     * width unless the model is shown in a configured table.
     */
    public static void append(Element parentElement, Document d, TableModel model, double pageWidth) {
        JTable table = new JTable(model);
        append(parentElement, d, table, pageWidth);
    }
    
    /**
     * Each call adds one pretext element holding one line of text with its font size in points and
     * its family.
     */
    public static void appendPreformattedTextLine(Element parentElement, Document d, String line, String fontFamily, int fontSizeInPoints) {
        Element tableRowElement = d.createElement("pretext");
        parentElement.appendChild(tableRowElement);
        tableRowElement.setAttribute("fontSize", fontSizeInPoints+"pt");
        tableRowElement.setAttribute("fontFamily", fontFamily);
        tableRowElement.appendChild(d.createTextNode(line));
    }
    /**
     * Creates an xml representation of the table. To ensure a table fits on the page,
     * the table is split into multiple FO tables based on the available page width.
     * 
     * Furthermore if a column contains a HtmlString object, the contents will be treated as
     * preformated text. If the column contains an Icon, the result will be an icon element.
     */
    public static void append(Element parentElement, Document d, JTable table, double pageWidth) {
        int firstColOfGroup = 0;
        int def_ctc = 0;
        int groupWidth = 0;
        // Columns are grouped greedily left to right: e.g. widths 300, 250, 200 with pageWidth 500
        // give group [0] (width 300, page break after) and group [1,2] (width 450). A column wider
        // than the page still forms its own group, since the first column of a group is always
        // accepted.
        for (int i = 0; i < table.getColumnCount(); i++) {     
            int preferredColumnWidth = table.getColumnModel().getColumn(i).getWidth();
            if (i == firstColOfGroup || groupWidth + preferredColumnWidth <= pageWidth) {
                groupWidth += preferredColumnWidth; 
                def_ctc++;
            } else {                
                // Every group closed inside the loop is followed by a page break; only the last
                // one is not.
                append(parentElement, d, table, firstColOfGroup, def_ctc, groupWidth, pageWidth, true);
                // the current column starts the next group
                firstColOfGroup = i;                                        
                groupWidth = preferredColumnWidth;
                def_ctc = 1;
            }

        }
        // This holds whenever def_ctc is positive, so the final group is emitted unless the table
        // has no columns.
        if (firstColOfGroup < firstColOfGroup + def_ctc) {                        
            append(parentElement, d, table, firstColOfGroup, def_ctc, groupWidth, pageWidth, false);
        }    
    }

    /**
     * Emits one table element for the columns firstColOfGroup up to firstColOfGroup+def_ctc, with
     * col numbers restarting at 1 per group. A table with no rows produces nothing, not even a
     * header row.
     */
    private static void append(Element parentElement, Document d, JTable table, int firstColOfGroup, int def_ctc, int groupWidth, double pageWidth, boolean breakAfterTable) {
        if ( table.getRowCount() == 0) {
            return;
        }
        Element tableElement = d.createElement("table");              
        tableElement.setAttribute("width", Integer.toString(groupWidth)+"pt");
        tableElement.setAttribute("breakAfter", breakAfterTable ? "page" : "auto");

        parentElement.appendChild(tableElement);

        for (int c = firstColOfGroup; c < firstColOfGroup+def_ctc; c++) {
            Element columnElement = d.createElement("tablecolumn");    
            columnElement.setAttribute("colnumber", Integer.toString(c+1-firstColOfGroup));
            columnElement.setAttribute("colwidth", Integer.toString(table.getColumnModel().getColumn(c).getWidth()));
            tableElement.appendChild(columnElement);

        }
        Element tableRowElement = d.createElement("headerrow");
        tableElement.appendChild(tableRowElement);
        
        for (int c = firstColOfGroup; c < firstColOfGroup+def_ctc; c++) {            
            // Headers can be skipped by this check, so each headercell records its relative col
            // rather than relying on its position.
            if (table.getColumnName(c) != "") { 
                Element headerCell = d.createElement("headercell");              
                headerCell.setAttribute("col", Integer.toString(c+1-firstColOfGroup));
                tableRowElement.appendChild(headerCell);
                headerCell.appendChild(d.createTextNode(table.getColumnName(c))); 
            }
        }
        // Encoded icons are cached by hash code for this group only, so the map is rebuilt for
        // every split table.
        Map<Integer,String> seenIcons = new HashMap<Integer, String>();
        
        // The number-column check runs once per column here, and its result later decides right
        // alignment of plain text cells.
        boolean[] numberColumn = new boolean[def_ctc];
        for (int c = firstColOfGroup; c < firstColOfGroup+def_ctc; c++) { 
            numberColumn[c-firstColOfGroup] = TableUtilBase.isNumberColumn(c, table);
        }
        for (int r = 0; r < table.getRowCount(); r++) {
            Element tableRowElement2 = d.createElement("tablerow");
            tableRowElement2.setAttribute("row", Integer.toString(r));
            tableElement.appendChild(tableRowElement2);
            for (int c = firstColOfGroup; c < firstColOfGroup+def_ctc; c++) {
                int preferredColumnWidth = table.getColumnModel().getColumn(c).getWidth();
                float twips_per_inch = (float) 2.834645669291339;
                // This evaluates to about 11.34 and is subtracted from the column width to get the
                // width available for text in a cell.
                float preferredColumnWidthInTwips = twips_per_inch * 2 * 2;
                
                Element cellElement = d.createElement("tablecell");

                // Left alignment is the default; only the generic renderer branch below may change
                // it to right.
                cellElement.setAttribute("align", "left");                

                cellElement.setAttribute("col", Integer.toString(c+1-firstColOfGroup));

                tableRowElement2.appendChild(cellElement);
                Object v = table.getValueAt(r, c);
                if (v instanceof HtmlString) {
                    // HtmlString values are printed in Courier; their lines are cut to the column
                    // width rather than wrapped.
                    Font font = new Font("Courier", Font.PLAIN, TABLE_CELL_SIZE);
                    appendPreformattedText(cellElement, d, v.toString(), font, "Courier",  TABLE_CELL_SIZE, preferredColumnWidth-preferredColumnWidthInTwips); 
                } else if (v instanceof Icon) {
                    appendIcon(d, cellElement, table, (Icon) v, seenIcons);                   
                } else if (v instanceof TableCellSvgPrintable) {
                    JTable t = (JTable)table;
                    // The cell is drawn with the table's default renderer for the value's class,
                    // not the renderer chosen for the cell.
                    Component tableCellRendererComponent = t.prepareRenderer(t.getDefaultRenderer(v.getClass()),r,c);
                    
                    // The drawing area is the column width less TABLE_CELL_SIZE (10) and the full
                    // row height, cleared to white so transparent renderers print on a white
                    // ground.
                    int width = preferredColumnWidth - TABLE_CELL_SIZE;
                    int height = t.getRowHeight(r);
                    tableCellRendererComponent.setBounds(0, 0, width, height);
                    // The SVG generator is built on the target document d, so its root can be
                    // imported into that same document afterwards.
                    SVGGraphics2D g = new SVGGraphics2D(d);
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                    g.clip(new Rectangle(0, 0, width, height));            
                    g.setBackground(Color.WHITE);
                    g.clearRect(0, 0, width, height);
                    tableCellRendererComponent.setBackground(Color.WHITE);
                    tableCellRendererComponent.paint(g);
                    cellElement.appendChild(createGraphicsSvgElement(d, g, width, height));
                } else {
                    if (v instanceof RnaSecondaryStructure) {
                        JTable t = (JTable)table;
                        Component tableCellRendererComponent = t.prepareRenderer(t.getDefaultRenderer(v.getClass()),r,c);
                        // The image is 4 pixels smaller than the cell in each direction; e.g. a
                        // 120-wide, 40-high cell gives a 116x36 PNG.
                        int width = preferredColumnWidth - 4; // Margin
                        int height = table.getRowHeight(r) - 4;
                        tableCellRendererComponent.setBounds(0, 0, width, height);                               

                        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
                        Graphics2D g = (Graphics2D)image.getGraphics();
                        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                        g.clip(new Rectangle(0, 0, image.getWidth(), image.getHeight()));            
                        g.setBackground(Color.WHITE);
                        g.clearRect(0, 0, width, height);
                        tableCellRendererComponent.setBackground(Color.WHITE);
                        tableCellRendererComponent.paint(g);

                        Element imageElement = d.createElement("image");
                        cellElement.appendChild(imageElement);                
                        // The raster is embedded inline as a PNG data URI with its pixel size.
                        imageElement.setAttribute("image", "data:image/png;base64,"+binaryToBase64(image));
                        imageElement.setAttribute("width", ""+width);
                        imageElement.setAttribute("height", ""+height);                        
                        
                    } else if (v instanceof Feature) {                                                
                        appendText(d, cellElement, preferredColumnWidth-preferredColumnWidthInTwips, ((Feature) v).getRegion().toUserString());
                        cellElement.setAttribute("align", "left");
                        
                    } else {               
                        // Any other value is printed through the cell's own renderer: an icon on a
                        // JLabel wins over its text, a checkbox prints true or false, and other
                        // components give an empty cell.
                        Component renderer = ((JTable) table).prepareRenderer(((JTable) table).getCellRenderer(r, c), r, c);
                        if(renderer instanceof JLabel && ((JLabel) renderer).getIcon() != null) {
                            appendIcon(d, cellElement, table, ((JLabel) renderer).getIcon(), seenIcons);
                        } else {
                            String text = null;
                            if (renderer instanceof JLabel) {
                                text = ((JLabel) renderer).getText();
                            } else if (renderer instanceof JCheckBox) {
                                text = String.valueOf(((JCheckBox) renderer).isSelected());
                            } else if (renderer instanceof JEditorPane) {
                                text = String.valueOf(((JEditorPane) renderer).getText());
                            }            
                            if (text == null) {
                                text = "";
                            } else {
                                // HTML is removed here and again inside appendText; renderer texts
                                // often carry HTML markup.
                                text = StringTools.removeHtml(text);
                            }
                            appendText(d, cellElement, preferredColumnWidth-preferredColumnWidthInTwips, text);
                            if ( numberColumn[c-firstColOfGroup]) {
                                cellElement.setAttribute("align", "right");
                            } else {
                                cellElement.setAttribute("align", "left");
                            }
                        }
                    }   
                }
            } 
        }
    }

    /**
     * Each wrap position is the end offset of a line, and the last one equals the text length, so
     * the substrings cover the whole text in order. For example, "alpha beta" where only "alpha "
     * fits gives positions 6 and 10 and lines "alpha " and "beta". Empty text yields no positions
     * and one empty pretext line.
     */
    private static void appendText(Document d, Element cellElement, float preferredColumnWidth, String text) {
        text = StringTools.removeHtml(text);
        List<Integer> pos = getWrapPositions(text, preferredColumnWidth, TABLE_CELL_FONT);

        if (pos.isEmpty()) {
            appendPreformattedTextLine(cellElement, d, text, TABLE_CELL_FAMILY, TABLE_CELL_SIZE);
        } else {        
            int start = 0;
            for (int i : pos) {
                appendPreformattedTextLine(cellElement, d, text.substring(start, i), TABLE_CELL_FAMILY, TABLE_CELL_SIZE);
                start = i;
            }
        }
    }

    /**
     * Encodes the icon as base64 and adds it to the element as an icon element.
     */
    private static void appendIcon(Document d, Element tableRowElement, JTable table, Icon value, Map<Integer,String> seenIcons) {
        // The icon is painted onto an ARGB image of its own size, with the table as the component
        // it paints for.
        BufferedImage im = new BufferedImage(value.getIconWidth(), value.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        value.paintIcon(table, im.getGraphics(), 0, 0);        
        ImageIcon ii = new ImageIcon(im);                    
        // Hash codes of the wrapping ImageIcon are the cache key; on a miss the icon is encoded
        // and stored.
        String base64String = seenIcons.get(ii.hashCode());
        if (base64String == null) {
            // This goes through the 16x16 overload, so larger icons are cropped to their top-left
            // 16x16 pixels.
            base64String = binaryToBase64(ii);
            seenIcons.put(ii.hashCode(), base64String);
        }
        Element iconElement = d.createElement("icon");
        tableRowElement.appendChild(iconElement);
        iconElement.setAttribute("image", "data:image/png;base64,"+base64String);
    }
    
    
    /** 
     * @param width - the wrapping width.
     */
    static List<Integer> getWrapPositions(String s, float width, Font font) {
        // An empty string returns an immutable empty list; callers must not add to it.
        if (s.length() == 0) return Collections.emptyList();


        List<Integer> wrapPositions = new ArrayList<>();
        LineBreakMeasurer linebreakmeasurer = getLineBreakMeasurer(s, font);
        // Each nextLayout call consumes as many characters as fit in width, breaking at word
        // boundaries where it can, and returns null once the text is used up; getPosition is the
        // index just past that line.
        while(linebreakmeasurer.nextLayout(width) != null) {
            wrapPositions.add(linebreakmeasurer.getPosition());
        }

        return wrapPositions;
    }

    private static LineBreakMeasurer getLineBreakMeasurer(String s, Font font) {
        AttributedString texttowrap = new AttributedString(s);
        texttowrap.addAttribute(TextAttribute.FONT, font);
        AttributedCharacterIterator paragraph = texttowrap.getIterator();
        // Identity transform with antialiasing and fractional metrics on, so widths are measured
        // in unscaled font units.
        FontRenderContext fontrendercontext = new FontRenderContext(null, true, true);
        // A word break iterator makes lines end between words; a single word longer than the width
        // is split mid-word.
        LineBreakMeasurer linebreakmeasurer2 = new LineBreakMeasurer(paragraph, BreakIterator.getWordInstance(), fontrendercontext);
        return linebreakmeasurer2;
    }

    private static void appendPreformattedText(Element cellElement, Document d, String v, Font font, String family, int size, float preferredColumnWidth) {

        // The character budget is the width divided by the width of "X", which suits a monospaced
        // font like Courier; e.g. 88 units over an X 6 units wide gives 14 characters.
        int chars = (int) (preferredColumnWidth / font.getStringBounds("X", new FontRenderContext(null, false, false)).getWidth());
        String[] lines = v.split("\n");
        for (int i = 0; i < lines.length; i++) {                             
            // Each source line becomes one output line, cut to the budget with no wrapping, so any
            // excess characters are lost.
            appendPreformattedTextLine(cellElement, d, lines[i].substring(0, Math.min(lines[i].length(), chars)), family, size);        
        }
    }

    /**
     * 
     * @param d The document to use with the g2d object 
     * @param g2d the object to render into.
     * @return The element that may be appended in the target document.
     */
    private static Element createGraphicsSvgElement(Document d, SVGGraphics2D g2d, int width, int height) {
        Element graphicsSvgElement = d.createElement("graphics-svg");
        
        Element svgRoot = g2d.getRoot();
        // A deep import copies the SVG tree into d so it can be attached there; the generator's
        // own root is left as it was.
        Element svgElement = (Element)d.importNode(svgRoot, true);
        
        // Sizes are set in px from the given width and height, and the xlink namespace is declared
        // on the imported root.
        svgElement.setAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
        svgElement.setAttribute("width", width+"px");
        svgElement.setAttribute("height", height+"px");
        graphicsSvgElement.appendChild(svgElement);
        return graphicsSvgElement;
    }

}
