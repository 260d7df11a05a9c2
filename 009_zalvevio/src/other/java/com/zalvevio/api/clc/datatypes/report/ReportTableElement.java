/*
 * Wraps a ClcReportTableModel together with a caption and a flag that asks for a fixed left
 * column. Visitors get one header call with the column names, row count and caption, followed by
 * one call per row. In XML, a model with at most five columns becomes one table element. A wider
 * model is split by TablePrintFormatter, and each piece becomes its own table. Cell text is
 * line-wrapped to fit its column's share of the width, and serialization swaps the element for a
 * ReportTableElementValue that restoreState reads back.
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

import javax.swing.table.TableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReportTableElement extends AbstractReportElement {

    private static final long serialVersionUID = -4981440316816002824L;
    private String caption;
    private ClcReportTableModel table;
    private boolean fixedLeftCol;
    /**
     * The widest table written unsplit, and also the denominator of each table's relative width.
     */
    private static final int MAX_COLS = 5;

    /**
     * The shorter constructors default the caption to an empty string and the fixed left column to
     * false.
     */
    public ReportTableElement(ClcReportTableModel table) {
        this(table, "", false);
    }

    public ReportTableElement(ClcReportTableModel table, boolean fixedLeftCol) {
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
        // The row count is the length of the model's table array, and each entry of that array is
        // sent as one row.
        visitor.visitTableElement(this, table.columnNames, table.table.length, caption);

        for (int i = 0; i < table.table.length; i++) {
            visitor.visitTableRow(table.table[i]);
        }
    }

    public boolean isLeftColumnFixed() {
        return fixedLeftCol;
    }

    public void setLeftColumnFixed(boolean fixedLeftCol) {
        this.fixedLeftCol = fixedLeftCol;
    }

    public String getCaption() {
        return caption;
    }

    public ClcReportTableModel getTable() {
        return table;
    }

    // XML element and attribute names, stored encoded
    private static final String[] tableXmlNames = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void append(Element elem, Document d, final int column,
            final double clcColumnWidth, final ReportGraphicsEnvironment renv) {

        // Capped at MAX_COLS, so with 12 columns columnCount is 5 for every split piece, even when
        // a piece is narrower.
        int columnCount = Math.min(table.getColumnCount(), MAX_COLS);

        if (table.getColumnCount() > MAX_COLS) {
            TableModel[] split = TablePrintFormatter.split(table, fixedLeftCol, MAX_COLS);
            for (int i = 0; i < split.length; i++) {
                appendTable(split[i], elem, d, clcColumnWidth, columnCount, true);
            }
        } else {
            appendTable(table, elem, d, clcColumnWidth, columnCount, false);
        }


    }

    /**
     * Writes one table element with its width and column count, a header holding the column names,
     * then one row element per model row with one cell per column.
     */
    private void appendTable(TableModel table, Element elem, Document d, final double clcColumnWidth, int columnCount, boolean trim) {
        Element tableEl = d.createElement(tableXmlNames[11]);
        // This is the fraction of the full width the table uses. A piece of 3 columns against
        // columnCount 5 gives 0.6, written as "60.0". An unsplit 4-column table has columnCount 4,
        // gives 1.0 and is written as "100.0".
        double relWidth = (double) table.getColumnCount() / columnCount;
        tableEl.setAttribute(tableXmlNames[2], (relWidth * 100) + "");
        tableEl.setAttribute(tableXmlNames[6], Integer.toString(table.getColumnCount()));
        elem.appendChild(tableEl);
        Element tableHeader = d.createElement(tableXmlNames[7]);
        tableEl.appendChild(tableHeader);

        for (int i = 0; i < table.getColumnCount(); i++) {
            if (table.getColumnName(i) != "") {
                Element col = d.createElement(tableXmlNames[5]);
                col.setAttribute(tableXmlNames[10], Integer.toString(i));
                tableHeader.appendChild(col);
                col.appendChild(d.createTextNode(wrapString(table, relWidth * clcColumnWidth, table.getColumnName(i))));
            }
        }
        // Number-column detection runs once per column rather than once per cell, and decides
        // which of two fixed values every cell in that column gets.
        boolean[] isNumberColumn = new boolean[table.getColumnCount()];
        for (int i = 0; i < table.getColumnCount(); i++) {
            isNumberColumn[i] = TableUtilBase.isNumberColumn(i, table);
        }

        int endColToPrint = table.getColumnCount();
        for (int i = 0; i < table.getRowCount(); i++) {
            Element row = d.createElement(tableXmlNames[8]);
            // Row numbering starts at 0 in each table element, so each piece of a split table
            // restarts at 0.
            row.setAttribute(tableXmlNames[0], Integer.toString(i));
            tableEl.appendChild(row);
            for (int j = 0; j < endColToPrint; j++) {
                // String.valueOf turns a null cell into the text "null", which is then wrapped
                // like any other value.
                String columnToAdd = wrapString(table, relWidth * clcColumnWidth, String.valueOf(table.getValueAt(i, j)));
                Element col = d.createElement(tableXmlNames[1]);
                col.setAttribute(tableXmlNames[10], Integer.toString(j));
                if (isNumberColumn[j]) {
                    col.setAttribute(tableXmlNames[3], tableXmlNames[9]);
                } else {
                    col.setAttribute(tableXmlNames[3], tableXmlNames[4]);
                }
                row.appendChild(col);
                col.appendChild(d.createTextNode(columnToAdd));
            }
        }
    }

    /**
     * Breaks the text into lines that fit one column, measured in a 10-point plain font. Each line
     * is appended followed by a space, so the result ends in a space, and empty input is returned
     * without measuring.
     */
    private String wrapString(TableModel tabMod, double tableWidth, String stringToWrap) {
        String s = "";
        if (!s.equals(stringToWrap)) {
            AttributedString string = new AttributedString(stringToWrap);
            string.addAttribute(TextAttribute.FONT, new java.awt.Font(getFontName(), Font.PLAIN,
                    10));
            AttributedCharacterIterator paragraph = string.getIterator();
            FontRenderContext frc = new FontRenderContext(null, true, true);
            LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(paragraph, frc);
            int paragraphStart = 0;
            StringBuffer ret = new StringBuffer();
            // This is the per-column width minus 4 × 2.834645669291339 ≈ 11.34. For example,
            // tableWidth 300 over 5 columns gives 60 − 11.34 = 48.66.
            float wrapWidth =
                    (float) ((tableWidth / tabMod.getColumnCount()) - (2 * 2 * 2.834645669291339));
            // nextLayout returns null once all the text is consumed. Each pass copies the span
            // from the previous position up to the new one.
            while (lineMeasurer.nextLayout(wrapWidth) != null) {
                int paragraphEnd = lineMeasurer.getPosition();
                ret.append(stringToWrap.substring(paragraphStart, paragraphEnd) + " ");
                paragraphStart = paragraphEnd;
            }
            s = ret.toString();
        }
        return s;
    }

    /**
     * Leaves table and caption null until restoreState fills them.
     */
    @Deprecated
    public ReportTableElement() {
        super(null);
    }

    @Deprecated
    public Object writeReplace() throws ObjectStreamException {
        ReportTableElementValue value = new ReportTableElementValue();
        value.caption = caption;
        value.originLink = getOriginLink();
        value.table = table;
        value.fixedLeftCol = fixedLeftCol;
        return value;
    }

    @Deprecated
    public void restoreState(final Object value) {
        // Replaces caption, table, fixed-column flag and origin link. The casts throw
        // ClassCastException if the value or its table has another type.
        ReportTableElementValue v = (ReportTableElementValue) value;
        caption = v.caption;
        setOriginLink((ClcObject) v.originLink);
        table = (ClcReportTableModel) v.table;
        fixedLeftCol = v.fixedLeftCol;
    }
}
