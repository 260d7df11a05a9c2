/*
 * Represents a captioned table in a report and renders it into DOM "table" elements. Wide tables
 * are split into several. The visitor path sends the column names, the row count and the caption,
 * then every row in order. append writes XML instead: when there are more than MAX_COLS columns it
 * splits the model first, then calls appendTable for each model, and appendTable calls wrapString
 * for every header and body cell. The fixed-left-column flag survives copying, content comparison
 * and the legacy value object, and split receives it.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.base.misc.ReportGraphicsEnvironment;
import com.zalvevio.api.base.util.TableUtilBase;
import com.zalvevio.api.clc.print.TablePrintFormatter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.bioinformatics.report.ReportTableElementValue;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.io.ObjectStreamException;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Objects;

import javax.swing.table.TableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Table information in a report.
 */
public class ReportTableElement extends AbstractReportElement {
    private static final long serialVersionUID = -4981440316816002824L;

    
    // maximal columns in a table, if more simply split it
    private static final int MAX_COLS = 5;


    private String caption;
    /**
     * Held by reference, so elements produced by createObject share this same model instance.
     */
    private ClcReportTableModel table;
    private boolean fixedLeftCol;
    
    /**
     * Creates an element with an empty caption and no fixed left column.
     */
    public ReportTableElement(ClcReportTableModel table){
        this(table, "", false);
    }
    
    public ReportTableElement(ClcReportTableModel table, boolean fixedLeftCol){
        this(table, "", fixedLeftCol);
    }
    
    public ReportTableElement(ClcReportTableModel table, String caption) {
        this(table, caption, false);
    }

    public ReportTableElement(ClcReportTableModel table, String caption, boolean fixedLeftCol) {
        super(null);
        this.table = table;
        this.caption = caption;
        this.fixedLeftCol = fixedLeftCol;
    }

    @Override
    protected void acceptInner(ClcReportVisitor visitor) {
        // The row count comes from the model's raw row array, so the visitor gets one
        // visitTableRow call per array entry, in order, after this header call.
        visitor.visitTableElement(this, table.columnNames, table.table.length, caption);
        for (int i = 0; i < table.table.length; i++) {
            visitor.visitTableRow(table.table[i]);
        }
    }

    @Override
    public ReportTableElement createObject() {
        // The two-argument constructor sets the flag to false, so the flag has to be set again
        // below, after the base fields are copied.
        ReportTableElement tableElement = new ReportTableElement(table, caption);
        super.copyFieldsInto(tableElement);
        tableElement.setLeftColumnFixed(fixedLeftCol);
        return tableElement;
    }

    @Override
    protected boolean sameContentsAsInner(AbstractReportElement other) {
        // The cast requires other to be a ReportTableElement; any other type throws
        // ClassCastException.
        ReportTableElement rpt = (ReportTableElement) other;

        if (this.fixedLeftCol != rpt.fixedLeftCol)
            return false;
        
        if (!Objects.equals(this.caption, rpt.caption))
            return false;
      
        // Table equality is left to the model's own equals.
        if (!Objects.equals(this.table, rpt.table))
            return false;
        
        return true;
    }

    /**
     * True if the report should include the left column of number columns
     * with a fixed width of the table. Also used when print so a table of
     * more than 5 columns will be printed with the table split.
     * @return True if left column is fixed.
     */
    public boolean isLeftColumnFixed(){
        return fixedLeftCol;
    }
    
    /**
     * Set flag to include the left column of number columns with a fixed 
     * width of the table. Also used when print so a table of
     * more than 5 columns will be printed with the table split.
     * @param isFixed True if left column is fixed.
     */
    public void setLeftColumnFixed(boolean isFixed){
        this.fixedLeftCol = isFixed;
    }
    
    /**
     * Get caption used for the table.
     * @return Caption
     */
    public String getCaption() {
        return caption;
    }
    
    /**
     * Get contents of the table.
     * @return Table contents.
     */
    public ClcReportTableModel getTable() {
        return table;
    }

    @Override
    public void append(Element parentElement, Document document, int availableHeight, double pageWidth, ReportGraphicsEnvironment rptEnv) {

        // maxCols is the budget that relative widths are measured against. A 3-column table gets
        // 3, so it fills 100%; a 12-column table gets 5, and each part produced by split is sized
        // against 5.
        int maxCols = Math.min(table.getColumnCount(), MAX_COLS);
        if (table.getColumnCount() > MAX_COLS) {
            // split receives both the flag and the column limit, and each model it returns is
            // appended as its own table element under the same parent, in order.
            TableModel[] models = TablePrintFormatter.split(table, fixedLeftCol, MAX_COLS);            
            for (int i = 0; i < models.length; i++) {
                appendTable(models[i], parentElement, document, pageWidth, maxCols, true);
            }
        } else {
            appendTable(table, parentElement, document, pageWidth, maxCols, false);
        }
    }
    
    /**
     * Builds one "table" element with a header row and one "tablerow" per model row. Cells carry
     * their column index, and numeric columns are right-aligned.
     */
    private void appendTable(TableModel table, Element parentElement, Document document, double pageWidth, int maxCols, boolean split) {
        Element tableElement = document.createElement("table");
        // the wrapper needs the width as a percentage of the page width
        double relWidth = (double)table.getColumnCount() / (double)maxCols;
        String tableWidth = "" + relWidth * 100 + "%";
        tableElement.setAttribute("tablewidth", tableWidth);

        tableElement.setAttribute("colcount", Integer.toString(table.getColumnCount()));
        parentElement.appendChild(tableElement);
        
        Element headerRowElement = document.createElement("headerrow");
        tableElement.appendChild(headerRowElement);
        
        for (int col = 0; col < table.getColumnCount(); col++) {
            // Columns with an empty name get no header cell, so header cells can skip indexes; the
            // col attribute still holds the true column index.
            if (!"".equals(table.getColumnName(col))) {
                Element headerCellElement = document.createElement("headercell");
                headerCellElement.setAttribute("col", Integer.toString(col));
                headerRowElement.appendChild(headerCellElement);
                headerCellElement.appendChild(document.createTextNode(wrapString(table, (pageWidth * relWidth), table.getColumnName(col))));
            }
        }
        // Numeric-column detection runs once per column before the row loop, not once per cell.
        boolean[] isNumberColumn = new boolean[table.getColumnCount()];
        for (int col = 0; col < table.getColumnCount(); col++) {
            isNumberColumn[col] = TableUtilBase.isNumberColumn(col, table);
        }
        for (int row = 0; row < table.getRowCount(); row++) {
            Element tableRowElement = document.createElement("tablerow");
            tableRowElement.setAttribute("row", Integer.toString(row));
            tableElement.appendChild(tableRowElement);
            for (int col = 0; col < table.getColumnCount(); col++) {
                // String.valueOf turns a null cell value into the text "null" before wrapping.
                String text = wrapString(table, pageWidth * relWidth, String.valueOf(table.getValueAt(row, col)));
                Element tableCellElement = document.createElement("tablecell");
                tableCellElement.setAttribute("col", Integer.toString(col));
                if (isNumberColumn[col]) {
                    tableCellElement.setAttribute("align", "right");
                } else {
                    tableCellElement.setAttribute("align", "left");
                }
                tableRowElement.appendChild(tableCellElement);
                tableCellElement.appendChild(document.createTextNode(text));
            }
        }
    }
    
    /**
     * Breaks text into lines that fit one column of the given table width, measured with a plain
     * 10pt font named by getFontName, and joins the lines with single spaces. An empty string
     * comes back unchanged.
     */
    private String wrapString(TableModel model, double pageWidth, String string){
        
        if (!"".equals(string)) {
            AttributedString attString = new AttributedString(string);
            attString.addAttribute(TextAttribute.FONT, new Font(getFontName(), Font.PLAIN, 10));
            AttributedCharacterIterator styledText = attString.getIterator();
            FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);
            LineBreakMeasurer lineBreakMeasurer = new LineBreakMeasurer(styledText, fontRenderContext);
            StringBuffer sb = new StringBuffer();
            
            int start = 0;
            
            // 2.835pt is 1mm - subtract spacing
            float wrapWidth = (float)(pageWidth/model.getColumnCount()-2*2*2.834645669291339);
            // Each column gets an equal share of the width minus 4mm, about 11.34pt. Example:
            // width 500 over 5 columns gives 100 − 11.34 ≈ 88.66pt per line.
            while(lineBreakMeasurer.nextLayout(wrapWidth)!=null){
                int end = lineBreakMeasurer.getPosition();
                // Every measured line, including the last, is followed by a space, so a non-empty
                // result is the original text with spaces at the break points and a trailing
                // space.
                sb.append(string.substring(start, end)+" ");
                start = end;
            }
            
            string = sb.toString();
        }
        return string;
    }
    

    //-------------------------------------------
    // Old serialization code
    //-------------------------------------------
    @Deprecated
    public ReportTableElement(){
        // Constructor for legacy deserialization; caption and table stay null and the flag false
        // until restoreState fills them.
        super(null);
    }
    @Deprecated
    public Object writeReplace() throws ObjectStreamException {
        // Legacy serialization writes a ReportTableElementValue in place of this object, carrying
        // the caption, origin link, table and flag; restoreState reads the same four fields back.
        ReportTableElementValue v = new ReportTableElementValue();
        v.caption = caption;
        v.originLink = getOriginLink();
        v.table = table;
        v.fixedLeftCol = fixedLeftCol;
        return v;
    }
    @Override
    @Deprecated
    public void restoreState(Object obj){
        // The casts require the value's originLink to be a ClcObject and its table to be a
        // ClcReportTableModel.
        ReportTableElementValue v = (ReportTableElementValue)obj;
        caption = v.caption;
        setOriginLink((ClcObject)v.originLink);
        table = (ClcReportTableModel)v.table;
        fixedLeftCol = v.fixedLeftCol;
    }
}
