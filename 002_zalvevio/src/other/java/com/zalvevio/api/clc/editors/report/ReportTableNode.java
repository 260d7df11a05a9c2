/*
 * Shows a report table element's TableModel as a TableNode. It fixes each column's alignment and
 * width at construction and shows headers only when some column has a name. Font, selection and
 * focus are delegated to the table. The node's bounds pad the table by 10 on every side, while hit
 * tests use the table's own area.
 */
package com.zalvevio.api.clc.editors.report;

import com.zalvevio.api.base.util.TableUtilBase;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.components.Focusable;
import com.zalvevio.api.clc.graphics.components.TableNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Font;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.TransferHandler;
import javax.swing.table.TableModel;

public class ReportTableNode extends ReportNode implements Focusable {

    private final TableNode table;

    @Override
    public void cleanup() {
        super.cleanup();
        table.cleanup();
    }

    /**
     * elem must be a ReportTableElement, or the cast throws a ClassCastException.
     */
    public ReportTableNode(final ReportElement elem, AbstractGraphicsEditor editorHost, WorkbenchManager manager, double pageWidth) {
        setAcceptsStretching(true);
        final TableModel tableModel = ((ReportTableElement) elem).getTable();
        TableNode.DefaultTableLayoutModel plm = new TableNode.DefaultTableLayoutModel() {
            // Alignments are computed once from the column count at construction, so getAlignment
            // throws for any column index beyond that count.
            private final int[] alignments = new int[tableModel.getColumnCount()];

            {
                // Numeric columns are right aligned (2), others left aligned (0)
                for (int i = 0; i < alignments.length; i++) {
                    alignments[i] = TableUtilBase.isNumberColumn(i, tableModel) ? 2 : 0;
                }
            }

            @Override
            public int getAlignment(int col) {
                return alignments[col];
            }
        };
        double minimunColumnWidth = 50;
        // Width is split evenly across columns with a floor of 50. For example, a page width of
        // 600 gives 150 for 4 columns, while 20 columns give 30, which is raised to 50.
        double cellWidth = Math.max(minimunColumnWidth, pageWidth / tableModel.getColumnCount());
        table = new TableNode(tableModel, plm, editorHost, manager, cellWidth, 20);

        boolean showHeaders = false;
        // Headers are shown if at least one column has a non-null, non-empty name; the loop stops
        // at the first such column.
        for (int i = 0; i < tableModel.getColumnCount(); i++) {
            if (tableModel.getColumnName(i) != null && tableModel.getColumnName(i).length() > 0) {
                showHeaders = true;
                break;
            }
        }

        table.setShowHeaders(showHeaders, false);
        addChild(table);
        // Called after table is assigned, so the real, padded size is used.
        setSize();
    }

    public double getWidth() {
        return table.getWidth();
    }

    public double getHeight() {
        return table.getHeight();
    }

    @Override
    public void setFont(Font f) {

        // Set font
        Font thisFont = table.getFont();
        Font thatFont = f.deriveFont(thisFont.getStyle(), thisFont.getSize());
        table.setFont(thatFont);
        // The header height is read after the new font is set, and the table is moved down by it.
        table.setScalableOffset(0, table.getColumnHeaderHeight());
    }

    @Override
    protected void setSize() {
        // Guards any call made while the final table field is still unassigned during
        // construction.
        if (table != null) {
            // For example, a 200 by 100 table gives bounds from -10 to 210 horizontally and from
            // -10 to 110 vertically.
            setSize(-10, getWidth() + 10, -10, getHeight() + 10);
        } else {
            setSize(0, 0, 0, 0);
        }
    }

    public boolean isInside(ClcMouseEvent evt) {
        // Event coordinates are shifted by the node's full offset into table space. The test
        // includes the edges but excludes the 10-unit padding.
        double x = evt.getDoubleX() + getFullOffsetX();
        double y = evt.getDoubleY() + getFullOffsetY();
        return (0 <= x && x <= getWidth()) && (0 <= y && y <= getHeight());
    }

    @Override
    public boolean isInside(double x, double y) {
        return (0 <= x && x <= getWidth()) && (0 <= y && y <= getHeight());
    }

    @Override
    public boolean hasSelection() {
        return table.hasSelection();
    }

    @Override
    public TransferHandler focusGained(InputMap inputMap, ActionMap actionMap) {
        return table.focusGained(inputMap, actionMap);
    }

    @Override
    public void focusLost(InputMap inputMap, ActionMap actionMap) {
        table.focusLost(inputMap, actionMap);
    }
}
