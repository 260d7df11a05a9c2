/*
 * Shows a report's plain table element as a graphics node by wrapping a TableNode fed by the
 * element's table model and an adapter layout model. The adapter sets per-column alignment for
 * numeric columns and applies any background colour chosen in the model. Width, height, selection
 * and focus are delegated to the inner node, which handles copying table contents to the
 * clipboard. A mouse listener reuses the structured-table "Open Table" path, with hooks overridden
 * to read from the plain table model instead.
 */
package com.zalvevio.api.clc.editors.report;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.util.TableUtilBase;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ColorChoice;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.components.Focusable;
import com.zalvevio.api.clc.graphics.components.TableNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.table.DefaultTableDisplayConstants;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.TransferHandler;

public class ReportTableNode extends ReportNode implements Focusable {

    /**
     * Row height handed to every TableNode built here.
     */
    public static final double ROW_HEIGHT = 20;

    /**
     * Inner node that does the drawing; size, selection and focus handling all come from it.
     */
    private final TableNode tableNode;

    public ReportTableNode(ReportTableElement tableElement, AbstractGraphicsEditor<?> editor, Report report, WorkbenchManager manager, double width) {
        super();
        setAcceptsStretching(true);
        // create table model
        ClcReportTableModel tableModel = tableElement.getTable();
        // Adapter that takes alignment and background colours from the report table model.
        TableNode.DefaultTableLayoutModel tableLayoutModel = new ClcReportTableModelAsTableLayoutModel(tableModel);
        // create table node
        double minColWidth = Math.max(50, width/tableModel.getColumnCount());
        // Column width is the available width split evenly, but at least 50: width 600 with 4
        // columns gives 150, width 120 with 4 columns gives 30, so 50 is used.
        tableNode = TableNode.begin().tableModel(tableModel).layoutModel(tableLayoutModel).editor(editor).manager(manager).colWidth(minColWidth).rowHeight(ROW_HEIGHT).finish();

        // Determine if headers should be shown
        boolean showColumnHeaders = false;
        // Headers are shown only if at least one column has a non-empty name; if every name is
        // null or empty they stay hidden.
        for (int i = 0; i < tableModel.getColumnCount(); i++) {
            if (tableModel.getColumnName(i) != null && tableModel.getColumnName(i).length() > 0) {
                showColumnHeaders = true;
                break;
            }
        }
        tableNode.setShowHeaders(showColumnHeaders, false);

        addChild(tableNode);
        // setSize reads the inner node's width and height, so it must run after tableNode is built
        // and added.
        setSize();

        // The context group is passed as a method reference on the editor rather than as a fixed
        // group.
        addMouseInputListener(new ReportTableNodeOpenTable(editor::getContextGroup, manager, tableElement, report));
    }
    @Override
    public void cleanup() {
        super.cleanup();
        // The inner node is not released by super.cleanup, so it is released explicitly
        // afterwards.
        tableNode.cleanup();
    }

    public double getWidth() {
        return tableNode.getWidth();
    }

    public double getHeight() {
        return tableNode.getHeight();
    }

    @Override
    public void setFont(Font font) {
        Font f0 = tableNode.getFont();
        // Only family and other attributes come from the given font; style and size stay those of
        // the inner node.
        Font f1 = font.deriveFont(f0.getStyle(), f0.getSize());
        tableNode.setFont(f1);
        tableNode.setScalableOffset(0, tableNode.getColumnHeaderHeight()); // The height of the column headers may have changed with the font
    }

    @Override
    protected void setSize() {
        final double margin = 10;
        // Guards against setSize running before the constructor has assigned tableNode.
        if (tableNode != null) {
            // Adds a 10-unit margin on every side: a 200 by 100 table gets bounds from -10 to 210
            // horizontally and -10 to 110 vertically.
            setSize(-margin, getWidth()+margin, -margin, getHeight()+margin);
        } else {
            setSize(0,0,0,0);
        }
    }

    public boolean isInside(ClcMouseEvent e) {
        // The event position is shifted by the node's full offsets into local coordinates, then
        // tested like isInside(x, y).
        double x = e.getDoubleX()+getFullOffsetX();
        double y = e.getDoubleY()+getFullOffsetY();
        return 0 <= x && x <= getWidth() && 0 <= y && y <= getHeight();
    }

    @Override
    public boolean isInside(double x, double y) {
        // Edges count as inside; the margin added in setSize does not.
        return 0 <= x && x <= getWidth() && 0 <= y && y <= getHeight();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // The following code handles transfer of table contents to the clipboard via Ctrl +C
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean hasSelection() {
       // Selection, focus and the TransferHandler all come from the inner node, which supplies the
       // Ctrl+C copy.
       return tableNode.hasSelection();
    }

    @Override
    public TransferHandler focusGained(InputMap inputMap, ActionMap actionMap) {
        return tableNode.focusGained(inputMap, actionMap);
    }

    @Override
    public void focusLost(InputMap inputMap, ActionMap actionMap) {
        tableNode.focusLost(inputMap, actionMap);
    }

    /**
     * Passes null as the structured element to the superclass, which is workable only because all
     * four hooks that read that element are overridden here.
     */
    static final class ReportTableNodeOpenTable extends ReportStructuredTableNodeOpenTable {

        private final ReportTableElement reportTableElement;

        public ReportTableNodeOpenTable(Source<ActionGroup> contextGroupSource, WorkbenchManager manager, ReportTableElement reportTableElement, Report report) {
            super(contextGroupSource, manager, null, report);
            this.reportTableElement = reportTableElement;
        }

        @Override
        protected ReportElement getElement() {
            return reportTableElement;
        }

        @Override
        protected String[] getColumnNames() {
            ClcReportTableModel table = reportTableElement.getTable();
            String[] columnNames = new String[table.getColumnCount()];
            for (int col = 0 ; col < columnNames.length ; col++) {
                // Names come from the model's column names, with the same one-based fallback for
                // empty names.
                columnNames[col] = getColumnName(table.getColumnName(col), col);
            }
            return columnNames;
        }

        @Override
        protected void fillTable(GeneralClcTabular.Builder builder) {
            ClcReportTableModel table = reportTableElement.getTable();
            for (int row = 0 ; row < table.getRowCount() ;  row++) {
                Serializable[] rowValues = new Serializable[table.getColumnCount()];
                for (int col = 0 ; col < table.getColumnCount() ; col++) {
                    // Values are read from the model by row and column, not from cell objects.
                    rowValues[col] = table.getValueAt(row, col);
                }
                builder.addRow(rowValues);
            }
        }

        @Override
        protected String getTableId() {
            // Plain table elements report no identifier, so the history entry gets no "Table
            // identifier" parameter.
            return null;
        }

    }

    /**
     * Non-static inner class of the node; it keeps the table model for background colour lookups.
     */
    private class ClcReportTableModelAsTableLayoutModel extends ReportTableLayoutModel {

        private final ClcReportTableModel tableModel;
        private final int[] alignments;

        public ClcReportTableModelAsTableLayoutModel(ClcReportTableModel tableModel) {
            this.tableModel = tableModel;
            int columnCount = tableModel.getColumnCount();
            // Alignments are computed once per column here, so getAlignment is an array lookup and
            // an index outside 0 to columnCount - 1 throws.
            this.alignments = new int[columnCount];
            for (int col = 0 ; col < alignments.length ; col++) {
                    // numeric columns get alignment 2, all others alignment 0
                    alignments[col] = TableUtilBase.isNumberColumn(col, tableModel) ? 2 : 0;
            }
        }

        @Override
        public int getAlignment(int colIndex) {
            return alignments[colIndex];
        }

        @Override
        public Color getBackgroundColor(int rowIndex, int columnIndex) {
            ColorChoice colorChoice = tableModel.getBackgroundColor(rowIndex, columnIndex);
            // With no colour chosen the default background is used; otherwise the chosen colour is
            // passed with row and column to getRowBackgroundGivenColor.
            if (colorChoice.isNoColorChosen()) {
                return super.getBackgroundColor(rowIndex, columnIndex);
            } else {
                Color color = colorChoice.getColor();
                return DefaultTableDisplayConstants.getRowBackgroundGivenColor(rowIndex, columnIndex, color);
            }
        }

    }

}
